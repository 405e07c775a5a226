package at.grid.themis.ontology.attribute.manager;

public class ThemisObservationTemplateAttributeManager extends ThemisAttributeManager {

    /**
     * After this call, every addAttribute on tam also adds here, except the ids listed below.
     * Build this manager before tam is initialised, or it receives nothing.
     */
    public ThemisObservationTemplateAttributeManager(ThemisAttributeManager tam) {
        // Receive the attributes added to the given manager
        tam.addLinkedAttributeManager(this);
        // These ids are never taken over from the linked manager.
        addExclude("number");
        addExclude("fullnumber");
        addExclude("duedate");
        addExclude("done");
        addExclude("donedate");
        addExclude("control");
        addExclude("controldate");
        addExclude("hasaudio");
        addExclude("hasimage");
    }


    /**
     * Left empty because the attributes arrive through the link. Adding here as well would update
     * the same ids again.
     */
    @Override
    protected void initialiseSpecific() {
        // NOTE: all attributes are added from the linked attribute manager
    }

    @Override
    protected String getElementtype() {
        return "observationtemplate";
    }

    @Override
    public String getLetter() {
        return "VB";
    }
}
