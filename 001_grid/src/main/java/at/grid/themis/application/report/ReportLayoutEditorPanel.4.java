package at.grid.themis.application.report;

import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.ReportLayoutWizardIntervace;
import at.grid.themis.application.report.layout.LayoutTableEditor2;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.ThemisFxSwingDialog;
import at.grid.themis.fx.texteditor.ThemisTextEditor2;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.report.AttributeSqlPair;
import at.grid.themis.ontology.report.PdfContent;
import at.grid.themis.ontology.report.PdfContentForm;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentHeading2;
import at.grid.themis.ontology.report.PdfContentParagraph;
import at.grid.themis.ontology.report.PdfContentPicture;
import at.grid.themis.ontology.report.PdfContentTable;
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.report.ReportTableLayout;
import at.grid.util.Util;
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import org.openide.util.NbBundle;

/**
 * Editor panel for report layouts: sorting, output format, PDF contents and
 * table layouts.
 */
public class ReportLayoutEditorPanel extends ThemisPanel implements ReportLayoutWizardIntervace {

    /**
     * Custom sort levels 1 to 3, filled by the three set and clear buttons.
     */
    private final AttributeSqlPair[] sortOptions = new AttributeSqlPair[3];

    /**
     * Placeholder for an unset level. It has no SQL, so getSort skips it.
     */
    private AttributeSqlPair NONE_SORT = new AttributeSqlPair("-", null);
    private CmsReport rep = null;

    private PdfContent currentPdfContent;

    /**
     * True while an item is being loaded into the editor. Field listeners then must not write
     * back.
     */
    private boolean ignorePdfContentUpdate;

    /**
     * Optional owning wizard. When present, its layout list is refreshed after layouts are added
     * or deleted.
     */
    ReportLayoutWizardIntervace wizard = null;

    @Override
    public String getDialogCode() {
        return "reportwizard";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(1200, 700);
    }

    private void chkExportPlanActionPerformed(java.awt.event.ActionEvent evt) {
        setPlanOptionsEnabledOrDisabled();
    }

    private void listTopicValueChanged(javax.swing.event.ListSelectionEvent evt) {
        // Reacts only once the selection has settled.
        if (!evt.getValueIsAdjusting()) {
            showWizardPage();
        }
    }

    private void btnPreviousActionPerformed(java.awt.event.ActionEvent evt) {
        int idx = listTopic.getSelectedIndex();
        // Stays on the first topic.
        if (idx > 0) {
            listTopic.setSelectedIndex(idx - 1);
        }
    }

    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {
        int idx = listTopic.getSelectedIndex();
        // Stays on the last topic.
        if (idx < listTopic.getModel().getSize() - 1) {
            listTopic.setSelectedIndex(idx + 1);
        }
    }

    private void btnSelectTemplateActionPerformed(java.awt.event.ActionEvent evt) {
        File origFolder = rep.getTemplateFileFromSource();
        FileFilter filefilter = null;
        // The file filter follows the export format. Formats other than Excel and Word use the
        // generic filter.
        switch (rep.exportFormat) {
            case EXCEL:
                filefilter = THEMIS.getReportExcelFilter();
                break;
            case WORD:
                filefilter = THEMIS.getReportWordFilter();
                break;
            default:
                filefilter = THEMIS.getFileFilter();
                break;

        }
        File f = new ThemisFileDialog(
                NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.templateReport.text"),
                ThemisFileDialog.DIALOGTYPE.OPEN, origFolder, origFolder, filefilter, null, false)
                .getSelectedFile();
        if (f != null) {
            // Directories and missing paths are rejected, and the previous template is kept.
            if (!f.isFile() || f.isDirectory()) {
                Dialogs.getInstance().showWarningDialog(NbBundle.getMessage(ReportLayoutEditorPanel.class, "MESSAGE_TEMPLATE_NOT_A_FILE"));
                return;
            }
            setTemplateFile(f);
        }
    }

    private void chkExportPlanEmptyActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void chkSnippetWithLabelActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void radPlanJpgPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_radPlanJpgPropertyChange
        // Compression applies only to PDF output, so it is disabled for JPG.
        fldPdfCompression.setEnabled(!radPlanJpg.isSelected());
    }//GEN-LAST:event_radPlanJpgPropertyChange

    private void chkExportPlanItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_chkExportPlanItemStateChanged
        showExportAssistantStep();
    }//GEN-LAST:event_chkExportPlanItemStateChanged

    private void radPlanSinglePdfActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radPlanSinglePdfActionPerformed
        showExportAssistantStep();
    }//GEN-LAST:event_radPlanSinglePdfActionPerformed

    private void radPlanMulbiplePdfActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radPlanMulbiplePdfActionPerformed
        showExportAssistantStep();
    }//GEN-LAST:event_radPlanMulbiplePdfActionPerformed

    private void radPlanJpgActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radPlanJpgActionPerformed
        showExportAssistantStep();
    }//GEN-LAST:event_radPlanJpgActionPerformed

    private void btnCloseActionPerformed(java.awt.event.ActionEvent evt) {

        // Flushes the open content editor before the dialog goes away.
        updateCurrentPdfContent();
        closeDialog();
    }

    private void bntSetSort1ActionPerformed(java.awt.event.ActionEvent evt) {
        AttributeSqlPair sel = lstSortOptions2.getSelectedValue();
        setSort(0, sel);
        showSortOptions();
    }

    private void btnSetSort2ActionPerformed(java.awt.event.ActionEvent evt) {
        AttributeSqlPair sel = lstSortOptions2.getSelectedValue();
        setSort(1, sel);
        showSortOptions();
    }

    private void btnSetSort3ActionPerformed(java.awt.event.ActionEvent evt) {
        AttributeSqlPair sel = lstSortOptions2.getSelectedValue();
        setSort(2, sel);
        showSortOptions();
    }

    private void jButton9ActionPerformed(java.awt.event.ActionEvent evt) {
        sortOptions[0] = NONE_SORT;
        showSortOptions();
    }

    private void jButton10ActionPerformed(java.awt.event.ActionEvent evt) {
        sortOptions[1] = NONE_SORT;
        showSortOptions();
    }

    private void jButton11ActionPerformed(java.awt.event.ActionEvent evt) {
        sortOptions[2] = NONE_SORT;
        showSortOptions();
    }

    private void btnFormatExcelActionPerformed(java.awt.event.ActionEvent evt) {
        setFormat(CmsReport.ReportFormat.EXCEL);
    }

    private void btnFormatWordActionPerformed(java.awt.event.ActionEvent evt) {
        setFormat(CmsReport.ReportFormat.WORD);
    }

    private void btnFormatPDFActionPerformed(java.awt.event.ActionEvent evt) {
        // The PDF layout index comes from the layout combo, not from the button.
        setPdfFormat(fldExportPdfLayout.getSelectedIndex());
    }

    private void fldSortItemStateChanged(java.awt.event.ItemEvent evt) {
        // DESELECTED events and programmatic updates are ignored, so each user choice is applied
        // once.
        if (evt.getStateChange() == ItemEvent.SELECTED && !isUIupdating()) {
            AttributeSqlPair sort = (AttributeSqlPair) fldSort.getSelectedItem();
            // No item: no sorting and no custom panel.
            if (sort == null) {
                panelSort.setVisible(false);
                rep.sort = null;
            } else if (sort.isNone()) {
                panelSort.setVisible(true);
                rep.sort = null;
            } else {
                // A predefined sort replaces any custom levels.
                panelSort.setVisible(false);
                rep.sort = sort.getSql();
                rep.sort1 = null;
                rep.sort2 = null;
                rep.sort3 = null;
            }
        }
    }

    private void fldSortPopupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
    }

    private void btnAddTableLayout1ActionPerformed(java.awt.event.ActionEvent evt) {
        PdfContent sel = (PdfContent) fldPdfContents.getSelectedItem();
        if (sel != null) {
            // A fresh instance of the chosen type is added, so the combo entry is never shared
            // between list items.
            PdfContent copy = sel.getNewInstance();
            ((DefaultListModel) lstPdfContent.getModel()).addElement(copy);
            // Selecting the new item opens its editor.
            lstPdfContent.setSelectedValue(copy, true);
        }
    }

    private void btnDeleteTableLayout1ActionPerformed(java.awt.event.ActionEvent evt) {
        // removeElement drops only the first equal element per selected value.
        for (PdfContent c : lstPdfContent.getSelectedValuesList()) {
            ((DefaultListModel) lstPdfContent.getModel()).removeElement(c);
        }
    }

    private void btnPdfContentMoveUpActionPerformed(java.awt.event.ActionEvent evt) {
        // A selection index of -1 (nothing selected) and 0 (already first) both fail this test.
        int idx = lstPdfContent.getSelectedIndex();
        if (idx > 0) {
            PdfContent sel = (PdfContent) ((DefaultListModel) lstPdfContent.getModel()).getElementAt(idx);
            ((DefaultListModel) lstPdfContent.getModel()).remove(idx);
            ((DefaultListModel) lstPdfContent.getModel()).add(idx - 1, sel);
            lstPdfContent.setSelectedValue(sel, true);
        }
    }

    private void btnPdfContentMoveDownActionPerformed(java.awt.event.ActionEvent evt) {
        int idx = lstPdfContent.getSelectedIndex();
        DefaultListModel<PdfContent> m = (DefaultListModel<PdfContent>) lstPdfContent.getModel();
        // The idx >= 0 check guards against an empty selection. The last item cannot move further
        // down.
        if (idx >= 0 && idx < m.size() - 1) {
            PdfContent sel = m.getElementAt(idx);
            ((DefaultListModel) lstPdfContent.getModel()).remove(idx);
            ((DefaultListModel) lstPdfContent.getModel()).add(idx + 1, sel);
            lstPdfContent.setSelectedValue(sel, true);
        }
    }

    /**
     * Reacts only once the selection has settled. The flag is raised first so that the setText and
     * setSelectedItem calls below, which fire the field listeners, do not write the loaded values
     * back into a content item.
     */
    private void lstPdfContentValueChanged(javax.swing.event.ListSelectionEvent evt) {
        if (evt.getValueIsAdjusting()) {
            return;
        }
        ignorePdfContentUpdate = true;

        // This must run before currentPdfContent is replaced, so that pending edits go to the item
        // that was selected before, not to the new one.
        updateCurrentPdfContent();
        currentPdfContent = lstPdfContent.getSelectedValue();

        // Only one editor subpanel is shown at a time. An empty selection leaves the area blank.
        panelEditPdfContent.removeAll();
        if (currentPdfContent != null) {
            // Both heading levels share panelPdfHeading and fldHeading.
            if (currentPdfContent instanceof PdfContentHeading1) {
                panelEditPdfContent.add(panelPdfHeading, BorderLayout.CENTER);
                fldHeading.setText(((PdfContentHeading1) currentPdfContent).getText());
            } else if (currentPdfContent instanceof PdfContentHeading2) {
                panelEditPdfContent.add(panelPdfHeading, BorderLayout.CENTER);
                fldHeading.setText(((PdfContentHeading2) currentPdfContent).getText());
            } else if (currentPdfContent instanceof PdfContentParagraph) {
                panelEditPdfContent.add(panelPdfParagraph, BorderLayout.CENTER);
                fldParagraph.setText(((PdfContentParagraph) currentPdfContent).getText());
            } else if (currentPdfContent instanceof PdfContentTable) {
                // The layout list is refreshed first so that a layout added or copied meanwhile
                // can be selected. If the stored name matches no layout, the combo keeps its
                // previous selection.
                populateReportLayoutList();
                panelEditPdfContent.add(panelPdfTable, BorderLayout.CENTER);
                ReportTableLayout rtl = getTableLayoutByName(((PdfContentTable) currentPdfContent).getLayoutName());
                if (rtl != null) {
                    fldPdfLayoutTable.setSelectedItem(rtl);
                }
                fldPdfTablePagebreak.setSelectedItem(((PdfContentTable) currentPdfContent).getPagebreak());

            } else if (currentPdfContent instanceof PdfContentForm) {
                panelEditPdfContent.add(panelPdfForm, BorderLayout.CENTER);
                // If no form matches the stored id, the combo keeps whatever it showed before.
                for (int ii = 0; ii < fldPdfFormulare.getItemCount(); ii++) {
                    if (fldPdfFormulare.getItemAt(ii).getId() == ((PdfContentForm) currentPdfContent).getFormId()) {
                        fldPdfFormulare.setSelectedIndex(ii);
                        break;
                    }
                }
            } else if (currentPdfContent instanceof PdfContentPicture) {
                panelEditPdfContent.add(panelPdfPicture, BorderLayout.CENTER);
                fldPictureWidth.setText(((PdfContentPicture) currentPdfContent).getWidthAsString());
            }
        }
        // Swapping children does not relayout a visible container by itself.
        panelEditPdfContent.revalidate();
        panelEditPdfContent.repaint();
        // Cleared last, so that later user edits reach the current content again.
        ignorePdfContentUpdate = false;
    }

    private void btnExport2ActionPerformed(java.awt.event.ActionEvent evt) {
        if (verifyBeforeApply()) {
            // Cached plan snippets are cleared, so that the export can regenerate them with the
            // new settings.
            ThemisTaskWithDialog.createTask("task.reset-plan-snippets", ph -> {
                Util.deleteContent(ThemisApplication.getInstance().getProject().getPlansnippetLocation());
                Util.deleteContent(ThemisApplication.getInstance().getProject().getLocalPlansnippetLocation());
            });
            // Pending edits in the open content editor are flushed before apply, or they would be
            // lost.
            updateCurrentPdfContent();
            apply();
            closeDialog();
        }
    }

    private void fldHeadingFocusLost(java.awt.event.FocusEvent evt) {
        if (ignorePdfContentUpdate) {
            return;
        }
        updatePdfParagraph(fldHeading.getText());
    }

    private void fldHeadingActionPerformed(java.awt.event.ActionEvent evt) {
        if (ignorePdfContentUpdate) {
            return;
        }
        updatePdfParagraph(fldHeading.getText());
    }

    private void chkReportHeadItemStateChanged(java.awt.event.ItemEvent evt) {
        if (ignorePdfContentUpdate) {
            return;
        }
        // Title page flags are only written when a title page is being edited and no load is in
        // progress.
        if (currentPdfContent instanceof PdfContentTitlepage) {
            ((PdfContentTitlepage) currentPdfContent).withReportHeader = chkReportHead.isSelected();
        }
    }

    private void chkProjectInfoItemStateChanged(java.awt.event.ItemEvent evt) {
        if (ignorePdfContentUpdate) {
            return;
        }
        if (currentPdfContent instanceof PdfContentTitlepage) {
            ((PdfContentTitlepage) currentPdfContent).withProjectDetails = chkProjectInfo.isSelected();
        }
    }

    private void chkEventInfoItemStateChanged(java.awt.event.ItemEvent evt) {
        if (ignorePdfContentUpdate) {
            return;
        }
        if (currentPdfContent instanceof PdfContentTitlepage) {
            ((PdfContentTitlepage) currentPdfContent).withEventDetails = chkEventInfo.isSelected();
        }
    }

    private void chkProjectImageItemStateChanged(java.awt.event.ItemEvent evt) {
        if (ignorePdfContentUpdate) {
            return;
        }
        if (currentPdfContent instanceof PdfContentTitlepage) {
            ((PdfContentTitlepage) currentPdfContent).withImage = chkProjectImage.isSelected();
        }
    }

    private void fldExportPdfLayoutItemStateChanged(java.awt.event.ItemEvent evt) {
        // Only SELECTED is handled, because a combo change also fires DESELECTED for the old item.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setPdfFormat(fldExportPdfLayout.getSelectedIndex());
        }
    }

    private void chkLocationWithoutObservationItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void btnPageFormatActionPerformed(java.awt.event.ActionEvent evt) {
        PageFormatPanel panel = new PageFormatPanel(rep.pageFormat);
        panel.populate();
        panel.showDialog();
        // The result is copied into the existing pageFormat through XML, so rep keeps the same
        // object instance.
        rep.pageFormat.fromXml(panel.getPageFormat().toXml());
    }

    private void listTopicKeyReleased(java.awt.event.KeyEvent evt) {
    }

    private void sliderSnippetSizeStateChanged(javax.swing.event.ChangeEvent evt) {
        fldSnippetSize.setText(Integer.toString(sliderSnippetSize.getValue()));
    }

    private void fldSnippetSizeFocusLost(java.awt.event.FocusEvent evt) {
        // The current slider value is passed as the fallback for text that does not parse.
        int v = Util.parseInt(fldSnippetSize.getText(), sliderSnippetSize.getValue());
        setSnippetSize(v);
    }

    private void fldSnippetSizeActionPerformed(java.awt.event.ActionEvent evt) {
        int v = Util.parseInt(fldSnippetSize.getText(), sliderSnippetSize.getValue());
        setSnippetSize(v);
    }

    private void sliderIconSizeStateChanged(javax.swing.event.ChangeEvent evt) {
        fldIconSize.setText(Integer.toString(sliderIconSize.getValue()));
    }

    private void fldIconSizeFocusLost(java.awt.event.FocusEvent evt) {
    }

    private void fldIconSizeActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void fldPictureWidthFocusLost(java.awt.event.FocusEvent evt) {
    }

    private void fldPictureWidthActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void btnShowEditorActionPerformed(java.awt.event.ActionEvent evt) {
        String txt = fldParagraph.getText();
        ThemisFxSwingDialog dlg = new ThemisFxSwingDialog("texteditor", 800, 600);
        ThemisTextEditor2 fx2 = new ThemisTextEditor2();
        fx2.setText(txt);
        dlg.setContent(fx2);
        dlg.show();
        // The text is read back after show returns and replaces the paragraph text.
        String txt2 = fx2.getText();
        fldParagraph.setText(txt2);

    }

    private void btnEditTemplateFileActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            File f = rep.getTemplateFile();
            if (f == null) {
                Dialogs.getInstance().showWarningDialog("Es ist keine Vorlage ausgewählt!");
            } else if (f.isFile()) {
                // Shown before the file is opened, because the template is read back under its
                // existing name.
                Dialogs.getInstance().showWarningDialog("Wichtig: Damit Änderungen übernommen werden, muss die Datei unter gleichem Namen gespeichert werden!");
                Desktop.getDesktop().open(f);
            } else {
                Dialogs.getInstance().showWarningDialog("Die Vorlagen-Datei ist nicht verfügbar: " + f.getName());
            }
        } catch (IOException ex) {
        }
    }

    private void lstTableLayoutMouseClicked(java.awt.event.MouseEvent evt) {
        // A double click edits, the same as the edit button.
        if (evt.getClickCount() > 1) {
            editSelected();
        }
    }

    private void btnAddTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        // The proposed name is removed from the forbidden list so that the editor accepts it while
        // still rejecting names of existing layouts.
        String layoutName = project.getNewReportTableName("Tabellen-Layout");
        ArrayList<String> layoutNames = project.getReportTableNames();
        layoutNames.remove(layoutName);
        LayoutTableEditor2 panelTable = new LayoutTableEditor2(layoutName);
        panelTable.setForbiddenNames(layoutNames);
        panelTable.showDialog();
        // Nothing is stored when the editor is cancelled.
        if (panelTable.doSave()) {
            ReportTableLayout rtl = panelTable.getTableLayout();
            rtl.save();
            ((DefaultListModel) lstTableLayout.getModel()).addElement(rtl);
            // The settings are updated after the list changes, so that the stored set matches the
            // list. Both the wizard and this panel then refresh their layout combos.
            updateSettings();
            if (wizard != null) {
                wizard.populateReportLayoutList();
            }
            populateReportLayoutList();
        }
    }

    private void btnEditTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        editSelected();
        populateReportLayoutList();
    }

    private void btnCopyTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        ReportTableLayout rtl = lstTableLayout.getSelectedValue();
        if (rtl == null) {
            return;
        }
        // The copy is made through an XML round trip and gets a fresh name derived from the source
        // name.
        ReportTableLayout rtlNew = (ReportTableLayout) project.createElement("reporttable");
        rtlNew.fromXML(rtl.getXml());
        rtlNew.setName(project.getNewReportTableName(rtl.getName()));
        rtlNew.save();
        addReportTableLayout(rtlNew);
        populateReportLayoutList();
    }

    private void btnDeleteTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        if (lstTableLayout.getSelectedValue() == null) {
            return;
        }
        // Deletion needs confirmation and applies to every selected layout.
        if (Dialogs.getInstance().showConfirmDialog("dialog.delete-reporttablelayout.message",
                "dialog.delete-reporttablelayout.title")) {
            for (ReportTableLayout rtl : lstTableLayout.getSelectedValuesList()) {
                ((DefaultListModel) lstTableLayout.getModel()).removeElement(rtl);
            }
            updateSettings();
            populateReportLayoutList();
            if (wizard != null) {
                wizard.populateReportLayoutList();
            }
        }
    }

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {
        List<ReportTableLayout> items = lstTableLayout.getSelectedValuesList();
        // At least one layout must be selected to save.
        if (items.isEmpty()) {
            app.getDialog().showErrorDialog("Es ist keine Tabelle ausgewählt.");
        } else {
            saveLayout(items);
        }
    }

    private void btnLoadActionPerformed(java.awt.event.ActionEvent evt) {
        File f = new ThemisFileDialog(
                project.getResourceText("dialog.load-report-layout"),
                ThemisFileDialog.DIALOGTYPE.OPEN, app.getPathTemplateLocationObservation(), null, THEMIS.getLayoutFilter(), null, false)
                .getSelectedFile();
        if (f != null) {
            // After loading, the table layout list is rebuilt.
            ReportTableLayout.loadLayout(f);
            populateTableLayoutList();
        }
    }

    private void showExportAssistantStep() {
    }

    /**
     * A concrete choice in fldSort wins. Otherwise the three sort slots are joined in order,
     * skipping unset ones, and the observation number and id are always appended as a final
     * tiebreaker. For slots [A, none, B] this gives
     * "A,B,observation.number,observation.idelement". If all three slots are none, only the
     * tiebreaker is returned.
     */
    public String getSort() {
        AttributeSqlPair sort = (AttributeSqlPair) fldSort.getSelectedItem();
        if (sort != null && sort.isNone() == false) {
            return sort.getSql();
        }
        ArrayList<String> sortItems = new ArrayList<>();
        for (int ii = 0; ii < 3; ii++) {
            // Every slot is dereferenced here, so each must hold a pair (NONE_SORT when unused)
            // before this is called.
            if (sortOptions[ii].isNone() == false) {
                sortItems.add(sortOptions[ii].getSql());
            }
        }
        sortItems.add("observation.number,observation.idelement");
        return String.join(",", sortItems);
    }

    private void updatePdfParagraph(String t) {
        if (currentPdfContent instanceof PdfContentParagraph) {
            ((PdfContentParagraph) currentPdfContent).setText(t);
        }
    }

    private void setSnippetSize(int v) {
        // Values outside the slider range are clamped. For a range of 10 to 100, an input of 150
        // stores 100, and the field is rewritten to show 100.
        if (v > sliderSnippetSize.getMaximum()) {
            sliderSnippetSize.setValue(sliderSnippetSize.getMaximum());
        } else if (v < sliderSnippetSize.getMinimum()) {
            sliderSnippetSize.setValue(sliderSnippetSize.getMinimum());
        } else {
            sliderSnippetSize.setValue(v);
        }
        fldSnippetSize.setText(Integer.toString(sliderSnippetSize.getValue()));
    }
    // Variables declaration - do not modify
    private JCheckBox chkEventInfo;
    private JCheckBox chkProjectImage;
    private JCheckBox chkProjectInfo;
    private JCheckBox chkReportHead;
    private JComboBox<String> fldExportPdfLayout;
    private JTextField fldHeading;
    private JTextField fldIconSize;
    private JEditorPane fldParagraph;
    private JComboBox fldPdfCompression;
    private JComboBox<PdfContent> fldPdfContents;
    private JComboBox<CmsBasicElement> fldPdfFormulare;
    private JComboBox<ReportTableLayout> fldPdfLayoutTable;
    private JComboBox<CmsReport.ListPagebreak> fldPdfTablePagebreak;
    private JTextField fldPictureWidth;
    private JTextField fldSnippetSize;
    private JComboBox<AttributeSqlPair> fldSort;
    private JList listTopic;
    private JList<PdfContent> lstPdfContent;
    private JList<AttributeSqlPair> lstSortOptions2;
    private JList<ReportTableLayout> lstTableLayout;
    private JPanel panelEditPdfContent;
    private JPanel panelPdfForm;
    private JPanel panelPdfHeading;
    private JPanel panelPdfParagraph;
    private JPanel panelPdfPicture;
    private JPanel panelPdfTable;
    private JPanel panelSort;
    private JRadioButton radPlanJpg;
    private JSlider sliderIconSize;
    private JSlider sliderSnippetSize;
    // End of variables declaration
}
