/*
 * Icon element whose title is its title attribute and whose summary is always empty.
 */
package at.grid.themis.ontology.element;

public class CmsIcon extends ThemisElement {

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public String getTitle() {
        return getAttributeValue("title");
    }

    
    
}
