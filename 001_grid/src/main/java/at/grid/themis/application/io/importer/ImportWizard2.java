/*
 * Shows a Swing form in which the user picks a CSV or XLSX file, by file dialog or by dropping it
 * on the filename field, and maps the file's header columns to target attributes before importing.
 * setImportFile chooses a reader by file extension and hands it to the ImportTarget. readFile then
 * loads the header into columns and clears the target. Mappings live in the target, keyed by
 * column index into columns. updateLists rebuilds the unmapped-column list, the attribute list and
 * the mapping list from that state after every change, and the import button passes the finished
 * mapping to the target. showDialog and closeDialog restore and save the window geometry under
 * DIALOG_CODE.
 */
package at.grid.themis.application.io.importer;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.importer.AttributeReference;
import at.grid.themis.ontology.importer.ThemisReaderCsv;
import at.grid.themis.ontology.importer.ThemisReaderGeneric;
import at.grid.themis.ontology.importer.ThemisReaderXlsx;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Color;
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
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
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
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class ImportWizard2 extends JPanel {

    /**
     * Key under which showDialog restores and closeDialog saves this dialog's size and location.
     */
    public static String DIALOG_CODE = "importwizard";
    /**
     * Fallback width and height passed to applyWindowSizeAndLocation when no geometry has been
     * saved under DIALOG_CODE yet.
     */
    public static final int DIALOG_WIDTH = 800;
    public static final int DIALOG_HEIGHT = 800;

    /**
     * app, project and settings are fetched once, when the panel is constructed, and used by every
     * handler afterwards.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Supplies the file dialog title and the not-a-file warning text in
     * btnSelectFileActionPerformed.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/io/importer/Bundle");
    ThemisSettings settings = app.getSettings();

    long planId = -1;
    HashMap<String, Long> planMapping = new HashMap<>();
    HashMap<String, String> columnMapping = new HashMap<>();
    boolean hasPlanColumn = false;
    boolean waitingForPoint = false;

    /**
     * Header names of the current file in file order; a name's position here is the integer key
     * used in the target's mapping.
     */
    ArrayList<String> columns = new ArrayList<>();
    /**
     * Last file accepted by setImportFile; the reload button reads it again with the new row
     * settings.
     */
    private File importFile;
    /**
     * Owns the reader, the column-to-attribute mapping and the attribute list model, and performs
     * the actual import.
     */
    private ImportTarget target;
    /**
     * Read only by showDialog, so setTitle must be called before showDialog to take effect.
     */
    private String title = "Import";
    /**
     * Creates new form ImportWizard2
     */
    public ImportWizard2(ImportTarget t) {

        // Must run first: every component field used below is created inside initComponents.
        initComponents();
        // Replaces the bundle defaults that initComponents put into the row fields with the values
        // last saved by the reload button.
        fldRowHeader.setText(app.getSettings().getImportRowHeader());
        fldRowData.setText(app.getSettings().getImportRowData());

        // Stays hidden until setImportFile sees a file ending in .xlsx.
        panelFileXlsx.setVisible(false);

        // Dropped files with one of these extensions go through the same setImportFile path as the
        // file dialog; an IOException is only printed here, and no dialog is shown.
        new DropTarget(this.fldFilename, new ThemisDropTargetListener(false, false, "xlsx", "txt", "csv") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                try {
                    setImportFile(f);
                } catch (IOException ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
        });
        // The drop listener and all handlers use target, which is set here, after the components
        // are built.
        target = t;
        // The mapping-attribute chooser is shown only for LocationObservationImportTarget, the
        // only target type whose mapping attribute btnImportActionPerformed sets.
        panelMappingAttribute.setVisible((target instanceof LocationObservationImportTarget));

    }

    /**
     * Lists each mapped column as "header -> attribute" in column order; the attribute text comes
     * from the mapped value's toString. btnTrennenActionPerformed parses these strings back by
     * splitting on " -> ".
     */
    private void updateMappingList() {
        DefaultListModel m = (DefaultListModel) lstMapping.getModel();
        m.removeAllElements();
        for (int ii = 0; ii < columns.size(); ii++) {
            // The mapping is keyed by column index. For example, with columns [Id, Name, Date] and
            // only index 1 mapped, the list shows just the Name entry.
            if (target.getMapping().containsKey(ii)) {
                m.addElement(columns.get(ii) + " -> " + target.getMapping().get(ii));
            }
        }
    }


    /**
     * Sets the target's model on the list each time, so the attribute list shows whatever the
     * target currently offers.
     */
    private void updateObjectList() {
        lstAttributes.setModel(target.getObjectListModel());
    }

    /**
     * Shows only columns without a mapping; together with updateMappingList this places each
     * column in exactly one of the two lists.
     */
    private void updateColumnList() {
        DefaultListModel<String> m = (DefaultListModel) lstColumns.getModel();
        m.removeAllElements();
        for (int ii = 0; ii < columns.size(); ii++) {
            if (!target.getMapping().containsKey(ii)) {
                m.addElement(columns.get(ii));
            }
        }

    }

    /**
     * Every handler that changes columns or the mapping calls this afterwards so that the three
     * lists match the target again.
     */
    public void updateLists() {
        updateColumnList();
        updateObjectList();
        updateMappingList();
    }


    /**
     * Accepts only an existing regular file; a null or missing path returns quietly without
     * changing any state.
     */
    private void setImportFile(File f) throws IOException {
        if (f == null || !f.isFile())
            return;

        // The parent folder is stored as the starting folder for the next file dialog in
        // btnSelectFileActionPerformed.
        app.setDocumentImportFolder(f.getParentFile());
        importFile = f;
        f.getName().toLowerCase();
        // The extension is compared in lower case, so DATA.XLSX also takes the XLSX branch. Every
        // other name, including .csv and .txt, is read with the CSV reader.
        if (f.getName().toLowerCase().endsWith(".xlsx")) {
            panelFileXlsx.setVisible(true);
            // The header and data row numbers come from the text fields, with 1 and 2 passed to
            // Util.parseInt as the respective defaults.
            int rowHeader = Util.parseInt(fldRowHeader.getText(), 1);
            int rowData = Util.parseInt(fldRowData.getText(), 2);

            ThemisReaderXlsx r = new ThemisReaderXlsx(rowHeader, rowData);
            // The sheet list is rebuilt from the new workbook, and the first sheet is selected so
            // that readFile reads sheet 0. A workbook with no sheet names leaves the selection at
            // -1.
            fldSheet.removeAllItems();
            ArrayList<String> names = r.getSheetNames(f);
            for (String n : names) {
                fldSheet.addItem(n);
            }
            if (!names.isEmpty())
                fldSheet.setSelectedIndex(0);
            // The reader is installed on the target before readFile, which fetches it back through
            // target.getReader().
            target.setReader(r);

        } else {
            // For CSV the combo box is hidden but keeps its items, and readFile still passes its
            // selected index to setSheet.
            panelFileXlsx.setVisible(false);
            target.setReader(new ThemisReaderCsv());
        }
        // readFile handles its own read errors. An IOException that leaves this method comes from
        // the sheet-name lookup above and reaches the caller before the filename field is updated.
        readFile(f);

        fldFilename.setText(f.getAbsolutePath());

    }

    private void readFile(File f) {
        try {
            // The sheet must be set before readFile so the reader loads the selected sheet.
            target.getReader().setSheet(fldSheet.getSelectedIndex());
            target.getReader().readFile(f);

            // Columns and target are cleared only after a successful read. Old column indices
            // would otherwise point at the wrong headers of the new file; if the read throws, the
            // previous columns and lists stay as they were.
            columns.clear();
            target.clear();
            for (String col : target.getReader().getHeader()) {
                columns.add(col);
            }
            updateLists();

            // An empty header leaves all three lists empty and reports that the file has no
            // content.
            if (columns.isEmpty()) {
                Dialogs.getInstance().showErrorDialog("error.import.noContent");
            }
        } catch (IOException ex) {
            Dialogs.getInstance().showErrorDialog("error.fileCannotBeDeleted");
        }
    }


    /**
     * Applies the size saved under the "reportpanel" key as both current and preferred size; when
     * nothing is saved, the 900x600 preferred size from initComponents stays in effect.
     */
    public void getWindowSizeAndLocation() {
        Dimension windowSize = THEMIS.getWindowSize("reportpanel", app);
        if (windowSize != null) {
            this.setSize(windowSize);
            this.setPreferredSize(windowSize);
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

        panelEditor = new JPanel();
        jLabel23 = new JLabel();
        jLabel49 = new JLabel();
        fldFilename = new JTextField();
        btnSelectFile = new JButton();
        panelFileXlsx = new JPanel();
        lblSheet = new JLabel();
        jLabel52 = new JLabel();
        jLabel62 = new JLabel();
        fldSheet = new JComboBox<>();
        fldRowHeader = new JTextField();
        fldRowData = new JTextField();
        btnSelectFile1 = new JButton();
        panelAssign = new JPanel();
        jLabel2 = new JLabel();
        jLabel7 = new JLabel();
        jLabel6 = new JLabel();
        jScrollPane1 = new JScrollPane();
        lstColumns = new JList<>();
        jScrollPane4 = new JScrollPane();
        lstAttributes = new JList<>();
        btnZuweisen1 = new JButton();
        btnZuweisen = new JButton();
        jLabel5 = new JLabel();
        jScrollPane5 = new JScrollPane();
        lstMapping = new JList<>();
        btnTrennen = new JButton();
        panelMappingAttribute = new JPanel();
        jLabel3 = new JLabel();
        fldMappingAttribute = new JComboBox<>();
        jLabel1 = new JLabel();
        panelButtons = new JPanel();
        btnImport = new JButton();
        btnClose = new JButton();

        // The minimum and preferred size are both 900x600; showDialog then sizes the surrounding
        // window from the saved geometry or from 800x800.
        setMinimumSize(new Dimension(900, 600));
        setPreferredSize(new Dimension(900, 600));
        setLayout(new GridBagLayout());

        panelEditor.setLayout(new GridBagLayout());

        jLabel23.setFont(THEMIS.fontSubheading);
        jLabel23.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel23.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelEditor.add(jLabel23, gridBagConstraints);

        jLabel49.setFont(THEMIS.fontLabel);
        jLabel49.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel49.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelEditor.add(jLabel49, gridBagConstraints);

        fldFilename.setEditable(false);
        fldFilename.setFont(THEMIS.fontTextfield);
        fldFilename.setHorizontalAlignment(JTextField.LEFT);
        fldFilename.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.fldFilename.text")); // NOI18N
        fldFilename.setMinimumSize(new Dimension(5, 24));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelEditor.add(fldFilename, gridBagConstraints);

        btnSelectFile.setFont(THEMIS.fontButton);
        btnSelectFile.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnSelectFile.text")); // NOI18N
        btnSelectFile.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnSelectFile.setMinimumSize(null);
        btnSelectFile.setPreferredSize(null);
        btnSelectFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelEditor.add(btnSelectFile, gridBagConstraints);

        panelFileXlsx.setLayout(new GridBagLayout());

        lblSheet.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.lblSheet.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        panelFileXlsx.add(lblSheet, gridBagConstraints);

        jLabel52.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel52.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        panelFileXlsx.add(jLabel52, gridBagConstraints);

        jLabel62.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel62.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        panelFileXlsx.add(jLabel62, gridBagConstraints);

        // These placeholder items stay until setImportFile loads real sheet names from an XLSX
        // file.
        fldSheet.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        fldSheet.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFileXlsx.add(fldSheet, gridBagConstraints);

        // This bundle text is overwritten in the constructor with the row numbers saved in
        // settings.
        fldRowHeader.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.fldRowHeader.text")); // NOI18N
        fldRowHeader.setMinimumSize(new Dimension(100, 30));
        fldRowHeader.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFileXlsx.add(fldRowHeader, gridBagConstraints);

        fldRowData.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.fldRowData.text")); // NOI18N
        fldRowData.setMinimumSize(new Dimension(100, 30));
        fldRowData.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFileXlsx.add(fldRowData, gridBagConstraints);

        btnSelectFile1.setFont(THEMIS.fontButton);
        btnSelectFile1.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnSelectFile1.text")); // NOI18N
        btnSelectFile1.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnSelectFile1.setMinimumSize(null);
        btnSelectFile1.setPreferredSize(null);
        btnSelectFile1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectFile1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 15;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFileXlsx.add(btnSelectFile1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        panelEditor.add(panelFileXlsx, gridBagConstraints);

        panelAssign.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        panelAssign.setPreferredSize(new Dimension(350, 486));
        panelAssign.setLayout(new GridBagLayout());

        jLabel2.setFont(THEMIS.fontSubheading);
        jLabel2.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        panelAssign.add(jLabel2, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        jLabel7.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel7.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelAssign.add(jLabel7, gridBagConstraints);

        jLabel6.setFont(THEMIS.fontLabel);
        jLabel6.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel6.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelAssign.add(jLabel6, gridBagConstraints);

        jScrollPane1.setMinimumSize(new Dimension(10, 20));
        jScrollPane1.setPreferredSize(new Dimension(180, 119));

        lstColumns.setFont(THEMIS.fontList);
        lstColumns.setModel(new DefaultListModel<String>());
        // Single selection, because the assign button maps exactly one column to one attribute.
        lstColumns.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(lstColumns);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelAssign.add(jScrollPane1, gridBagConstraints);

        jScrollPane4.setMinimumSize(new Dimension(10, 20));
        jScrollPane4.setPreferredSize(new Dimension(180, 119));

        lstAttributes.setFont(THEMIS.fontList);
        lstAttributes.setModel(new DefaultListModel<AttributeReference>());
        lstAttributes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane4.setViewportView(lstAttributes);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelAssign.add(jScrollPane4, gridBagConstraints);

        btnZuweisen1.setFont(THEMIS.fontButton);
        btnZuweisen1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/connect32.gif"))); // NOI18N
        btnZuweisen1.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnZuweisen1.text")); // NOI18N
        btnZuweisen1.setToolTipText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnZuweisen1.toolTipText")); // NOI18N
        btnZuweisen1.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnZuweisen1.setMinimumSize(new Dimension(100, 40));
        btnZuweisen1.setPreferredSize(new Dimension(100, 40));
        btnZuweisen1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnZuweisen1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelAssign.add(btnZuweisen1, gridBagConstraints);

        btnZuweisen.setFont(THEMIS.fontButton);
        btnZuweisen.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/connect32.gif"))); // NOI18N
        btnZuweisen.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnZuweisen.text")); // NOI18N
        btnZuweisen.setToolTipText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnZuweisen.toolTipText")); // NOI18N
        btnZuweisen.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnZuweisen.setMinimumSize(new Dimension(100, 40));
        btnZuweisen.setPreferredSize(new Dimension(100, 40));
        btnZuweisen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnZuweisenActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelAssign.add(btnZuweisen, gridBagConstraints);

        jLabel5.setFont(THEMIS.fontSubheading);
        jLabel5.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel5.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelAssign.add(jLabel5, gridBagConstraints);

        jScrollPane5.setMinimumSize(new Dimension(10, 20));

        lstMapping.setFont(THEMIS.fontList);
        lstMapping.setModel(new DefaultListModel<String>());
        // Keeps the default selection mode, which allows several entries; the disconnect button
        // removes every selected mapping in one pass.
        jScrollPane5.setViewportView(lstMapping);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelAssign.add(jScrollPane5, gridBagConstraints);

        btnTrennen.setFont(THEMIS.fontButton);
        btnTrennen.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel24.gif"))); // NOI18N
        btnTrennen.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnTrennen.text")); // NOI18N
        btnTrennen.setToolTipText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnTrennen.toolTipText")); // NOI18N
        btnTrennen.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnTrennen.setMaximumSize(new Dimension(500, 40));
        btnTrennen.setMinimumSize(new Dimension(100, 40));
        btnTrennen.setPreferredSize(new Dimension(100, 40));
        btnTrennen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnTrennenActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelAssign.add(btnTrennen, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelEditor.add(panelAssign, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(panelEditor, gridBagConstraints);

        panelMappingAttribute.setLayout(new GridBagLayout());

        jLabel3.setFont(THEMIS.fontSubheading);
        jLabel3.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelMappingAttribute.add(jLabel3, gridBagConstraints);

        // btnImportActionPerformed maps these items by index: 0 to NONE, 1 to TITLE and 2 to UUID.
        // Reordering the items therefore changes the chosen mapping. Index 2 (UUID) is
        // preselected.
        fldMappingAttribute.setModel(new DefaultComboBoxModel<>(new String[]{"-", "Titel", "UUID"}));
        fldMappingAttribute.setSelectedIndex(2);
        fldMappingAttribute.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelMappingAttribute.add(fldMappingAttribute, gridBagConstraints);

        jLabel1.setFont(THEMIS.fontLabelSmall);
        jLabel1.setForeground(new Color(153, 153, 153));
        jLabel1.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelMappingAttribute.add(jLabel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(panelMappingAttribute, gridBagConstraints);

        panelButtons.setMinimumSize(new Dimension(100, 50));
        panelButtons.setLayout(new GridBagLayout());

        btnImport.setFont(THEMIS.fontButton);
        btnImport.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_importCAD24.gif"))); // NOI18N
        btnImport.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnImport.text")); // NOI18N
        btnImport.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnImport.setMinimumSize(new Dimension(150, 40));
        btnImport.setPreferredSize(new Dimension(100, 30));
        btnImport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnImportActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        // gridy 0 on both buttons puts Import and Close in the same row, in the order they are
        // added.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelButtons.add(btnImport, gridBagConstraints);

        btnClose.setFont(THEMIS.fontButton);
        btnClose.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        btnClose.setText(NbBundle.getMessage(ImportWizard2.class, "ImportWizard2.btnClose.text")); // NOI18N
        btnClose.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        btnClose.setMinimumSize(new Dimension(150, 40));
        btnClose.setPreferredSize(new Dimension(100, 30));
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCloseActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelButtons.add(btnClose, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnCloseActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnCloseActionPerformed
        closeDialog(evt);
    }//GEN-LAST:event_btnCloseActionPerformed

    private void btnImportActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnImportActionPerformed

        // Each license check ends the handler without importing when it returns true.
        if (ThemisLicense.isActionDeniedForViewer(app)) return;
        if (ThemisLicense.isActionDeniedForBSbuch(app)) return;

        // An import with no mapped column is refused with an error message, and the target is not
        // called.
        if (target.getMapping().isEmpty()) {
            Dialogs.getInstance().showErrorDialog(project.getResourceText("csvimort.nomapping", app.getLocale()));
            return;
        }
        if(target instanceof LocationObservationImportTarget) {
            // The combo index chooses the mapping attribute. For example, the preselected index 2
            // sets Mapping.UUID before the import runs.
            switch(fldMappingAttribute.getSelectedIndex()) {
                case 0: ((LocationObservationImportTarget)target).setMappingAttribute(LocationObservationImportTarget.Mapping.NONE); break;
                case 1: ((LocationObservationImportTarget)target).setMappingAttribute(LocationObservationImportTarget.Mapping.TITLE); break;
                case 2: ((LocationObservationImportTarget)target).setMappingAttribute(LocationObservationImportTarget.Mapping.UUID); break;
            }
        }
        // All import work, including progress display, is left to the target, using the reader and
        // mapping built up in this form.
        target.runImportWithProgress();
    }//GEN-LAST:event_btnImportActionPerformed

    private void btnSelectFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFileActionPerformed

        // Opening a file is subject to the same license checks as importing.
        if (ThemisLicense.isActionDeniedForViewer(app)) return;
        if (ThemisLicense.isActionDeniedForBSbuch(app)) return;

        try {
            File f = new ThemisFileDialog(
                    bundle.getString("ImportWizard2.chooseFile.title"),
                    ThemisFileDialog.DIALOGTYPE.OPEN,
                    app.getDocumentImportFolder(), null,
                    THEMIS.getCsvXlsFilter(), null, false
            ).getSelectedFile();
            // A null file means the dialog was closed without choosing a file; the current state
            // is kept.
            if (f == null) {
                return;
            }

            if (!f.isFile() || f.isDirectory()) {
                Dialogs.getInstance().showWarningDialog(bundle.getString("MESSAGE_TEMPLATE_NOT_A_FILE"));
                return;
            }
            // An IOException thrown in setImportFile is caught below. It clears columns and the
            // target and refreshes the lists, so no mapping from an earlier file survives the
            // failed load.
            setImportFile(f);
        } catch (IOException e) {
            columns.clear();
            target.clear();
            updateLists();
            Dialogs.getInstance().showErrorDialog("error.fileCannotBeDeleted");
        }
    }//GEN-LAST:event_btnSelectFileActionPerformed


    private void btnSelectFile1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnSelectFile1ActionPerformed
        // Only an XLSX reader takes new header and data rows; a CSV reader is re-read unchanged.
        // Both row fields here are given 1 as their default.
        ThemisReaderGeneric reader = target.getReader();
        if (reader instanceof ThemisReaderXlsx)
            ((ThemisReaderXlsx) reader).setRows(Util.parseInt(fldRowHeader.getText(), 1), Util.parseInt(fldRowData.getText(), 1));
        // The raw field text is saved so that the next wizard starts with the same row numbers.
        app.getSettings().setImportRowHeader(fldRowHeader.getText());
        app.getSettings().setImportRowData(fldRowData.getText());
        // Reads the file last accepted by setImportFile again; as in any readFile call, this
        // clears the current mapping.
        readFile(importFile);
    }//GEN-LAST:event_btnSelectFile1ActionPerformed

    private void btnZuweisenActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnZuweisenActionPerformed
        // Does nothing unless both a column and an attribute are selected.
        if (lstColumns.getSelectedIndex() >= 0 && lstAttributes.getSelectedIndex() >= 0) {
            String sel = (String) lstColumns.getSelectedValue();
            // columns.indexOf returns the first position holding the selected header text; the
            // mapping is stored under that index.
            target.addMapping(columns.indexOf(sel), lstAttributes.getSelectedValue());
            // After the refresh, the mapped column leaves the column list and appears in the
            // mapping list.
            updateLists();
        }
    }//GEN-LAST:event_btnZuweisenActionPerformed

    private void btnTrennenActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnTrennenActionPerformed
        for (Object sel : lstMapping.getSelectedValuesList()) {
            // Each entry has the form "header -> attribute", so split[0] is the header name, which
            // indexOf turns back into the mapping key. An entry without the separator is skipped.
            String[] split = ((String) sel).split(" -> ");
            if (split.length > 1) {
                target.removeMapping(columns.indexOf(split[0]));
            }
        }
        updateLists();
    }//GEN-LAST:event_btnTrennenActionPerformed

    private void btnZuweisen1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnZuweisen1ActionPerformed
        // The target chooses the mappings itself; the refresh then shows them in the same way as
        // manual assignments.
        target.autoMap();
        updateLists();
    }//GEN-LAST:event_btnZuweisen1ActionPerformed

    /**
     * Sets the dialog title; returns this so it can follow the constructor.
     */
    public ImportWizard2 setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Wraps this panel in a new dialog with the current title and restores the geometry saved
     * under DIALOG_CODE, falling back to DIALOG_WIDTH by DIALOG_HEIGHT.
     */
    public void showDialog() {
        JDialog dlg = THEMIS.createDialog(title, this, true, true);
        THEMIS.applyWindowSizeAndLocation(DIALOG_CODE, dlg, DIALOG_WIDTH, DIALOG_HEIGHT);
        dlg.setVisible(true);
    }

    /**
     * The event source must be a JComponent inside the dialog; its window ancestor is the dialog
     * to close.
     */
    private void closeDialog(ActionEvent evt) {
        JComponent c = (JComponent) evt.getSource();
        Window w = SwingUtilities.getWindowAncestor(c);
        // Geometry is saved before dispose so that the next showDialog reopens the dialog with the
        // same size and location.
        THEMIS.saveWindowSizeAndLocation(DIALOG_CODE, w);
        w.dispose();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnClose;
    private JButton btnImport;
    private JButton btnSelectFile;
    private JButton btnSelectFile1;
    private JButton btnTrennen;
    private JButton btnZuweisen;
    private JButton btnZuweisen1;
    private JTextField fldFilename;
    private JComboBox<String> fldMappingAttribute;
    private JTextField fldRowData;
    private JTextField fldRowHeader;
    private JComboBox<String> fldSheet;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel23;
    private JLabel jLabel3;
    private JLabel jLabel49;
    private JLabel jLabel5;
    private JLabel jLabel52;
    private JLabel jLabel6;
    private JLabel jLabel62;
    private JLabel jLabel7;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JLabel lblSheet;
    private JList<AttributeReference> lstAttributes;
    /**
     * Holds header Strings from columns; handlers cast its selected value to String.
     */
    private JList lstColumns;
    /**
     * Holds the "header -> attribute" strings built by updateMappingList.
     */
    private JList lstMapping;
    private JPanel panelAssign;
    private JPanel panelButtons;
    private JPanel panelEditor;
    private JPanel panelFileXlsx;
    private JPanel panelMappingAttribute;
    // End of variables declaration//GEN-END:variables

}
