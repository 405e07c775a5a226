/*
 * Builds a Swing panel in which the user picks an export file, orders placeholder attributes into
 * a grouping list and an output list, and then writes the filtered observations to an xlsx or csv
 * file. The constructor loads the placeholder mapping and reads the last settings into the fields.
 * The set of placeholders then fills the available list, and each move between the lists rebuilds
 * all three list models from fieldsGroup, fieldsUsed and groupFunction. On export, runExport
 * checks the input, picks an exporter, and adds up to four SQL sort terms and one header per
 * attribute. A progress task then fetches the records and hands them to the exporter, either one
 * row per record or one row per group. Closing or exporting writes the choices back to the
 * application settings.
 */
package at.grid.themis.application.io.importer;

import at.grid.cms.storage.DataRecord;
import at.grid.gui.Dialogs;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.importer.ThemisCsvExporter;
import at.grid.themis.ontology.importer.ThemisGenericExporter;
import at.grid.themis.ontology.importer.ThemisReaderXlsx;
import at.grid.themis.ontology.importer.ThemisXlsExporter;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.netbeans.api.progress.BaseProgressUtils;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Holds the selection state in fieldsGroup, fieldsUsed and groupFunction, and the three JLists
 * only mirror it. Any change must therefore go to these lists first and then through
 * updateAttributeLists, or the view and the exported columns drift apart.
 */
public class ExportWizard2 extends JPanel {

    /**
     * Key under which the dialog's window size and location are stored by showDialog and
     * closeDialog, so both must use the same code.
     */
    public static String DIALOG_CODE = "exportwizard";
    public static final int DIALOG_WIDTH = 800;
    public static final int DIALOG_HEIGHT = 800;

    /**
     * NONE marks that no export file could be built from the text fields; getExportFormat maps
     * every other name to XLSX or CSV.
     */
    enum ExportFormat {
        XLSX, CSV, NONE;
    }

    /**
     * Shared application instance: settings, filter and project resources are all read through it.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/io/importer/Bundle");
    ThemisSettings settings = app.getSettings();

    /**
     * Rebuilt by each getExportFile call from the folder and file text fields, so its value
     * follows whatever those fields held at the last call.
     */
    private File exportFile;
    private File exportFileFolder;
    private File templateFile;
    private ExportFormat format;

    /**
     * Placeholder keys used for grouping; their order is both the order of the first columns and
     * the order of the first sort terms.
     */
    ArrayList<String> fieldsGroup = new ArrayList<String>();
    /**
     * Placeholder keys written as output columns after the group columns, in list order.
     */
    ArrayList<String> fieldsUsed = new ArrayList<String>();

    /**
     * Maps a placeholder key to its aggregation code: "s" sums, "n" counts, "g" is set for group
     * fields, and a missing key means the first value of the group is kept.
     */
    Properties groupFunction = new Properties();
    /**
     * Placeholder key to value map loaded from placeholder_mapping.properties;
     * updatePlaceholderList filters the keys by their values.
     */
    Properties placeholderMapping = new Properties();

    /**
     * Resolves each placeholder key into its SQL sort term, header label and per-record content
     * during export.
     */
    Placeholder ph = new Placeholder(new CmsReport());
    /**
     * Sorted keys that passed the filter in updatePlaceholderList; it stays null until that method
     * runs, and updateAttributeLists iterates it.
     */
    ArrayList<String> placeholders;

    /**
     * Creates new form ExportWizard2
     */
    public ExportWizard2() {
        // The list models and text fields must exist before populate writes into them, so this
        // call comes first.
        initComponents();

        try {
            // If the mapping file cannot be read, the stack trace is printed and the empty
            // Properties from the field initializer stays in place, which leaves the available
            // list empty.
            placeholderMapping = Placeholder.loadMapping("placeholder_mapping.properties");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Runs after the mapping is loaded, because populate ends by filtering that mapping into
        // the available list.
        populate();

        // The template and sheet panels start hidden, and nothing in this class makes them visible
        // again.
        panelTemplate.setVisible(false);
        panelFileXlsx.setVisible(false);

        // Lets an xlsx file be dropped on the template name field; the listener hands the dropped
        // file to setTemplateFile, which fills the sheet box and the template fields.
        new DropTarget(fldTemplateFile, new ThemisDropTargetListener(false, false, "xlsx") {

            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                setTemplateFile(f);
            }
        }
        );



    }

    /**
     * Copies the stored export settings into the fields and text boxes. The attribute lists are
     * assigned before updateAttributeLists runs, because that method hides from the available list
     * every key already used.
     */
    private void populate() {
        // A stored folder fills only the folder field; the file name field keeps its bundle text
        // until the user picks or types a name.
        exportFileFolder = app.getSettings().getExportFolder().getValue(true);
        if (exportFileFolder != null) {
            fldExportFileFolder.setText(exportFileFolder.getAbsolutePath());
        }

        // For a stored template, the name and the parent folder go into two separate fields.
        templateFile = app.getSettings().getExportTemplateFile().getValue(true);
        if (templateFile != null) {
            fldTemplateFile.setText(templateFile.getName());
            fldTemplateFileFolder.setText(templateFile.getParentFile().getAbsolutePath());
        }

        // Restores the row number that setTemplateFile later parses for the reader.
        fldRowData.setText(app.getSettings().getExportRowData());

        // These lists come straight from the settings object and are changed in place by the add,
        // remove and reorder actions.
        fieldsGroup = app.getSettings().getExportAttributesGroup();
        fieldsUsed = app.getSettings().getExportAttributesUsed();
        groupFunction = app.getSettings().getExportAttributesGroupFunction();

        // Must run before updateAttributeLists, which iterates the placeholders list that this
        // call creates.
        updatePlaceholderList();

        updateAttributeLists();
    }

    /**
     * Rebuilds placeholders from the mapping keys, sorted by key. A key is kept only when its
     * value starts with "loc." or "obs." and matches none of the excluded names or prefixes, so a
     * value beginning "obs.image" or containing "dummy" drops its key. The available list model is
     * emptied here but refilled only by updateAttributeLists.
     */
    private void updatePlaceholderList() {
        // Exact values that are dropped even though they carry an allowed prefix.
        ArrayList<String> ignore = new ArrayList<String>();
        ignore.add("obs.histories-dates");
        ignore.add("obs.histories-count");
        ignore.add("obs.observation-creationdate");
        ignore.add("obs.history-eventdate");
        ignore.add("obs.history-event");
        ignore.add("obs.creator");
        ignore.add("obs.uuid");
        ignore.add("obs.location-counter-grouping");

        // The keys are copied into a list so that they can be sorted; Properties itself keeps no
        // order.
        ArrayList<String> phs = new ArrayList<String>();
        placeholders = new ArrayList<String>();
        // stringPropertyNames returns only keys whose key and value are both strings.
        phs.addAll(placeholderMapping.stringPropertyNames());
        Collections.sort(phs);
        ((DefaultListModel) lstFieldsAvailable.getModel()).removeAllElements();

        // The filter tests the mapped value, but the list keeps the key, so every later lookup in
        // ph uses keys.
        for (String k : phs) {
            String v = placeholderMapping.getProperty(k);
            // The conditions are joined by "or", so a value that matches any of them is skipped.
            // The test for a missing "loc." or "obs." prefix rejects every other namespace in one
            // step.
            if (v == null || (v.indexOf("dummy") >= 0) || "obs.observation-risk".equals(v) || "obs.rowheight".equals(v) || "obs.repeat".equals(v)
                    || v.startsWith("obs.head1") || v.startsWith("obs.foot1") || v.startsWith("obs.pagebreak")
                    || v.startsWith("obs.image") || v.startsWith("obs.location-image") || v.startsWith("obs.location-document")
                    || v.startsWith("obs.location-dim") || v.startsWith("obs.location-locationgroup-") || v.startsWith("obs.location-plan-")
                    || v.startsWith("obs.location-plansnippet")
                    || !(v.startsWith("loc.") || v.startsWith("obs."))
                    || ignore.contains(v)) {
                // nix
            } else {
                // Kept keys stay in sorted order, which becomes the order of the available list.
                placeholders.add(k);
            }

        }
    }

    /**
     * Writes the current choices back to the settings; it is called both on close and before an
     * export, so the dialog reopens with the same lists and files.
     */
    private void saveSettings() {
        app.getSettings().setExportAttributes(fieldsGroup, fieldsUsed, groupFunction);
        app.getSettings().setExportRowData(fldRowData.getText());

        // A null template file is stored as it is, and the setting keeps no template.
        app.getSettings().getExportTemplateFile().setValue(templateFile);
        // getExportFile rebuilds the file from the text fields and may change a ".xls" name to
        // ".xlsx". Only when both fields are filled is the folder stored, taken as the parent of
        // the rebuilt file.
        if (getExportFile() != null) {
            app.getSettings().getExportFolder().setValue(exportFile.getParentFile());
        }
    }

    /**
     * Rebuilds all three list models from the backing lists. Because the models are cleared, any
     * selection is lost, and callers reselect an index afterwards.
     */
    private void updateAttributeLists() {
        ((DefaultListModel) lstFieldsAvailable.getModel()).clear();
        ((DefaultListModel) lstFieldsGroup.getModel()).clear();
        ((DefaultListModel) lstFieldsUsed.getModel()).clear();

        // Group mode exists only while at least one group field is chosen; it decides the label
        // prefixes and which function buttons are enabled.
        boolean withGroups = hasGroups();

        // if no groups are defined there are no group functions
        if (!withGroups) {
            // Clears every stored function once the last group field is gone, so adding a group
            // field later starts each output column at "first value".
            groupFunction.clear();
        }

        // Available means every filtered key not already in either list, so a key can sit in only
        // one of the three lists at a time when added through the buttons.
        for (String ph : placeholders) {
            if (!fieldsGroup.contains(ph) && !fieldsUsed.contains(ph)) {
                ((DefaultListModel) lstFieldsAvailable.getModel()).addElement(ph);
            }
        }
        for (String ph : fieldsGroup) {
            ((DefaultListModel) lstFieldsGroup.getModel()).addElement(ph);
        }

        // Output entries are shown with a function prefix, so the displayed strings differ from
        // the keys in fieldsUsed. Removal and function changes therefore work by index, not by
        // value. For example, a summed key "x" in group mode is shown as "[S] x".
        for (String ph : fieldsUsed) {
            String groupInfo = withGroups ? "[1] " : "";
            if ("s".equals(groupFunction.getProperty(ph))) {
                groupInfo = "[S] ";
            } else if ("n".equals(groupFunction.getProperty(ph))) {
                groupInfo = "[n] ";
            }
            ((DefaultListModel) lstFieldsUsed.getModel()).addElement(groupInfo + ph);
        }

        // Sum, count and first only make sense while rows are being grouped, so the buttons follow
        // hasGroups.
        btnUsedFirst.setEnabled(withGroups);
        btnUsedSum.setEnabled(withGroups);
        btnUsedCount.setEnabled(withGroups);
        panelAssign.revalidate();
    }

    /**
     * Accepts a file from the chooser. A null result is ignored, a folder is rejected with an
     * error, and an existing file needs the user's confirmation before it is taken.
     */
    private void setExportFile(File f) {
        if (f == null) {
            return;
        }

        // A folder is rejected before the overwrite check, since isFile is false for folders and
        // the overwrite question would never be asked.
        if (f.isDirectory()) {
            Dialogs.showErrorDialog("Es wurde ein Ordner ausgewählt. Bitte wählen Sie eine Datei.");
            return;
        }

        // A declined overwrite returns before anything is set, so the previous export file and
        // text fields stay in place.
        if (f.isFile()) {
            if (!Dialogs.showConfirmDialog("Die Datei existiert bereits - überschreiben?")) {
                return;
            }
        }

        // The file and folder text fields are the source of truth for later calls, because
        // getExportFile discards this field and rebuilds it from them.
        this.exportFile = f;
        format = getExportFormat();
        String fn = f.getName();
        // The switch has only a default branch, so every format fills the fields the same way.
        switch (format) {
            default:
                fldExportFile.setText(fn);
                fldExportFileFolder.setText(f.getParentFile().getAbsolutePath());
                break;
        }
    }

    /**
     * Builds the export file from the folder and file name text fields, and stores it in
     * exportFile as a side effect. Either field being empty yields null.
     */
    private File getExportFile() {
        this.exportFile = null;
        String fnFolder = fldExportFileFolder.getText();
        String fnFile = fldExportFile.getText();
        // Both fields must be non-empty; whitespace-only text still counts as filled.
        if (!"".equals(fnFolder) && !"".equals(fnFile)) {
            // Legacy names are upgraded in place: "report.xls" becomes "report.xlsx" in both the
            // returned file and the text field. The test is case-sensitive, so "REPORT.XLS" stays
            // unchanged.
            if (fnFile.endsWith(".xls")) {
                fnFile = fnFile + "x";
                fldExportFile.setText(fnFile);
            }
            exportFile = new File(fnFolder, fnFile);
        }
        return exportFile;
    }

    /**
     * Derives the format only from the rebuilt file's extension, so changing the name in the text
     * field changes the format at the next call.
     */
    private ExportFormat getExportFormat() {
        File f = getExportFile();
        if (f == null) {
            return ExportFormat.NONE;
        }
        // The comparison ignores case, so "Data.XLSX" is XLSX, while any other name, such as
        // "data.txt" or one with no extension, is exported as CSV.
        if (f.getName().toLowerCase().endsWith(".xlsx")) {
            return ExportFormat.XLSX;
        } else {
            return ExportFormat.CSV;
        }
    }

    /**
     * Records a template workbook, lists its sheet names in the sheet box and shows the template's
     * name and folder. The reader is created with the row number from fldRowData, which falls back
     * to 2 through Util.parseInt.
     */
    private void setTemplateFile(File f) {
        this.templateFile = f;
        // A blank or non-numeric row field gives the fallback 2 passed here.
        int rowData = Util.parseInt(fldRowData.getText(), 2);
        ThemisReaderXlsx r = new ThemisReaderXlsx(0, rowData);
        fldSheet.removeAllItems();
        try {
            ArrayList<String> names = r.getSheetNames(f);
            for (String n : names) {
                fldSheet.addItem(n);
            }
            // The first sheet is preselected only when the workbook has sheets; otherwise the box
            // stays empty after removeAllItems.
            if (!names.isEmpty()) {
                fldSheet.setSelectedIndex(0);
            }
        } catch (IOException ex) {
            // A read failure leaves the sheet box empty, but the template file and its name fields
            // are still set below.
            Exceptions.printStackTrace(ex);
        }
        // The name and folder fields are filled even when the sheet names could not be read.
        fldTemplateFile.setText(f.getName());
        fldTemplateFileFolder.setText(f.getParentFile().getAbsolutePath());
    }

    /**
     * Validates the input, prepares an exporter with headers and a sort clause, and runs the query
     * and export in a progress dialog. It returns false after the first failed check, each of
     * which shows its own error, and true once the task has been handed to the progress dialog.
     */
    private boolean runExport() {

        File f = getExportFile();

        if (f == null) {
            Dialogs.showErrorDialog("Es ist keine Ausgabedatei defineirt");
            return false;
        }

        // An export needs at least one column, either a group field or an output field.
        if (fieldsUsed.isEmpty() && fieldsGroup.isEmpty()) {
            Dialogs.showErrorDialog("Es sind keine Attribute für die Ausgabe definiert");
            return false;
        }

        // After the null check above, the same fields give a file again, so NONE is only reached
        // if the text fields change between the two calls.
        if (getExportFormat() == ExportFormat.NONE) {
            Dialogs.showErrorDialog("Es ist kein Ausgabeformat definiert");
            return false;
        }

        final ThemisGenericExporter exporter;
        boolean withHeader = true;

        // The exporter is chosen from the file extension, not from the file filter that the
        // chooser showed.
        switch (getExportFormat()) {
            case XLSX:
                exporter = new ThemisXlsExporter();
                break;
            case CSV:
                exporter = new ThemisCsvExporter();
                break;
            default:
                exporter = null;
        }

        if (exporter == null) {
            Dialogs.showErrorDialog("Es konnte kein Export durchgeführt werden, es ist kein Ausgabeformat definiert.");
            return false;
        }

        // The group functions reach the exporter only in group mode. Without groups the map was
        // already cleared by updateAttributeLists.
        if (hasGroups()) {
            exporter.setGroupFunction(groupFunction);
        }

        if (templateFile != null) {
            withHeader = false;
        }

        // Builds a comma-separated ORDER-style list from the fields' SQL terms, group fields
        // first, then output fields. At most four terms are used, because the loop stops once
        // sortcount exceeds 3. With group fields A and B and output fields C, D and E that all
        // have SQL, the result is "A,B,C,D".
        final StringBuilder sort = new StringBuilder();
        int sortcount = 0;
        for (String ta : fieldsGroup) {
            // The check runs before each field is added, so the fourth term is still appended and
            // the fifth is not.
            if (sortcount > 3) {
                break;
            }
            // Fields without an SQL term are skipped and do not use up one of the four places.
            String sql = ph.getPlaceholderSql(ta);
            if (sql != null) {
                if (sort.length() > 0) {
                    sort.append(",");
                }
                sort.append(sql);
                sortcount++;
            }
        }

        for (String ta : fieldsUsed) {
            if (sortcount > 3) {
                break;
            }
            String sql = ph.getPlaceholderSql(ta);
            if (sql != null) {
                if (sort.length() > 0) {
                    sort.append(",");
                }
                sort.append(sql);
                sortcount++;
            }
        }

        // Headers are added in the same order as the keys written into each row, group fields
        // first, so the columns line up with the data.
        for (String ta : fieldsGroup) {
            exporter.addHeader(ta, ph.getPlaceholderLabel(ta));
        }

        for (String ta : fieldsUsed) {
            exporter.addHeader(ta, ph.getPlaceholderLabel(ta));
        }

        // The query and the file writing run inside the progress dialog. The anonymous task reads
        // the exportFile field as it was last set by getExportFile above.
        BaseProgressUtils.showProgressDialogAndRun(new Runnable() {

            @Override
            public void run() {
                // The application filter supplies the records, already ordered by the sort clause
                // built above.
                List<DataRecord> recs = app.getFilter().getFilteredObservations(sort.toString(), null);
                if (hasGroups()) {
                    prepareDataWithGroups(recs, exporter);
                } else {
                    prepareDataWithoutGroups(recs, exporter);
                }

                // The rows collected by one of the prepare methods are written to the export file.
                exporter.runExport(exportFile);

                THEMIS.showFileResultDialog(exportFile);
            }
        }, "Export");

        return true;

    }

    /**
     * Writes one row per record, with each group and output key mapped to that record's
     * placeholder content. No aggregation takes place, and record order is kept.
     */
    private void prepareDataWithoutGroups(List<DataRecord> recs, ThemisGenericExporter exporter) {

        for (DataRecord rec : recs) {
            Properties props = new Properties();
            // Group fields are written as plain columns here, since hasGroups is false on this
            // path and fieldsGroup is then empty.
            for (String ta : fieldsGroup) {

                props.setProperty(ta, ph.getPlaceholderContent(ta, rec));
            }

            for (String ta : fieldsUsed) {
                props.setProperty(ta, ph.getPlaceholderContent(ta, rec));
            }
            exporter.addData(props);
        }
    }

    /**
     * Collapses records into one row per distinct group key and aggregates each output field by
     * its function. For example, with group values X, Y, X and a summed amount of 2, 5 and 3, X
     * gets "5.0" and Y gets "5.0", and a count field would give X "2" and Y "1". Rows are emitted
     * in the order in which each group first appeared.
     */
    private void prepareDataWithGroups(List<DataRecord> recs, ThemisGenericExporter exporter) {

        // The HashMap does not keep insertion order, so this list records the first-seen order of
        // the groups for output.
        ArrayList<String> groupnames = new ArrayList<String>();
        HashMap<String, Properties> data = new HashMap<String, Properties>();

        for (DataRecord rec : recs) {

            boolean newGroup = false;

            // determine group name from group fields
            String groupname = "";
            // The group key is the plain concatenation of the group fields' contents, in list
            // order.
            for (String ta : fieldsGroup) {
                groupname += ph.getPlaceholderContent(ta, rec);
            }

            // look if there is already a group with this content, if not create a new one
            Properties groupProps = data.get(groupname);
            // The first record of a group creates its row, and newGroup tells the "first value"
            // branch to write only once.
            if (groupProps == null) {
                newGroup = true;
                groupProps = new Properties();
                groupnames.add(groupname);
            }

            // add data to group
            for (String ta : fieldsGroup) {
                groupProps.setProperty(ta, ph.getPlaceholderContent(ta, rec));
            }

            for (String ta : fieldsUsed) {
                // A field without an entry defaults to "1", the keep-first function, and the code
                // is compared in lower case, so "S" also sums.
                String groupFunction = this.groupFunction.getProperty(ta, "1");
                switch (groupFunction.toLowerCase()) {
                    case "s":
                        // sum up
                        double val = Util.parseDouble(groupProps.getProperty(ta), 0.0);
                        // A missing or non-numeric value counts as 0.0, so a group's first record
                        // starts its sum from zero.
                        val += Util.parseDouble(ph.getPlaceholderContent(ta, rec), 0.0);
                        // Sums are stored as Double.toString text, so whole numbers are written
                        // with ".0", for example "5.0".
                        groupProps.setProperty(ta, Double.toString(val));
                        break;
                    case "n":
                        // increase count
                        int count = Util.parseInt(groupProps.getProperty(ta), 0);
                        // Counts every record in the group, whatever the field's content; the
                        // stored text starts as missing and so parses to 0 before the first
                        // increment.
                        count++;
                        groupProps.setProperty(ta, Integer.toString(count));
                        break;
                    default:
                        // use first 
                        if (newGroup) {
                            // Later records of the same group leave this value unchanged, so the
                            // column shows the content of the group's first record in query order.
                            groupProps.setProperty(ta, ph.getPlaceholderContent(ta, rec));
                        }
                        break;
                }
            }

            // Putting the same Properties object back is harmless, and it also stores a newly
            // created group row.
            data.put(groupname, groupProps);
        }

        // The rows reach the exporter in first-seen group order.
        for (String groupname : groupnames) {
            exporter.addData(data.get(groupname));
        }
    }

    /**
     * Group mode is on when at least one group field has been chosen.
     */
    private boolean hasGroups() {
        return !fieldsGroup.isEmpty();
    }

    private void addToGroup() {
        addToList(lstFieldsGroup, fieldsGroup, true);
    }

    private void addToOutput() {
        addToList(lstFieldsUsed, fieldsUsed, false);
    }

    /**
     * Moves the selected available key into the given backing list and the matching JList. The
     * available selection keeps its index, so the next entry moves up under the cursor. Group
     * fields are also given the "g" function code.
     */
    private void addToList(JList lst, ArrayList liste, boolean group) {
        // The index is read before the rebuild, since clearing the models drops the selection.
        int selIdx = lstFieldsAvailable.getSelectedIndex();
        String sel = lstFieldsAvailable.getSelectedValue();
        if (sel != null) {
            liste.add(sel);
            updateAttributeLists();
            // The newly added key is last in its backing list, and therefore last in the rebuilt
            // JList.
            lst.setSelectedIndex(lst.getModel().getSize() - 1);
            // After a removal the available list is one shorter, so an index that was last now
            // equals the size. JList ignores an index at or past the size, which leaves nothing
            // selected.
            lstFieldsAvailable.setSelectedIndex(selIdx >= lstFieldsAvailable.getModel().getSize() ? lstFieldsAvailable.getModel().getSize() : selIdx);
            // This runs after updateAttributeLists, so the "g" entry is not wiped by the clear
            // done when no groups exist, and hasGroups is already true here.
            if (group) {
                groupFunction.setProperty(sel, "g");
            }
        }
    }

    private void removeFromGroup() {
        removeFromList(lstFieldsGroup, fieldsGroup, false);
    }

    private void removeFromOutput() {
        removeFromList(lstFieldsUsed, fieldsUsed, false);
    }

    /**
     * Removes the selected entry by its index. The JList and the backing list are filled in the
     * same order, so the index points to the same key even when the shown text carries a function
     * prefix.
     */
    private void removeFromList(JList lst, ArrayList liste, boolean group) {
        int selIdx = lst.getSelectedIndex();
        String sel = (String) lst.getSelectedValue();
        if (sel != null) {
            // Guards against a selection index that the backing list no longer covers, for example
            // when nothing is selected or the view is out of step.
            if (liste.size() > selIdx && selIdx >= 0) {
                liste.remove(selIdx);
                updateAttributeLists();
                // Keeps the cursor at the same position; when the last entry was removed the index
                // equals the size, which JList ignores.
                lst.setSelectedIndex(selIdx >= lst.getModel().getSize() ? lst.getModel().getSize() : selIdx);
                lstFieldsAvailable.setSelectedValue(sel, true);
                if (group) {
                    groupFunction.remove(sel);
                }
            }
        }
    }

    /**
     * Swaps the selected entry with its neighbour in the given direction, dir being -1 for up and
     * 1 for down, then rebuilds and reselects it at its new place. A move past either end does
     * nothing: at index 0, an up move gives -1, which fails the range check.
     */
    private void changeOrder(JList lst, ArrayList liste, int dir) {
        int idx = lst.getSelectedIndex();
        if (idx < 0 || Math.abs(1) != 1) {
            return;
        }
        int idx2 = idx + dir;
        // The range is checked against the backing list, whose indices match the JList after each
        // rebuild.
        if (idx2 >= 0 && idx2 < liste.size()) {
            Collections.swap(liste, idx, idx2);
            updateAttributeLists();
            lst.setSelectedIndex(idx2);
        }
    }

    /**
     * Sets the aggregation code of the selected output field; "1" removes the entry, because a
     * missing entry already means keep-first in prepareDataWithGroups.
     */
    private void changeGroupFunction(String f) {
        int idx = lstFieldsUsed.getSelectedIndex();
        String sel = lstFieldsUsed.getSelectedValue();
        if (sel != null) {
            // The key is taken from fieldsUsed by index, because the shown value carries a "[S] ",
            // "[n] " or "[1] " prefix.
            String ph = fieldsUsed.get(idx);
            if ("1".equals(f)) {
                groupFunction.remove(ph);
            } else {
                groupFunction.setProperty(ph, f);
            }
        }
        // Runs even when nothing is selected, so the prefixes always reflect the current map.
        updateAttributeLists();
        // Restores the selection that the rebuild cleared, so the user can change the function
        // again straight away.
        if (idx >= 0) {
            lstFieldsUsed.setSelectedIndex(idx);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates the components and wires each button to its handler method below. The bundle
        // texts set here are placeholders that populate and setTemplateFile overwrite with
        // settings and file data.
        panelFile = new JPanel();
        panelFileSelect = new JPanel();
        jLabel23 = new JLabel();
        jLabel3 = new JLabel();
        fldExportFileFolder = new JTextField();
        jLabel4 = new JLabel();
        fldExportFile = new JTextField();
        btnSelectExportFile = new JButton();
        jLabel1 = new JLabel();
        panelTemplate = new JPanel();
        jLabel24 = new JLabel();
        jLabel5 = new JLabel();
        fldTemplateFileFolder = new JTextField();
        jLabel9 = new JLabel();
        fldTemplateFile = new JTextField();
        btnSelectTemplateFile = new JButton();
        panelFileXlsx = new JPanel();
        jLabel25 = new JLabel();
        lblSheet = new JLabel();
        fldSheet = new JComboBox<String>();
        jLabel62 = new JLabel();
        fldRowData = new JTextField();
        panelAssign = new JPanel();
        jLabel26 = new JLabel();
        jScrollPane2 = new JScrollPane();
        lstFieldsAvailable = new JList<String>();
        jPanel1 = new JPanel();
        jLabel64 = new JLabel();
        jPanel4 = new JPanel();
        btnAddToGroup = new JButton();
        btnRemoveFromGroup = new JButton();
        jScrollPane6 = new JScrollPane();
        lstFieldsGroup = new JList<String>();
        jPanel3 = new JPanel();
        btnGroupUp = new JButton();
        btnGroupDown = new JButton();
        jPanel5 = new JPanel();
        jLabel66 = new JLabel();
        jPanel6 = new JPanel();
        btnAddToUsed = new JButton();
        btnRemoveFromUsed = new JButton();
        jScrollPane8 = new JScrollPane();
        lstFieldsUsed = new JList<String>();
        jPanel7 = new JPanel();
        btnUsedUp = new JButton();
        btnUsedDown = new JButton();
        btnUsedFirst = new JButton();
        btnUsedCount = new JButton();
        btnUsedSum = new JButton();
        panelButtons = new JPanel();
        btnImport = new JButton();
        btnClose = new JButton();

        // The panel asks for 900 by 600, while showDialog sizes the dialog from the stored
        // geometry with 800 by 800 as the default.
        setMinimumSize(new Dimension(900, 600));
        setPreferredSize(new Dimension(900, 600));
        setLayout(new GridBagLayout());

        panelFile.setLayout(new GridBagLayout());

        panelFileSelect.setLayout(new GridBagLayout());

        jLabel23.setFont(THEMIS.fontSubheading);
        jLabel23.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel23.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelFileSelect.add(jLabel23, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        jLabel3.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelFileSelect.add(jLabel3, gridBagConstraints);

        // The folder field cannot be typed into, so the folder only changes through the file
        // chooser or the stored settings, while the file name below stays editable.
        fldExportFileFolder.setEditable(false);
        fldExportFileFolder.setFont(THEMIS.fontTextfield);
        fldExportFileFolder.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.fldExportFileFolder.text")); // NOI18N
        fldExportFileFolder.setMinimumSize(new Dimension(100, 30));
        fldExportFileFolder.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.ipady = 2;
        panelFileSelect.add(fldExportFileFolder, gridBagConstraints);

        jLabel4.setFont(THEMIS.fontLabel);
        jLabel4.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel4.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelFileSelect.add(jLabel4, gridBagConstraints);

        // The user may type a name here, and getExportFile reads it at each export, turning a
        // ".xls" ending into ".xlsx".
        fldExportFile.setFont(THEMIS.fontTextfield);
        fldExportFile.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.fldExportFile.text")); // NOI18N
        fldExportFile.setMinimumSize(new Dimension(100, 30));
        fldExportFile.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelFileSelect.add(fldExportFile, gridBagConstraints);

        btnSelectExportFile.setFont(THEMIS.fontButton);
        btnSelectExportFile.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnSelectExportFile.text")); // NOI18N
        btnSelectExportFile.setMaximumSize(null);
        btnSelectExportFile.setMinimumSize(new Dimension(100, 30));
        btnSelectExportFile.setPreferredSize(null);
        btnSelectExportFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectExportFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new Insets(6, 0, 6, 0);
        panelFileSelect.add(btnSelectExportFile, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabel);
        jLabel1.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panelFileSelect.add(jLabel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFile.add(panelFileSelect, gridBagConstraints);

        panelTemplate.setLayout(new GridBagLayout());

        jLabel24.setFont(THEMIS.fontSubheading);
        jLabel24.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel24.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelTemplate.add(jLabel24, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontLabel);
        jLabel5.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelTemplate.add(jLabel5, gridBagConstraints);

        fldTemplateFileFolder.setEditable(false);
        fldTemplateFileFolder.setFont(THEMIS.fontTextfield);
        fldTemplateFileFolder.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.fldTemplateFileFolder.text")); // NOI18N
        fldTemplateFileFolder.setMinimumSize(new Dimension(100, 30));
        fldTemplateFileFolder.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.ipady = 2;
        panelTemplate.add(fldTemplateFileFolder, gridBagConstraints);

        jLabel9.setFont(THEMIS.fontLabel);
        jLabel9.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel9.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelTemplate.add(jLabel9, gridBagConstraints);

        fldTemplateFile.setFont(THEMIS.fontTextfield);
        fldTemplateFile.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.fldTemplateFile.text")); // NOI18N
        fldTemplateFile.setMinimumSize(new Dimension(100, 30));
        fldTemplateFile.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelTemplate.add(fldTemplateFile, gridBagConstraints);

        btnSelectTemplateFile.setFont(THEMIS.fontButton);
        btnSelectTemplateFile.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnSelectTemplateFile.text")); // NOI18N
        btnSelectTemplateFile.setMaximumSize(new Dimension(110, 36));
        btnSelectTemplateFile.setMinimumSize(new Dimension(100, 30));
        btnSelectTemplateFile.setPreferredSize(null);
        btnSelectTemplateFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectTemplateFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.insets = new Insets(6, 0, 6, 0);
        panelTemplate.add(btnSelectTemplateFile, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFile.add(panelTemplate, gridBagConstraints);

        panelFileXlsx.setLayout(new GridBagLayout());

        jLabel25.setFont(THEMIS.fontSubheading);
        jLabel25.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel25.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelFileXlsx.add(jLabel25, gridBagConstraints);

        lblSheet.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.lblSheet.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelFileXlsx.add(lblSheet, gridBagConstraints);

        // The four sample items are removed by setTemplateFile before it adds the real sheet
        // names.
        fldSheet.setModel(new DefaultComboBoxModel<String>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4" }));
        fldSheet.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFileXlsx.add(fldSheet, gridBagConstraints);

        jLabel62.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel62.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelFileXlsx.add(jLabel62, gridBagConstraints);

        // Holds the row number that setTemplateFile parses, with 2 as the fallback, and
        // saveSettings stores it as text.
        fldRowData.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.fldRowData.text")); // NOI18N
        fldRowData.setMinimumSize(new Dimension(150, 30));
        fldRowData.setPreferredSize(new Dimension(150, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFileXlsx.add(fldRowData, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFile.add(panelFileXlsx, gridBagConstraints);

        panelAssign.setLayout(new GridBagLayout());

        jLabel26.setFont(THEMIS.fontSubheading);
        jLabel26.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel26.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(6, 0, 6, 6);
        panelAssign.add(jLabel26, gridBagConstraints);

        jScrollPane2.setMinimumSize(new Dimension(100, 50));
        jScrollPane2.setPreferredSize(new Dimension(100, 50));

        lstFieldsAvailable.setFont(THEMIS.fontList);
        // Each list gets a DefaultListModel because updateAttributeLists and updatePlaceholderList
        // cast the models to that type; another model class would fail at those casts.
        lstFieldsAvailable.setModel(new DefaultListModel<String>());
        jScrollPane2.setViewportView(lstFieldsAvailable);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelAssign.add(jScrollPane2, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        jLabel64.setFont(THEMIS.fontLabelBold);
        jLabel64.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel64.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        jPanel1.add(jLabel64, gridBagConstraints);

        jPanel4.setLayout(new GridBagLayout());

        btnAddToGroup.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif"))); // NOI18N
        btnAddToGroup.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnAddToGroup.text")); // NOI18N
        btnAddToGroup.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAddToGroup.setPreferredSize(new Dimension(35, 35));
        btnAddToGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddToGroupActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(btnAddToGroup, gridBagConstraints);

        btnRemoveFromGroup.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft24.gif"))); // NOI18N
        btnRemoveFromGroup.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnRemoveFromGroup.text")); // NOI18N
        btnRemoveFromGroup.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnRemoveFromGroup.setPreferredSize(new Dimension(35, 35));
        btnRemoveFromGroup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveFromGroupActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel4.add(btnRemoveFromGroup, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jPanel1.add(jPanel4, gridBagConstraints);

        jScrollPane6.setMinimumSize(new Dimension(100, 50));
        jScrollPane6.setPreferredSize(new Dimension(100, 50));

        lstFieldsGroup.setFont(THEMIS.fontList);
        lstFieldsGroup.setModel(new DefaultListModel<String>());
        jScrollPane6.setViewportView(lstFieldsGroup);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jScrollPane6, gridBagConstraints);

        jPanel3.setLayout(new GridBagLayout());

        btnGroupUp.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_up24.gif"))); // NOI18N
        btnGroupUp.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnGroupUp.text")); // NOI18N
        btnGroupUp.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnGroupUp.setPreferredSize(new Dimension(35, 35));
        btnGroupUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGroupUpActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnGroupUp, gridBagConstraints);

        btnGroupDown.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down24.gif"))); // NOI18N
        btnGroupDown.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnGroupDown.text")); // NOI18N
        btnGroupDown.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnGroupDown.setPreferredSize(new Dimension(35, 35));
        btnGroupDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGroupDownActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel3.add(btnGroupDown, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jPanel1.add(jPanel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.8;
        panelAssign.add(jPanel1, gridBagConstraints);

        jPanel5.setLayout(new GridBagLayout());

        jLabel66.setFont(THEMIS.fontLabelBold);
        jLabel66.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.jLabel66.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        jPanel5.add(jLabel66, gridBagConstraints);

        jPanel6.setLayout(new GridBagLayout());

        btnAddToUsed.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif"))); // NOI18N
        btnAddToUsed.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnAddToUsed.text")); // NOI18N
        btnAddToUsed.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAddToUsed.setPreferredSize(new Dimension(35, 35));
        btnAddToUsed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddToUsedActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnAddToUsed, gridBagConstraints);

        btnRemoveFromUsed.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft24.gif"))); // NOI18N
        btnRemoveFromUsed.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnRemoveFromUsed.text")); // NOI18N
        btnRemoveFromUsed.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnRemoveFromUsed.setPreferredSize(new Dimension(35, 35));
        btnRemoveFromUsed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnRemoveFromUsedActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnRemoveFromUsed, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jPanel5.add(jPanel6, gridBagConstraints);

        jScrollPane8.setMinimumSize(new Dimension(100, 50));
        jScrollPane8.setPreferredSize(new Dimension(100, 50));

        lstFieldsUsed.setFont(THEMIS.fontList);
        lstFieldsUsed.setModel(new DefaultListModel<String>());
        jScrollPane8.setViewportView(lstFieldsUsed);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel5.add(jScrollPane8, gridBagConstraints);

        jPanel7.setLayout(new GridBagLayout());

        btnUsedUp.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_up24.gif"))); // NOI18N
        btnUsedUp.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnUsedUp.text")); // NOI18N
        btnUsedUp.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnUsedUp.setPreferredSize(new Dimension(35, 35));
        btnUsedUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUsedUpActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel7.add(btnUsedUp, gridBagConstraints);

        btnUsedDown.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down24.gif"))); // NOI18N
        btnUsedDown.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnUsedDown.text")); // NOI18N
        btnUsedDown.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnUsedDown.setPreferredSize(new Dimension(35, 35));
        btnUsedDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUsedDownActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel7.add(btnUsedDown, gridBagConstraints);

        btnUsedFirst.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnUsedFirst.text")); // NOI18N
        btnUsedFirst.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnUsedFirst.setMaximumSize(null);
        btnUsedFirst.setMinimumSize(null);
        btnUsedFirst.setPreferredSize(null);
        btnUsedFirst.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUsedFirstActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel7.add(btnUsedFirst, gridBagConstraints);

        btnUsedCount.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnUsedCount.text")); // NOI18N
        btnUsedCount.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnUsedCount.setMaximumSize(null);
        btnUsedCount.setMinimumSize(null);
        btnUsedCount.setPreferredSize(null);
        btnUsedCount.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUsedCountActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel7.add(btnUsedCount, gridBagConstraints);

        btnUsedSum.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnUsedSum.text")); // NOI18N
        btnUsedSum.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnUsedSum.setMaximumSize(null);
        btnUsedSum.setMinimumSize(null);
        btnUsedSum.setPreferredSize(null);
        btnUsedSum.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnUsedSumActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 3;
        gridBagConstraints.ipady = 3;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel7.add(btnUsedSum, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        jPanel5.add(jPanel7, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.8;
        panelAssign.add(jPanel5, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFile.add(panelAssign, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(panelFile, gridBagConstraints);

        // The button row sits below the main panel in the outer grid, at column 1, row 1.
        panelButtons.setMinimumSize(new Dimension(100, 50));
        panelButtons.setLayout(new GridBagLayout());

        btnImport.setFont(THEMIS.fontButton);
        btnImport.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_importCAD24.gif"))); // NOI18N
        btnImport.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnImport.text")); // NOI18N
        btnImport.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnImport.setMaximumSize(null);
        btnImport.setMinimumSize(null);
        btnImport.setPreferredSize(null);
        btnImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnImportActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelButtons.add(btnImport, gridBagConstraints);

        btnClose.setFont(THEMIS.fontButton);
        btnClose.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        btnClose.setText(NbBundle.getMessage(ExportWizard2.class, "ExportWizard2.btnClose.text")); // NOI18N
        btnClose.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnClose.setMaximumSize(null);
        btnClose.setMinimumSize(null);
        btnClose.setPreferredSize(null);
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelButtons.add(btnClose, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Settings are saved before the window is disposed, so the choices survive a close without an
     * export.
     */
    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        saveSettings();
        closeDialog(evt);
    }//GEN-LAST:event_btnCloseActionPerformed

    private void btnImportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnImportActionPerformed
        // The export runs only when neither license check denies the action; otherwise the click
        // does nothing and the settings are not saved.
        if(!ThemisLicense.isActionDeniedForViewer(app) && !ThemisLicense.isActionDeniedForBSbuch(app)){
            saveSettings();
            runExport();
        }
}//GEN-LAST:event_btnImportActionPerformed

    /**
     * Opens a save chooser in the last export folder, limited to xlsx, csv and txt names.
     */
    private void btnSelectExportFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectExportFileActionPerformed
        File f = (new ThemisFileDialog(
                app.getProject().getResourceText("file.choose.title"),
                ThemisFileDialog.DIALOGTYPE.SAVE,
                exportFileFolder,
                null,
                new FileNameExtensionFilter(app.getProject().getResourceText("dialog.save.export-csv-xls"), "xlsx", "csv", "txt"),
                null,
                false)).getSelectedFile();
        // The chosen file goes through the folder check and the overwrite question before it fills
        // the export fields.
        setExportFile(f);
    }//GEN-LAST:event_btnSelectExportFileActionPerformed

    /**
     * Opens a chooser in the current template's folder, or in the default location when no
     * template is set, limited to xlsx files.
     */
    private void btnSelectTemplateFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectTemplateFileActionPerformed
        File f = (new ThemisFileDialog(
                app.getProject().getResourceText("file.choose.title"),
                ThemisFileDialog.DIALOGTYPE.SAVE,
                templateFile == null ? null : templateFile.getParentFile(),
                null,
                new FileNameExtensionFilter(app.getProject().getResourceText("dialog.load.export-template.excel"), "xlsx"),
                null,
                false)).getSelectedFile();
        // The selection is passed to setExportFile, which applies the folder and overwrite checks
        // and fills the export name and folder fields.
        setExportFile(f);
    }//GEN-LAST:event_btnSelectTemplateFileActionPerformed

    private void btnAddToGroupActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddToGroupActionPerformed
        addToGroup();
    }//GEN-LAST:event_btnAddToGroupActionPerformed

    private void btnRemoveFromGroupActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveFromGroupActionPerformed
        removeFromGroup();
    }//GEN-LAST:event_btnRemoveFromGroupActionPerformed

    private void btnGroupDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGroupDownActionPerformed
        // A direction of 1 moves the selected group field one place down, which also moves its
        // column to the right and changes its sort place.
        changeOrder(lstFieldsGroup, fieldsGroup, 1);
    }//GEN-LAST:event_btnGroupDownActionPerformed

    private void btnGroupUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnGroupUpActionPerformed
        changeOrder(lstFieldsGroup, fieldsGroup, -1);
    }//GEN-LAST:event_btnGroupUpActionPerformed

    private void btnAddToUsedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnAddToUsedActionPerformed
        addToOutput();
    }//GEN-LAST:event_btnAddToUsedActionPerformed

    private void btnRemoveFromUsedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnRemoveFromUsedActionPerformed
        removeFromOutput();
    }//GEN-LAST:event_btnRemoveFromUsedActionPerformed

    private void btnUsedUpActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUsedUpActionPerformed
        changeOrder(lstFieldsUsed, fieldsUsed, -1);
    }//GEN-LAST:event_btnUsedUpActionPerformed

    private void btnUsedDownActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUsedDownActionPerformed
        changeOrder(lstFieldsUsed, fieldsUsed, 1);
    }//GEN-LAST:event_btnUsedDownActionPerformed

    private void btnUsedFirstActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUsedFirstActionPerformed
        // "1" removes the field's entry, so it falls back to keeping the first value of each
        // group.
        changeGroupFunction("1");
    }//GEN-LAST:event_btnUsedFirstActionPerformed

    private void btnUsedCountActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUsedCountActionPerformed
        // "n" makes the column the number of records in each group.
        changeGroupFunction("n");
    }//GEN-LAST:event_btnUsedCountActionPerformed

    private void btnUsedSumActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnUsedSumActionPerformed
        // "s" makes the column the numeric sum over each group, with non-numeric values counted as
        // zero.
        changeGroupFunction("s");
    }//GEN-LAST:event_btnUsedSumActionPerformed

    /**
     * Variablendeklaration - nicht modifizieren//GEN-BEGIN:variables
     */
    private JButton btnAddToGroup;
    private JButton btnAddToUsed;
    private JButton btnClose;
    private JButton btnGroupDown;
    private JButton btnGroupUp;
    private JButton btnImport;
    private JButton btnRemoveFromGroup;
    private JButton btnRemoveFromUsed;
    private JButton btnSelectExportFile;
    private JButton btnSelectTemplateFile;
    private JButton btnUsedCount;
    private JButton btnUsedDown;
    private JButton btnUsedFirst;
    private JButton btnUsedSum;
    private JButton btnUsedUp;
    private JTextField fldExportFile;
    private JTextField fldExportFileFolder;
    private JTextField fldRowData;
    private JComboBox<String> fldSheet;
    private JTextField fldTemplateFile;
    private JTextField fldTemplateFileFolder;
    private JLabel jLabel1;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel62;
    private JLabel jLabel64;
    private JLabel jLabel66;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane6;
    private JScrollPane jScrollPane8;
    private JLabel lblSheet;
    /**
     * Shows the filtered placeholder keys that are in neither backing list, in sorted order.
     */
    private JList<String> lstFieldsAvailable;
    private JList<String> lstFieldsGroup;
    /**
     * Shows the output keys with their function prefix in group mode, so its values must not be
     * used as keys.
     */
    private JList<String> lstFieldsUsed;
    private JPanel panelAssign;
    private JPanel panelButtons;
    private JPanel panelFile;
    private JPanel panelFileSelect;
    private JPanel panelFileXlsx;
    private JPanel panelTemplate;
    // Ende Variablendeklaration//GEN-END:variables

    public void showDialog() {
        // The dialog is created modal, so setVisible below blocks until closeDialog disposes the
        // window.
        JDialog dlg = THEMIS.createDialog("Export", this, true, true);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setVisible(true);
    }

    /**
     * Finds the window from the button that fired the event, saves its geometry under DIALOG_CODE
     * for the next showDialog, and disposes it.
     */
    private void closeDialog(ActionEvent evt) {
        JComponent c = (JComponent) evt.getSource();
        // The event source is cast to JComponent, so this only works for Swing components such as
        // the close button.
        Window w = SwingUtilities.getWindowAncestor(c);
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, w);
        w.dispose();
    }

    /**
     * Pairs a panel name with a number and a display label for list display.
     */
    class ConfigurationTopic {

        int number;
        String displayLabel;
        String panelName;

        public ConfigurationTopic(String panelName, int number, String display) {
            this.displayLabel = display;
            this.panelName = panelName;
            this.number = number;
        }

        @Override
        public String toString() {
            // A positive number gives a numbered label, for example 3 and "Files" give "3. Files";
            // zero or a negative number shows the label alone.
            return (number > 0 ? number + ". " : "") + displayLabel;
        }
    }

    /**
     * Applies the size stored under the key "reportpanel" as both size and preferred size, and
     * leaves the panel unchanged when none is stored.
     */
    public void getWindowSizeAndLocation() {
        // Reads the size under "reportpanel", not under DIALOG_CODE, so it is separate from the
        // geometry saved by closeDialog.
        Dimension windowSize = THEMIS.getWindowSize("reportpanel", app);
        if (windowSize != null) {
            setSize(windowSize);
            setPreferredSize(windowSize);
        }
    }
}
