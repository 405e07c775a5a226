/*
 * Defines no attributes of its own, for element type history and letter HST. Its constructor adds
 * this manager to the linked list of the manager it receives.
 */
package at.grid.themis.ontology.attribute.manager;

public class ThemisObservationHistoryAttributeManager extends ThemisAttributeManager {
    public ThemisObservationHistoryAttributeManager(ThemisAttributeManager tam) {
        tam.addLinkedAttributeManager(this);
    }

    @Override
    protected void initialiseSpecific() {}

    @Override
    protected String getElementtype(){
        return "history";
    }

    @Override
    public String getLetter(){
        return "HST";
    }
}
