/*
 * Models an attribute whose type is fixed to LIST, whose rows sort by a "sort" column, which
 * creates no database structure of its own, and whose table code is taken from its CMS attribute.
 */
package at.grid.themis.ontology.attribute;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.themis.ontology.ThemisApplication;

public class ThemisListAttribute extends ThemisAttribute {

    public ThemisListAttribute(ThemisApplication app, Target target, String id, String cmscode, String sqlSelect, String label, Edit style, boolean userdefined, int defaultWidth) {
        super(app, target, id, cmscode, sqlSelect, label, style, userdefined, defaultWidth);

        type = Type.LIST;
    }

    @Override
    public String getSqlSort() {
        // Lists are sorted by their 'sort' field
        return sqlCode + "sort";
    }

    @Override
    public void createDatabase() {
        // does nothing
    }

    /**
     * Returns null when the CMS attribute is not a KeyAttribute, and also when it is null, because
     * instanceof is false for null.
     */
    public String getTablename() {
        CmsAttribute att = getCmsAttribute();
        if (att instanceof KeyAttribute) {
            return ((KeyAttribute)att).getTableCode();
        }

        return null;
    }
}
