/*
 * Represents a user group element whose title is its groupname value.
 */
package at.grid.cms.element;

/** A user group (element type "group", table tdtaGroup). */
public class CmsGroup extends CmsElement {

    @Override
    public String getTitle() {
        return getAttributeValue("groupname");
    }
}
