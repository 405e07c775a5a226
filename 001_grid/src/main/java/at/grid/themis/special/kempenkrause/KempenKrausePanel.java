/*
 * Builds a cost report in an Excel template from the project's filtered observations, inside a
 * Swing panel where the user picks a template, a start row and a target file. The create button
 * runs createSpecialReport under a progress dialog. That method groups observations by priority
 * value and code into Dataset entries, then walks the two-level location-group tree: it writes one
 * row per Dataset under a level-2 header, and one level-1 header above each group that had data.
 * getCell and the two setCellContent overloads create missing rows and cells and copy the style of
 * the same column in one of three base rows. templateFile, exportFile and folder are shared
 * between the selection handlers and the report run; folder only sets where the next file dialog
 * opens.
 */
package at.grid.themis.special.kempenkrause;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;
import org.openide.util.Exceptions;

public class KempenKrausePanel extends javax.swing.JPanel {

    /**
     * Both are looked up once, when the panel is constructed, so the report always uses the
     * project that was current at that moment.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Set only by btnSelectFolderActionPerformed; the workbook is written here, and whether this
     * file exists after the run decides between the success and the error dialog.
     */
    File exportFile = null;
    /**
     * Set only by a successful template pick; createSpecialReport stops with an error dialog while
     * it is null or not a regular file.
     */
    File templateFile = null;
    /**
     * Start directory for both file dialogs, moved to the parent of whichever file was picked
     * last.
     */
    File folder = null;

    /**
     * Creates new form KempenKrausePanel
     */
    public KempenKrausePanel() {
        initComponents();
    }

    /**
     * Runs inside the progress runnable; ph may be null, in which case all progress calls are
     * skipped and only the workbook work is done.
     */
    private void createSpecialReport(ProgressHandle ph) {
        if (templateFile == null || !templateFile.isFile()) {
            Dialogs.getInstance().showErrorDialog("Keine Vorlage ausgewählt");
            return;
        }
        // The target need not exist yet; it only must not be a directory, since it is opened for
        // writing later.
        if (exportFile == null || exportFile.isDirectory()) {
            Dialogs.getInstance().showErrorDialog("Keine oder ungültige Zieldatei ausgewählt");
            return;
        }
        try {
            // The cast means the template must be an OOXML workbook; the template dialog filters
            // for xlsx files.
            XSSFWorkbook wb = (XSSFWorkbook) WorkbookFactory.create(new FileInputStream(templateFile));
            Sheet sheet = wb.getSheetAt(0);
            int countCols = 12;
            // The field holds a 1-based spreadsheet row and POI rows are 0-based, so a typed 4
            // becomes index 3.
            int row0 = Util.parseInt(fldRow.getText(), 4) - 1;
            // These three consecutive rows serve both as the first output rows and as style
            // sources: with index 3, row 3 styles every level-1 header, row 4 every level-2 header
            // and row 5 every data row.
            int rowBaseEbene1 = row0, rowBaseEbene2 = row0 + 1, rowBaseData = row0 + 2;
            // get data
            HashMap<String, HashMap<String, Dataset>> data = new HashMap<String, HashMap<String, Dataset>>();
            // Page header and footer are set even if no data row is written later.
            sheet.getHeader().setLeft(project.getProjectElement().getAttributeValue("projecttitle"));
            String projectNumber = project.getProjectElement().getAttributeValue("projectnumber");
            // With a null number the first test is false, and with an empty one the second is
            // false, so the right header is set only for a non-empty number.
            if (projectNumber != null & !"".equals(projectNumber)) {
                sheet.getHeader().setRight("Projektnummer: " + projectNumber);
            }
            sheet.getFooter().setRight("Stand: " + Util.formatDate(new Date(), Util.DATE_READ, app.getTimeZone()));
            List<DataRecord> obsRecs = app.getFilter().getFilteredObservations();
            int totalCount = obsRecs.size();
            if (ph != null) {
                project.getTemplateManager().getLocationGroups();
                // Progress steps are one per observation plus one per child of every top-level
                // group; for example 50 observations and two groups with 3 and 4 children give 57.
                for (DataRecord rec : project.getTemplateManager().getLocationGroups()) {
                    totalCount += project.getTemplateManager().getLocationGroups(rec.getLong("meta_id")).size();
                }
                ph.switchToDeterminate(totalCount);
                ph.setDisplayName("Daten werden extrahiert");
            }
            int count = 0;
            // data maps a priority string to a map from code to Dataset, so observations sharing
            // both values collapse into one report row.
            for (DataRecord obsRec : obsRecs) {
                if (ph != null) {
                    ph.progress(count++);
                }
                // The priority value is later looked up by child-group title, so observations
                // whose priority matches no child title never reach the sheet.
                String group = obsRec.getString("priority");
                String key = obsRec.getString("code");
                HashMap<String, Dataset> content = data.get(group);
                if (content == null) {
                    content = new HashMap<String, Dataset>();
                }
                Dataset ds = content.get(key);
                if (ds == null) {
                    ds = new Dataset(obsRec.getString("fullnumber"), obsRec.getString("observationdescription"),
                            obsRec.getString("topic"), obsRec.getFloat("float1"), obsRec.getString("observationtype"),
                            obsRec.getFloat("float2"));
                } else {
                    // A repeated code only adds its fullnumber and float1; description, topic,
                    // type and float2 stay those of the first record seen.
                    ds.addPosition(obsRec.getString("fullnumber"), obsRec.getFloat("float1"));
                }
                // New maps and Datasets exist only locally until stored here; putting back
                // existing ones leaves the maps unchanged.
                content.put(key, ds);
                data.put(group, content);
            }
            // go through groups
            int rowData = rowBaseData, row1 = rowBaseEbene1, row2 = rowBaseEbene2;
            boolean foundData1 = false, foundData2 = false;
            // Top-level groups and their children are visited in the order the template manager
            // returns them, and that order becomes the row order in the sheet.
            for (DataRecord rec : project.getTemplateManager().getLocationGroups()) {
                float sum1 = 0, sum2 = 0;
                foundData1 = false;
                foundData2 = false;
                boolean firstRec2 = true;
                for (DataRecord rec2 : project.getTemplateManager().getLocationGroups(rec.getLong("meta_id"))) {
                    if (ph != null) {
                        ph.progress(count++);
                    }
                    // sum2 is the total of one child group; sum1 collects the child totals for the
                    // current top-level group.
                    sum2 = 0;
                    HashMap<String, Dataset> content = data.get(rec2.getString("meta_title"));
                    if (content != null) {
                        // Every inner map was stored with at least one entry, so a non-null
                        // content makes foundData2 true, and it stays true for the rest of this
                        // top-level group.
                        foundData2 = !content.isEmpty();
                        foundData1 = foundData1 || foundData2;
                        // HashMap iteration order decides the order of data rows inside a child
                        // group, so they are not sorted by code or position.
                        for (Dataset dataset : content.values()) {
                            sum2 += dataset.getGP();
                            // All twelve columns are created and styled, not only the filled ones,
                            // so columns 0 to 2, 10 and 11 of a data row get the base row's look
                            // as empty cells.
                            for (int c = 0; c < countCols; c++) {
                                getCell(sheet, rowData, rowBaseData, c);
                            }
                            // Data columns: 3 position list, 4 description, 5 topic, 6 summed
                            // quantity, 7 observation type, 8 unit value, 9 quantity times unit
                            // value.
                            setCellContent(sheet, rowData, rowBaseData, 3, dataset.position);
                            setCellContent(sheet, rowData, rowBaseData, 4, dataset.massnahme);
                            setCellContent(sheet, rowData, rowBaseData, 5, dataset.prio);
                            setCellContent(sheet, rowData, rowBaseData, 6, dataset.anzahl);
                            setCellContent(sheet, rowData, rowBaseData, 7, dataset.einheit);
                            setCellContent(sheet, rowData, rowBaseData, 8, dataset.ep);
                            setCellContent(sheet, rowData, rowBaseData, 9, dataset.getGP());
                            // increase rowData
                            rowData++;
                        }
                        // increase rowData
                        rowData += 1;
                        // rowData has just skipped one row past the block; that skipped row
                        // becomes row2 below, so each later level-2 header sits directly above its
                        // own data rows.
                        for (int c = 0; c < countCols; c++) {
                            getCell(sheet, row2, rowBaseEbene2, c);
                        }
                        // The header is filled only after its data rows because sum2 is known only
                        // then; column 10 holds the child total.
                        setCellContent(sheet, row2, rowBaseEbene2, 1, rec2.get("meta_title"));
                        setCellContent(sheet, row2, rowBaseEbene2, 2, rec2.get("description"));
                        setCellContent(sheet, row2, rowBaseEbene2, 10, sum2);
                        // Trace with base index 3: first child with 2 datasets writes data to rows
                        // 5 and 6 and its header to row 4, then rowData is 8 and row2 is 7.
                        row2 = rowData - 1;
                        sum1 += sum2;
                        firstRec2 = false;
                    }
                }
                // A top-level group with no matching child data writes nothing and moves no
                // pointer, so the next group reuses the same rows.
                if (foundData2) {
                    for (int c = 0; c < countCols; c++) {
                        getCell(sheet, row1, rowBaseEbene1, c);
                    }
                    // Level-1 columns: 0 title, 2 description, 11 the group total summed from its
                    // children.
                    setCellContent(sheet, row1, rowBaseEbene1, 0, rec.get("meta_title"));
                    setCellContent(sheet, row1, rowBaseEbene1, 2, rec.get("description"));
                    setCellContent(sheet, row1, rowBaseEbene1, 11, sum1);
                    // The next level-1 header takes the row reserved after the last data block.
                    // The next level-2 header and data start move down by one row.
                    row1 = rowData - 1;
                    // Continuing the trace, a second child with 1 dataset puts its header at 7 and
                    // data at 8, leaving rowData 10; the level-1 header goes to row 3, then row1
                    // becomes 9, rowData 11 and row2 10.
                    rowData++;
                    row2 = rowData - 1;
                }
            }
            // An existing target file is overwritten; the template file itself is only read.
            FileOutputStream fos = new FileOutputStream(this.exportFile);
            wb.write(fos);
            fos.close();

            wb.close();
        } catch (IOException ex) {
            // Both handled failures show the message in a dialog; the progress handle below is
            // still finished after them.
            Dialogs.getInstance().showErrorDialog("Es ist ein Fehler aufgetreten: " + ex.getMessage(), ex);
            ex.printStackTrace();
        } catch (EncryptedDocumentException ex) {
            Dialogs.getInstance().showErrorDialog("Es ist ein Fehler aufgetreten: " + ex.getMessage(), ex);
            ex.printStackTrace();
        }
        if (ph != null) {
            ph.finish();
        }
    }

    /**
     * POI stores the string as a text cell; the cell is created if needed and styled from base row
     * r0.
     */
    private void setCellContent(Sheet sheet, int r, int r0, int c, String v) {
        Cell cell = getCell(sheet, r, r0, c);
        // getCell always returns a cell, so this check never skips the write.
        if (cell != null) {
            cell.setCellValue(v);
        }
    }

    /**
     * The float is widened to double, the only numeric type POI cells hold.
     */
    private void setCellContent(Sheet sheet, int r, int r0, int c, float v) {
        Cell cell = getCell(sheet, r, r0, c);
        if (cell != null) {
            cell.setCellValue(v);
        }
    }

    /**
     * r is the row to write, r0 the base row whose cell in column c gives the style; when r equals
     * r0 the cell keeps its own style.
     */
    private Cell getCell(Sheet sheet, int r, int r0, int c) {
        Row row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        Cell cell = row.getCell(c);
        if (cell == null) {
            cell = row.createCell(c);
        }
        // If the base row or its cell is missing in the template, the cell keeps whatever style it
        // already had.
        Row row0 = sheet.getRow(r0);
        if (row0 != null) {
            Cell cell0 = row0.getCell(c);
            if (cell0 != null) {
                cell.setCellStyle(cell0.getCellStyle());
            }
        }

        return cell;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel15 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        fldTemplate = new javax.swing.JTextField();
        btnSelectTemplate = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        fldRow = new javax.swing.JTextField();
        jLabel13 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        fldFolder = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        fldFilename = new javax.swing.JTextField();
        btnSelectFolder = new javax.swing.JButton();
        jLabel14 = new javax.swing.JLabel();
        btnCreate = new javax.swing.JButton();

        // Each row of the form ends with a component using REMAINDER width, which starts the next
        // GridBagLayout line.
        setLayout(new java.awt.GridBagLayout());

        jLabel15.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel15, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.jLabel15.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel15, gridBagConstraints);

        jLabel7.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.jLabel7.text")); // NOI18N
        jLabel7.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel7, gridBagConstraints);

        // Read-only display; the template path reaches the report only through templateFile.
        fldTemplate.setEditable(false);
        fldTemplate.setFont(THEMIS.fontTextfield);
        fldTemplate.setText(org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.fldTemplate.text")); // NOI18N
        fldTemplate.setMinimumSize(new java.awt.Dimension(5, 24));
        fldTemplate.setPreferredSize(new java.awt.Dimension(6, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldTemplate, gridBagConstraints);

        btnSelectTemplate.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectTemplate, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.btnSelectTemplate.text")); // NOI18N
        btnSelectTemplate.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectTemplate.setMinimumSize(new java.awt.Dimension(5, 22));
        btnSelectTemplate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectTemplateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSelectTemplate, gridBagConstraints);

        jLabel8.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.jLabel8.text")); // NOI18N
        jLabel8.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel8, gridBagConstraints);

        // Text is parsed by createSpecialReport as the 1-based start row.
        fldRow.setFont(THEMIS.fontTextfield);
        fldRow.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        fldRow.setText(org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.fldRow.text")); // NOI18N
        fldRow.setMinimumSize(new java.awt.Dimension(100, 30));
        fldRow.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldRow, gridBagConstraints);

        jLabel13.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel13, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.jLabel13.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel13, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.jLabel2.text")); // NOI18N
        jLabel2.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel2, gridBagConstraints);

        // Read-only display of the target's parent folder, filled by the save dialog handler.
        fldFolder.setEditable(false);
        fldFolder.setFont(THEMIS.fontTextfield);
        fldFolder.setText(org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.fldFolder.text")); // NOI18N
        fldFolder.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFolder.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldFolder, gridBagConstraints);

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.jLabel3.text")); // NOI18N
        jLabel3.setPreferredSize(new java.awt.Dimension(60, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel3, gridBagConstraints);

        // Editable, but createSpecialReport writes to exportFile and never reads this text.
        fldFilename.setFont(THEMIS.fontTextfield);
        fldFilename.setText(org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.fldFilename.text")); // NOI18N
        fldFilename.setMinimumSize(new java.awt.Dimension(100, 30));
        fldFilename.setName(""); // NOI18N
        fldFilename.setPreferredSize(new java.awt.Dimension(100, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(fldFilename, gridBagConstraints);

        btnSelectFolder.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnSelectFolder, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.btnSelectFolder.text")); // NOI18N
        btnSelectFolder.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSelectFolder.setMinimumSize(new java.awt.Dimension(5, 22));
        btnSelectFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSelectFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnSelectFolder, gridBagConstraints);

        jLabel14.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel14, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.jLabel14.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(jLabel14, gridBagConstraints);

        btnCreate.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnCreate, org.openide.util.NbBundle.getMessage(KempenKrausePanel.class, "KempenKrausePanel.btnCreate.text")); // NOI18N
        btnCreate.setMinimumSize(new java.awt.Dimension(150, 35));
        btnCreate.setPreferredSize(new java.awt.Dimension(150, 35));
        btnCreate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCreateActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The vertical weight with a south anchor keeps the create button at the bottom of the
        // panel.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(btnCreate, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a file dialog limited to xlsx files, starting in folder.
     */
    private void btnSelectTemplateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectTemplateActionPerformed
        File f = new ThemisFileDialog("Vorlage auswählen", ThemisFileDialog.DIALOGTYPE.OPEN, folder, null,
                new FileNameExtensionFilter(ThemisApplication.getInstance().getProject().getResourceText("dialog.load.protocol-template.excel"), "xlsx"), null, false).getSelectedFile();
        // A cancelled dialog clears the shown path; templateFile keeps its previous value.
        if (f == null) {
            fldTemplate.setText("");
            return;
        }
        // A pick that is not a regular file leaves the field and both stored files unchanged.
        if (!f.isFile() || f.isDirectory()) {
            Dialogs.getInstance().showWarningDialog("Keine Datei ausgewählt");
            return;
        }
        fldTemplate.setText(f.getAbsolutePath());
        templateFile = f;
        // The absolute form makes sure a parent directory can be taken even for a relative pick.
        folder = f.getAbsoluteFile().getParentFile();
    }//GEN-LAST:event_btnSelectTemplateActionPerformed

    /**
     * Opens a save dialog for xlsx files; the dialog call gets xlsx as its extension argument.
     */
    private void btnSelectFolderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSelectFolderActionPerformed
        File f = new ThemisFileDialog("Datei für Export auswählen", ThemisFileDialog.DIALOGTYPE.SAVE, folder, null,
                THEMIS.getFileExtensionFilter("xlsx", "MS Excel"), "xlsx", false).getSelectedFile();
        // A cancelled dialog changes nothing, so an earlier target stays selected.
        if (f != null) {
            fldFolder.setText(f.getParentFile().getAbsolutePath());
            fldFilename.setText(f.getName());
            exportFile = f;
            folder = f.getAbsoluteFile().getParentFile();
        }
    }//GEN-LAST:event_btnSelectFolderActionPerformed

    /**
     * Builds the report under a NetBeans progress dialog with the runnable's progress handle, then
     * offers to open the file or its folder.
     */
    private void btnCreateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCreateActionPerformed
        final String progressTitle = "Spezialbericht erstellen";
        BaseProgressUtils.showProgressDialogAndRun(new ProgressRunnable<String>() {
            @Override
            public String run(ProgressHandle ph) {
                createSpecialReport(ph);
                // Success is judged only by the target existing as a file once createSpecialReport
                // returns.
                if (exportFile != null && exportFile.isFile()) {
                    // Option 0 opens the workbook, 1 opens its folder; 2 or any other result just
                    // closes the dialog.
                    int option = Dialogs.getInstance().showInfoOptionDialog("Bericht erfolgreich erstellt", "Sonderbericht", new String[]{"Datei öffnen", "Ordner zeigen", "Schließen"});
                    try {
                        if (option == 0) {
                            Desktop.getDesktop().open(exportFile);
                        } else if (option == 1) {
                            Desktop.getDesktop().open(exportFile.getParentFile());
                        }
                    } catch (IOException ex) {
                        // A failure to open the file or folder is only logged through the platform
                        // exception handler.
                        Exceptions.printStackTrace(ex);
                    }
                } else {
                    Dialogs.getInstance().showErrorDialog("Es konnte keine Ausgabedatei erzeugt werden.");
                }
                // The String result type carries nothing; null is returned on every path.
                return null;
            }
        }, progressTitle, true);
    }//GEN-LAST:event_btnCreateActionPerformed

    class Kostengruppe {

        int ebene = 0;
        float gp = 0;
    }

    /**
     * One report row: the merged observations sharing a priority and a code, with a comma-joined
     * position list and a summed quantity.
     */
    class Dataset {

        String position = null;
        String massnahme = null;
        String prio = null;
        float anzahl = 0;
        String einheit = null;
        float ep = 0;

        /**
         * The caller passes fullnumber, observationdescription, topic, float1, observationtype and
         * float2 in this order.
         */
        public Dataset(String pos, String massn, String pri, float anz, String einh, float ep) {
            this.position = pos;
            this.massnahme = massn;
            this.prio = pri;
            this.anzahl = anz;
            this.einheit = einh;
            this.ep = ep;
        }

        /**
         * For example position "1.2" with quantity 2, then addPosition("1.5", 3) gives "1.2, 1.5"
         * and 5; the return value allows chaining but the caller ignores it.
         */
        public Dataset addPosition(String pos, float anz) {
            if (position == null) {
                position = pos;
            } else {
                position += ", " + pos;
            }
            anzahl += anz;
            return this;
        }

        /**
         * Computed on each call from the current quantity, for example 5 × 12.5 = 62.5, so later
         * additions are always reflected.
         */
        public float getGP() {
            return anzahl * ep;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCreate;
    private javax.swing.JButton btnSelectFolder;
    private javax.swing.JButton btnSelectTemplate;
    private javax.swing.JTextField fldFilename;
    private javax.swing.JTextField fldFolder;
    /**
     * The only form field createSpecialReport reads; the other fields just display or trigger
     * actions.
     */
    private javax.swing.JTextField fldRow;
    private javax.swing.JTextField fldTemplate;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    // End of variables declaration//GEN-END:variables
}
