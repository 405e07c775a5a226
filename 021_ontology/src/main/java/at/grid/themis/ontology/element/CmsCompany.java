/*
 * Company element whose summary joins phone and email and whose title is its name. On save it
 * links itself to the project's current event and records itself among that event's modified
 * elements.
 */
package at.grid.themis.ontology.element;

public class CmsCompany extends ThemisElement {
   
    @Override
    public String getSummary(){
        String email = getAttributeValue("email");
        String tel = getAttributeValue("tel");
        // The comma appears only when both values exist, so phone T and email E give "T, E".
        return tel+(hasAttributeValue("email")&&hasAttributeValue("tel")?", ":"")+email;
    }
    
    @Override
    public String getTitle() {
        return getAttributeValue("name");
    }

    public String getEmail() {
        return getAttributeValue("email");
    }

    @Override
    public void preSave() {
        super.preSave();
        CmsEvent currentEvent = themis.getProject().getCurrentEvent();
        if (currentEvent != null) {
            getRelationAttribute("event").add(currentEvent);
            currentEvent.addModifiedElement(this);
        }
    }

}
