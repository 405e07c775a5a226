/*
 * Declares a short-text attribute with type TEXT; createDatabase adds a VARCHAR(250) column, named
 * by getSqlCode, to the target's default-element table unless hasTableField already reports it.
 */
package at.grid.themis.ontology.attribute;

import at.grid.themis.ontology.ThemisApplication;

public class ThemisTextAttribute extends ThemisAttribute {

    public ThemisTextAttribute(ThemisApplication app, Target target,
            String id, String cmscode, String sqlSelect, String label,
            Edit style, boolean userdefined, int defaultWidth) {

        super(app, target, id, cmscode, sqlSelect, label, style,
                userdefined, defaultWidth);
        this.type = Type.TEXT;
    }

    @Override
    public void createDatabase() {
        String table = app.getProject()
                .getDefaultElement(getTargetCode()).getTablename();
        String field = getSqlCode();
        if (!app.getProject().getDatastorage().hasTableField(table, field)) {
            // The column is limited to 250 characters, whereas ThemisLongtextAttribute adds a
            // VARCHAR with no stated length.
            app.getProject().getDatastorage().executeUpdate(
                    "ALTER TABLE " + table + " ADD " + field + " VARCHAR(250)", true);
        }
    }
}
