/*
 * Base for imports that map reader columns to attributes. The constructor calls initialise, which
 * runs before subclass field initialisers, so initialise should touch only the fields of this
 * class. A reader supplies the header and the records, and the mapping ties column indices to
 * attributes. runImport performs the subclass-specific import, either directly or inside a modal
 * progress dialog.
 */
package at.grid.themis.application.io.importer;

import at.grid.themis.application.api.ThemisProgressHandler;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.importer.ThemisReaderGeneric;
import at.grid.util.ProgressHandler;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;

public abstract class ImportTarget {

    /**
     * Maps a column index to an attribute; each index holds at most one attribute.
     */
    HashMap<Integer, AttributeReference> mapping = new HashMap<>();
    ThemisReaderGeneric reader = null;
    ArrayList<AttributeReference> attributes = new ArrayList<>();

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
     * An index that is already mapped is left unchanged, so remapping a column needs removeMapping
     * first.
     */
    public void addMapping(int columnIndex, AttributeReference att) {
        if (!mapping.containsKey(columnIndex)) {
            mapping.put(columnIndex, att);
        }
    }

    public void removeMapping(int idx) {
        mapping.remove(idx);
    }

    public void autoMap() {
        if (reader == null) {
            return;
        }
        HashMap<String, AttributeReference> toMap = new HashMap<>();

        ArrayList<String> columns = reader.getHeader();
        for (String c : columns) {
            if (getMapping().containsKey(c)) {
                continue;
            }
            // A column name found as a substring of an attribute's display text or code selects
            // that attribute. When several attributes match, the last one in list order is kept.
            for (AttributeReference att : attributes) {
                if (att.toString().indexOf(c) >= 0 || att.attributecode.indexOf(c) >= 0) {
                    toMap.put(c, att);
                }
            }
        }
        for (String r : toMap.keySet()) {
            AttributeReference att = toMap.get(r);
            // The column's position in the header becomes the mapping key.
            addMapping(columns.indexOf(r), att);
        }
    }

    public void setReader(ThemisReaderGeneric r) {
        reader = r;
    }

    public ThemisReaderGeneric getReader() {
        return reader;
    }

    /**
     * Lists, in attribute order, the attributes that no mapping uses yet.
     */
    public DefaultListModel getObjectListModel() {
        DefaultListModel<AttributeReference> m2 = new DefaultListModel<>();
        m2.removeAllElements();
        for (AttributeReference c : attributes) {
            boolean found = false;
            for (Object ar : mapping.values()) {
                if (ar.equals(c)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                m2.addElement(c);
            }
        }
        return m2;
    }

    public abstract void runImport(ProgressHandler handler);

    public void runImportWithProgress() {
        String progressTitle = "Import";

        // Blocks behind a progress dialog titled Import with a detail label. The handle is wrapped
        // so that runImport reports through ProgressHandler, and it is finished afterwards.
        BaseProgressUtils.showProgressDialogAndRun(
            new ProgressRunnable<String>() {
                public String run(ProgressHandle ph) {
                    ThemisProgressHandler tph = new ThemisProgressHandler(ph);
                    runImport(tph);
                    ph.finish();
                    return null;
                }
            }, progressTitle, true);

    }


}
