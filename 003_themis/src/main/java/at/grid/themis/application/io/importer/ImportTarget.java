/*
 * Base class for mapping the columns of a ThemisReaderGeneric to AttributeReferences and then
 * running an import. Subclasses fill the attribute list in initialise() and carry out the import
 * in runImport. The column index to attribute mapping is built either by hand through addMapping
 * or by autoMap, which compares header names with the attributes. getObjectListModel offers the
 * attributes not yet mapped, and runImportWithProgress runs the import inside a NetBeans progress
 * dialog.
 */
package at.grid.themis.application.io.importer;

import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.importer.ThemisReaderGeneric;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.ProgressHandler;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;

public abstract class ImportTarget {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    HashMap<Integer, AttributeReference> mapping = new HashMap<>();
    ThemisReaderGeneric reader = null;
    ArrayList<AttributeReference> attributes = new ArrayList<>();

    /**
     * initialise() runs inside this constructor, before any subclass field initialisers, so a
     * subclass must not rely on its own initialised fields there.
     */
    public ImportTarget() {
        initialise();
    }

    protected abstract void initialise();

    public void clear() {
        mapping.clear();
    }

    public HashMap getMapping() {
        return mapping;
    }

    /**
     * The first attribute mapped to a column index wins, and later calls for that index are
     * ignored. The same attribute may still end up mapped to several columns.
     */
    public void addMapping(int columnIndex, AttributeReference att) {
        if (!mapping.containsKey(columnIndex)) {
            mapping.put(columnIndex, att);
        }
    }

    public void removeMapping(int idx) {
        mapping.remove(idx);
    }

    /**
     * A reader must be set first; without one, nothing is mapped. Existing mappings are kept,
     * because the results go through addMapping.
     */
    public void autoMap() {
        if (reader == null) {
            return;
        }
        Placeholder phld = new Placeholder(null);
        HashMap<String, AttributeReference> toMap = new HashMap<>();
        ArrayList<String> columns = reader.getHeader();
        String typecode, translate, c;
        String attString, taLabel, taId, taTarget;
        for (String column : columns) {
            typecode = null;
            c = column;
            translate = phld.getTranslatedPlaceholderKey(column);
            // A header prefixed "g." or "b." (any case) is split into a one-letter type code and a
            // name. For example, "G.Name" gives typecode "G" and c "Name", and its translated key
            // is cut after the first "-".
            if (column.toLowerCase().startsWith("g.") 
                    || column.toLowerCase().startsWith("b.")) {
                typecode = column.substring(0, 1);
                c = column.substring(2);
                if (translate.contains("-")) {
                    translate = translate.substring(translate.indexOf("-") + 1);
                }
            }
            if (!getMapping().containsKey(c)) {
                for (AttributeReference att : attributes) {
                    attString = att.toString().toLowerCase();
                    taLabel = (att.ta != null ? att.ta.getLabel() : null);
                    taId = (att.ta != null ? att.ta.getId() : null);
                    taTarget = (att.ta != null ? att.ta.getTargetLetter(true) : null);

                    // An attribute without a target letter matches when its text contains the
                    // column name (ignoring case) and, for prefixed columns, starts with the type
                    // code followed by " -".
                    if (taTarget == null) {
                        if ((typecode == null || attString.startsWith(typecode + " -"))
                                && attString.contains(c.toLowerCase())) {
                            toMap.put(column, att);
                        }
                    } else {
                        // An attribute with a target letter matches when that letter equals the
                        // type code plus "." and any of these holds: its text contains the name,
                        // its id equals the name or the translated key, or its label equals the
                        // name.
                        if (taTarget.equalsIgnoreCase(typecode + ".")
                                && (attString.indexOf(c) >= 0
                                || (taId != null && taId.equalsIgnoreCase(c))
                                || (taId != null && taId.equalsIgnoreCase(translate))
                                || (taLabel != null && taLabel.equalsIgnoreCase(c)))) {
                            toMap.put(column, att);
                        }
                    }
                }
            }
        }
        // toMap keeps one attribute per column, the last match in the attribute list order, and
        // indexOf turns the header text back into a column index.
        for (String k : toMap.keySet()) {
            addMapping(columns.indexOf(k), toMap.get(k));
        }
    }

    public void setReader(ThemisReaderGeneric r) {
        reader = r;
    }

    public ThemisReaderGeneric getReader() {
        return reader;
    }

    /**
     * Returns the attributes not used as a mapping value, compared with equals, in the order of
     * the attribute list, so that only unmapped attributes are offered for selection.
     */
    public DefaultListModel getObjectListModel() {

        DefaultListModel<AttributeReference> model = new DefaultListModel<AttributeReference>();
        model.removeAllElements();
        boolean found;
        for (AttributeReference c : attributes) {
            found = false;
            for (Object value : mapping.values()) {
                if (value.equals(c)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                model.addElement(c);
            }
        }
        return model;
    }
    
    public abstract int runImport(ProgressHandler progress);

    /**
     * The count returned by runImport is ignored here, and the progress handle is finished once
     * the import returns.
     */
    public void runImportWithProgress() {
        final String progressTitle = "Import";
        BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
            @Override
            public String run(ProgressHandle ph) {
                runImport(new ThemisProgressHandler(ph));
                ph.finish(); 
                return null;
            }
        }, progressTitle, true);
    }
}
