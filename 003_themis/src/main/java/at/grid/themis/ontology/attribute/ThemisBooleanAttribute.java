/*
 * Declares a boolean-valued attribute: the constructor fixes the type to BOOLEAN, and
 * createDatabase adds a BOOLEAN column, named by getSqlCode, to the table of the project's default
 * element for the attribute's target.
 */
package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;

public class ThemisBooleanAttribute extends ThemisAttribute {

    public ThemisBooleanAttribute(ThemisApplication app, Target target,
            String id, String cmscode, String sqlSelect, String label,
            Edit style, boolean userdefined, int defaultWidth) {

        super(app, target, id, cmscode, sqlSelect, label, style,
                userdefined, defaultWidth);
        this.type = Type.BOOLEAN;
    }

    @Override
    public void createDatabase() {
        String table = app.getProject()
                .getDefaultElement(getTargetCode()).getTablename();
        String field = getSqlCode();
        // The ALTER TABLE runs only when hasTableField returns false, so calling createDatabase
        // again leaves the table unchanged.
        if (!app.getProject().getDatastorage().hasTableField(table, field)) {
            app.getProject().getDatastorage().executeUpdate(
                    "ALTER TABLE " + table + " ADD " + field + " BOOLEAN", true);
        }
    }

}
