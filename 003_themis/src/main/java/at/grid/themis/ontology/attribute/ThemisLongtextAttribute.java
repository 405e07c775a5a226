/*
 * Declares a long-text attribute with type LONGTEXT whose createDatabase gives it a VARCHAR column
 * in the target's default-element table when hasTableField does not report that column.
 */
package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;

public class ThemisLongtextAttribute extends ThemisAttribute {

    public ThemisLongtextAttribute(ThemisApplication app,
            ThemisAttribute.Target target, String id,
            String cmscode, String sqlSelect, String label, Edit style,
            boolean userdefined, int defaultWidth) {

        super(app, target, id, cmscode, sqlSelect, label, style,
                userdefined, defaultWidth);
        this.type = Type.LONGTEXT;
    }

    @Override
    public void createDatabase() {
        String table = app.getProject()
                .getDefaultElement(getTargetCode()).getTablename();
        String field = getSqlCode();
        if (!app.getProject().getDatastorage().hasTableField(table, field)) {
            // Plain VARCHAR is given no length here, unlike the VARCHAR(250) column that
            // ThemisTextAttribute adds for short text.
            app.getProject().getDatastorage().executeUpdate(
                    "ALTER TABLE " + table + " ADD " + field + " VARCHAR", true);
        }
    }

}
