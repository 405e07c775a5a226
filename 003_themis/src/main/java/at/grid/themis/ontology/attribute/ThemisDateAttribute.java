/*
 * Declares a date-valued attribute whose type is fixed to DATE; createDatabase stores it as a
 * TIMESTAMP column, named by getSqlCode, in the table of the project's default element for the
 * target.
 */
package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;

public class ThemisDateAttribute extends ThemisAttribute {

    public ThemisDateAttribute(ThemisApplication app, Target target,
            String id, String cmscode, String sqlSelect, String label,
            Edit style, boolean userdefined, int defaultWidth) {

        super(app, target, id, cmscode, sqlSelect, label, style,
                userdefined, defaultWidth);
        // Assigned after the super call, so DATE replaces any type the base constructor may have
        // set.
        this.type = Type.DATE;
    }

    @Override
    public void createDatabase() {
        String table = app.getProject()
                .getDefaultElement(getTargetCode()).getTablename();
        String field = getSqlCode();
        if (!app.getProject().getDatastorage().hasTableField(table, field)) {
            app.getProject().getDatastorage().executeUpdate(
                    "ALTER TABLE " + table + " ADD " + field + " TIMESTAMP", true);
        }
    }
}
