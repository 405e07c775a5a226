/*
 * Defines no attributes of its own, for element type observationtemplate and letter VB. Its
 * constructor adds this manager to the linked list of the manager it receives.
 */
package at.grid.themis.ontology.attribute.manager;

public class ThemisObservationTemplateAttributeManager extends ThemisAttributeManager {
    public ThemisObservationTemplateAttributeManager(ThemisAttributeManager tam) {
        tam.addLinkedAttributeManager(this);
    }

    @Override
    protected void initialiseSpecific() {}

    @Override
    protected String getElementtype(){
        return "observationtemplate";
    }

    @Override
    public String getLetter(){
        return "VB";
    }
}
