package at.grid.themis.application.report;

import at.grid.cms.element.CmsElement;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.config.ReportLayoutWizardIntervace;
import at.grid.themis.application.report.layout.LayoutTableEditor2;
import at.grid.themis.application.ui.ConfigurationTopic;
import at.grid.themis.application.ui.ThemisPanel;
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
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.awt.CardLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

public class ReportLayoutEditorPanel extends ThemisPanel implements ReportLayoutWizardIntervace {
    private final AttributeSqlPair[] sortOptions = new AttributeSqlPair[3];
    private CmsReport rep = null;
    private PdfContent currentPdfContent;
    ReportLayoutWizardIntervace wizard = null;
    private JCheckBox chkEventInfo;
    private JCheckBox chkExportDocuments;
    private JCheckBox chkExportPhoto;
    private JCheckBox chkExportPlan;
    private JCheckBox chkExportPlanEmpty;
    private JCheckBox chkLocationWithoutObservation;
    private JCheckBox chkProjectImage;
    private JCheckBox chkProjectInfo;
    private JCheckBox chkReportHead;
    private JCheckBox chkShowDateInPhoto;
    private JCheckBox chkSnippetWithLabel;
    private JCheckBox chkWithHistories;
    private JComboBox<String> fldExportPhotos;
    private JTextField fldHeading;
    private JComboBox fldHyperlink;
    private JTextField fldIconSize;
    private JComboBox fldInfoStamp;
    private JTextField fldLayoutTitle;
    private JEditorPane fldParagraph;
    private JComboBox fldPdfCompression;
    private JComboBox<CmsBasicElement> fldPdfFormulare;
    private JComboBox<ReportTableLayout> fldPdfLayoutTable;
    private JComboBox<CmsReport.ListPagebreak> fldPdfTablePagebreak;
    private JTextField fldPictureWidth;
    private JTextField fldSnippetSize;
    private JComboBox<AttributeSqlPair> fldSort;
    private JTextField fldTemplateFile;
    private JComboBox fldTransparency;
    private JLabel lblSortOption1;
    private JLabel lblSortOption2;
    private JLabel lblSortOption3;
    private JList listTopic;
    private JList<PdfContent> lstPdfContent;
    private JList<AttributeSqlPair> lstSortOptions2;
    private JList<ReportTableLayout> lstTableLayout;
    private JPanel panelEditor;
    private JScrollPane panelEditorScroll;
    private JRadioButton radPlanJpg;
    private JRadioButton radPlanMulbiplePdf;
    private JRadioButton radPlanSinglePdf;
    private JSlider sliderIconSize;

    private void setTemplateFile(File f) {
        try {
            if (f != null) {
                String nameTemplateFile = f.getName().toLowerCase();
                boolean filetypeOk = false;
                // Only .xlsx/.xlsm for EXCEL and .docx for WORD are accepted here; every other
                // export format gets the warning. An accepted file is saved to the report at once,
                // without waiting for apply.
                switch (rep.exportFormat) {
                    case EXCEL:
                        filetypeOk = nameTemplateFile.endsWith(".xlsx") || nameTemplateFile.endsWith(".xlsm");
                        break;
                    case WORD:
                        filetypeOk = nameTemplateFile.endsWith(".docx");
                        break;
                }

                if (filetypeOk) {
                    rep.setTemplateFile(f);
                    fldTemplateFile.setText(nameTemplateFile);
                    rep.save();
                } else {
                    Dialogs.getInstance().showWarningDialog(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.validTemplateFile.text"));
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void populate(ProgressHandler ph) {
        // A missing progress handler is replaced with a default one.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        fldLayoutTitle.setText(rep.getLayoutName());

        //Sort
        setSortLabel(0, lblSortOption1, rep.sort1);
        setSortLabel(1, lblSortOption2, rep.sort2);
        setSortLabel(2, lblSortOption3, rep.sort3);

        DefaultComboBoxModel<AttributeSqlPair> sortModel = (DefaultComboBoxModel)fldSort.getModel();
        // Falls back to index 2 when there is no sort or no entry matches the stored SQL; an empty
        // stored sort selects the last entry.
        int selIdx = 2;
        if (!rep.hasSort()) {
            selIdx = 2;
        } else {
            if (rep.sort == null || "".equals(rep.sort)) {
                selIdx = sortModel.getSize() - 1;
            } else {
                for (int ii = 0; ii < sortModel.getSize(); ii++) {
                    AttributeSqlPair o = sortModel.getElementAt(ii);
                    if (rep.sort.equals(o.getSql())) {
                        selIdx = ii;
                        break;
                    }
                }
            }
        }
        fldSort.setSelectedIndex(selIdx);
        showSortOptions();

        File f = rep.getTemplateFile();
        fldTemplateFile.setText(f == null ? "" : rep.getTemplateFilename());
        ((DefaultListModel)lstPdfContent.getModel()).clear();
        for (PdfContent rtl : rep.templatePdfLayout) {
            ((DefaultListModel)lstPdfContent.getModel()).addElement(rtl);
        }
        chkWithHistories.setSelected(rep.exportWithHistories);
        chkLocationWithoutObservation.setSelected(rep.exportLocationsWithoutObservations);

        if (rep.exportImages != null) {
            // Index mapping must match updateReport: 0 EVENT, 1 ALL, 2 LAST; any other value shows
            // ALL.
            switch (rep.exportImages) {
                case ALL:
                    fldExportPhotos.setSelectedIndex(1);
                    break;
                case EVENT:
                    fldExportPhotos.setSelectedIndex(0);
                    break;
                case LAST:
                    fldExportPhotos.setSelectedIndex(2);
                    break;
                default:
                    fldExportPhotos.setSelectedIndex(1);
                    break;
            }
        }
        chkExportPlan.setSelected(rep.exportPlans);

        if (rep.exportPlanFormat != null) {
            switch (rep.exportPlanFormat) {
                case JPG:
                    radPlanJpg.setSelected(true);
                    break;
                case SINGLEPDF:
                    radPlanSinglePdf.setSelected(true);
                    break;
                case MULTIPLEPDF:
                    radPlanMulbiplePdf.setSelected(true);
                    break;
            }
        }
        chkExportPlanEmpty.setSelected(rep.exportEmptyPlans);
        fldInfoStamp.setSelectedIndex(rep.planStampPosition);
        fldPdfCompression.setSelectedIndex(rep.pdfCompression);
        fldTransparency.setSelectedIndex(rep.planTransparency);
        setPlanOptionsEnabledOrDisabled();
        setSnippetSize(rep.planSnippetSizeMM);
        sliderIconSize.setValue(rep.planIconSize);
        chkSnippetWithLabel.setSelected(rep.planSnippetLabel);
        fldHyperlink.setSelectedIndex(rep.hyperlinkOnFile ? 0 : 1);
        chkExportDocuments.setSelected(rep.includeDocuments);
        chkExportPhoto.setSelected(rep.includeImages != CmsReport.ImageExport.NO);
        chkShowDateInPhoto.setSelected(rep.showDateInImage);

        populateTableLayoutList();
        setFormat(rep.exportFormat);
        revalidate();
    }

    public void populateTableLayoutList() {
        ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).removeAllElements();
        
        DefaultListModel<ReportTableLayout> modelLayout = (DefaultListModel)lstTableLayout.getModel();
        modelLayout.clear();
        // List and combo are filled from the same project layouts in the same order.
        for (ReportTableLayout rtl : project.getReportTableLayouts()) {
            ((DefaultListModel)lstTableLayout.getModel()).addElement(rtl);
            ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).addElement(rtl);
        }
        lstTableLayout.revalidate();
        lstTableLayout.repaint();
    }

    @Override
    public void populateReportLayoutList() {
        // removeAllElements loses the selection, so it is remembered and restored after refilling;
        // if the old item is gone, the combo keeps whatever got selected while refilling.
        ReportTableLayout sel = (ReportTableLayout)fldPdfLayoutTable.getSelectedItem();
        ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).removeAllElements();

        for (int ii = 0; ii < lstTableLayout.getModel().getSize(); ii++) {
            ReportTableLayout rtl = lstTableLayout.getModel().getElementAt(ii);            
            ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).addElement(rtl);
        }

        fldPdfLayoutTable.setSelectedItem(sel);
    }

    private void setSortLabel(int idx, JLabel lbl, String sql) {
        // An empty column is matched like null. If nothing matches, the slot and label keep their
        // previous values.
        if ("".equals(sql)) {
            sql = null;
        }
        DefaultListModel<AttributeSqlPair> m = (DefaultListModel)lstSortOptions2.getModel();
        for (int ii = 0; ii < m.getSize(); ii++) {
            if (m.get(ii).equals(sql)) {
                sortOptions[idx] = m.get(ii);
                lbl.setText(m.get(ii).toString());
                break;
            }
        }
    }

    public boolean verifyBeforeApply() {
        File f = rep.getTemplateFile();
        String fn = f == null ? "" : f.getName().toLowerCase();
        boolean filetypeOk = true;
        // Formats other than EXCEL and WORD always pass. For those two a missing template fails,
        // because the empty name has no matching extension.
        switch (rep.exportFormat) {
            case EXCEL:
                filetypeOk = fn.endsWith(".xls") || fn.endsWith(".xlsx") || fn.endsWith(".xlsm");
                break;
            case WORD:
                filetypeOk = fn.endsWith(".doc") || fn.endsWith(".docx");
                break;
        }

        if (!filetypeOk) {
            Dialogs.getInstance().showErrorDialog(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.validTemplateFile.text"));
            return false;
        }

        return true;
    }

    /**
     * Report layout will be updated in database.
     */
    @Override
    public void apply() {
        updateReport();

        // PDF formats use no template file, so any earlier one is dropped before saving.
        switch (rep.exportFormat) {
            case PDF_STANDARD_OPEN:
            case PDF_EXTENDED:
            case PDF_FREE:
            case PDF_STANDARD:
                rep.setTemplateFile(null);
                fldTemplateFile.setText("");
                break;
        }

        rep.save();

        // mark all current table layout ids as "to delete"
        ArrayList<Long> tableIdsInDatabase = project.getReportTableLayoutIds();
        DefaultListModel<ReportTableLayout> modelTableLayout = (DefaultListModel)lstTableLayout.getModel();
        for (int ii = 0; ii < modelTableLayout.size(); ii++) {
            modelTableLayout.get(ii).save();
            // Long.valueOf makes this ArrayList.remove(Object), removing the id by value; passing
            // a primitive long cast to int would remove by index instead.
            tableIdsInDatabase.remove(Long.valueOf(modelTableLayout.get(ii).getId()));
        }
        // Ids still left here belong to table layouts no longer in the list, so they are deleted
        // from the database.
        for (Long l : tableIdsInDatabase) {
            long id = l.longValue();
            CmsElement.remove(project, id, project.getUser());
        }

        if (wizard != null) {
            wizard.populateReportLayoutList();
        }
    }

    public void updateReport() {
        rep.setLayoutName(fldLayoutTitle.getText());

        AttributeSqlPair sort = (AttributeSqlPair)fldSort.getSelectedItem();
        if (sort == null) {
            rep.sort = null;
        } else if (sort.isNone()) {
            rep.sort = null;
            rep.sort1 = sortOptions[0].getSql();
            rep.sort2 = sortOptions[1].getSql();
            rep.sort3 = sortOptions[2].getSql();
        } else {
            rep.sort = getSort();
            rep.sort1 = null;
            rep.sort2 = null;
            rep.sort3 = null;
        }

        rep.templatePdfLayout.clear();
        DefaultListModel<PdfContent> modelPdfContent = (DefaultListModel)lstPdfContent.getModel();
        for (int ii = 0; ii < modelPdfContent.size(); ii++) {
            PdfContent pdfContent = modelPdfContent.get(ii);
            rep.templatePdfLayout.add(pdfContent);
        }

        rep.exportWithHistories = chkWithHistories.isSelected();
        rep.exportLocationsWithoutObservations = chkLocationWithoutObservation.isSelected();

        // Index order is 0 EVENT, 1 ALL, 2 LAST and must match the mapping in populate.
        switch (fldExportPhotos.getSelectedIndex()) {
            case 0:
                rep.exportImages = CmsReport.ImageIntegration.EVENT;
                break;
            case 1:
                rep.exportImages = CmsReport.ImageIntegration.ALL;
                break;
            case 2:
                rep.exportImages = CmsReport.ImageIntegration.LAST;
                break;
            default:
                rep.exportImages = rep.event == null ? CmsReport.ImageIntegration.ALL : CmsReport.ImageIntegration.EVENT;
                break;
        }
        // A summary report always exports all images, whatever the combo says; this must run after
        // the switch so it overrides the chosen value.
        if (rep.summaryReport) {
            rep.exportImages = CmsReport.ImageIntegration.ALL;
        }

        rep.exportPlans = chkExportPlan.isSelected();
        if (radPlanMulbiplePdf.isSelected()) {
            rep.exportPlanFormat = CmsReport.PlanFormat.MULTIPLEPDF;
        } else if (radPlanJpg.isSelected()) {
            rep.exportPlanFormat = CmsReport.PlanFormat.JPG;
        } else {
            rep.exportPlanFormat = CmsReport.PlanFormat.SINGLEPDF;
        }
        rep.exportEmptyPlans = chkExportPlanEmpty.isSelected();
        rep.planStampPosition = fldInfoStamp.getSelectedIndex();
        rep.pdfCompression = fldPdfCompression.getSelectedIndex();
        rep.planTransparency = fldTransparency.getSelectedIndex();

        // Summary reports never export plans; this runs after the checkbox is read so it wins.
        if (rep.summaryReport) {
            rep.exportPlans = false;
        }
        // 40 mm and 10 are the fallback values given to Util.parseInt for the snippet size and
        // icon size.
        rep.planSnippetSizeMM = Util.parseInt(fldSnippetSize.getText(), 40);
        rep.planIconSize = Util.parseInt(fldIconSize.getText(), 10);
        rep.planSnippetLabel = chkSnippetWithLabel.isSelected();
        // Combo index 0 means the hyperlink points to the file; populate uses the same mapping.
        rep.hyperlinkOnFile = fldHyperlink.getSelectedIndex() == 0;
        rep.includeDocuments = chkExportDocuments.isSelected();
        // Only NUMBER or NO is ever written here; populate ticks the box for any value other than
        // NO.
        if (chkExportPhoto.isSelected()) {
            rep.includeImages = CmsReport.ImageExport.NUMBER;
        } else {
            rep.includeImages = CmsReport.ImageExport.NO;
        }

        rep.showDateInImage = chkShowDateInPhoto.isSelected();
    }

    private void showWizardPage() {
        ConfigurationTopic topic = (ConfigurationTopic)listTopic.getSelectedValue();
        // With nothing selected, the first topic is selected and this call does nothing more.
        if (topic == null) {
            listTopic.setSelectedIndex(0);
            return;
        }

        if (!topic.isSelectable()) {
            // A topic that cannot be shown passes selection on to the next one, wrapping back to
            // the first.
            int idx = listTopic.getSelectedIndex() + 1;
            if (idx > listTopic.getMaxSelectionIndex()) {
                idx = 0;
            }
            listTopic.setSelectedIndex(idx);
            return;
        }

        // Lazy panels are populated only the first time they are shown.
        if (topic.isLazyLoading()) {
            topic.getPanel().populate();
            topic.setLazyLoading(false);
        }

        if (topic.hasPanel()) {
            panelEditorScroll.setViewportView(topic.getPanel());
        } else {
            panelEditorScroll.setViewportView(panelEditor);
            CardLayout cd = (CardLayout)panelEditor.getLayout();
            cd.show(panelEditor, topic.getPanelName());
        }
    }

    private void updateCurrentPdfContent() {
        if (currentPdfContent != null) {
            // Both heading types are tested before PdfContentParagraph and are cast to it, taking
            // their text from fldHeading; testing PdfContentParagraph first would send headings to
            // the paragraph editor text.
            if (currentPdfContent instanceof PdfContentHeading1) {
                ((PdfContentParagraph)currentPdfContent).setText(fldHeading.getText());
            } else if (currentPdfContent instanceof PdfContentHeading2) {
                ((PdfContentParagraph)currentPdfContent).setText(fldHeading.getText());
            } else if (currentPdfContent instanceof PdfContentPicture) {
                ((PdfContentPicture)currentPdfContent).setWidth(fldPictureWidth.getText());
            } else if (currentPdfContent instanceof PdfContentParagraph) {
                ((PdfContentParagraph)currentPdfContent).setText(fldParagraph.getText());
            } else if (currentPdfContent instanceof PdfContentTitlepage) {
                ((PdfContentTitlepage)currentPdfContent).withProjectDetails = chkProjectInfo.isSelected();
                ((PdfContentTitlepage)currentPdfContent).withEventDetails = chkEventInfo.isSelected();
                ((PdfContentTitlepage)currentPdfContent).withImage = chkProjectImage.isSelected();
                ((PdfContentTitlepage)currentPdfContent).withReportHeader = chkReportHead.isSelected();
            } else if (currentPdfContent instanceof PdfContentTable) {
                // With no table layout selected, an empty layout name is stored.
                ReportTableLayout selected = (ReportTableLayout)fldPdfLayoutTable.getSelectedItem();
                ((PdfContentTable)currentPdfContent).setLayoutName(selected != null ? selected.getName() : "");
                ((PdfContentTable)currentPdfContent).setPagebreak((CmsReport.ListPagebreak)fldPdfTablePagebreak.getSelectedItem());
            } else if (currentPdfContent instanceof PdfContentForm) {
                // With no form selected, -1 is stored as the form id.
                CmsBasicElement be = (CmsBasicElement)fldPdfFormulare.getSelectedItem();
                ((PdfContentForm)currentPdfContent).setForm(be == null ? -1L : be.getId());
            }
        }
    }

    private void addReportTableLayout(ReportTableLayout rtl) {
        ((DefaultListModel)lstTableLayout.getModel()).addElement(rtl);
        updateSettings();
    }

    private void editSelected() {
        ReportTableLayout rtl = (ReportTableLayout)lstTableLayout.getSelectedValue();
        if (rtl == null) {
            return;
        }

        ArrayList<String> layoutNames = project.getReportTableNames();
        // The edited layout's own name is taken off the forbidden list, so keeping its current
        // name is allowed.
        layoutNames.remove(rtl.getName());
        LayoutTableEditor2 panelTable = new LayoutTableEditor2(rtl);
        panelTable.setForbiddenNames(layoutNames);
        panelTable.showDialog();
        if (panelTable.doSave()) {
            rtl.save();
            lstTableLayout.repaint();
            updateSettings();
        }
    }

    private void saveLayout(List<ReportTableLayout> items) {
        // With no layouts in the list, only a warning is shown and no file is written.
        if (lstTableLayout.getModel().getSize() == 0) {
            Dialogs.getInstance().showWarningDialog("warning.export-no-layouts");
            return;
        }

        File f = new ThemisFileDialog(project.getResourceText("dialog.save-report-layout"),
                ThemisFileDialog.DIALOGTYPE.SAVE,
                app.getPathTemplateLocationObservation(),
                null,
                THEMIS.getLayoutFilter(),
                "layout",
                false)
                .getSelectedFile();

        if (f != null && !f.isDirectory()) {
            // The extension is forced to ".layout", and an existing file of that name is deleted
            // before writing.
            f = new File(f.getParentFile(), Util.getFileNameWithoutExtension(f) + ".layout");
            f.delete();

            Document doc = new Document();
            Util.toXml(rep.getReportAsXml());

            items.get(0).getXmlAsString();
            ArrayList<Long> filterIds = new ArrayList<>();
            Element root = new Element("layout");
            Element tables = new Element("tables");
            root.addContent(tables);
            // Each table's XML is detached before being added to the new root; filter ids are
            // collected without duplicates.
            for (ReportTableLayout rtl : items) {
                tables.addContent(rtl.getXml().detach());
                long idFilter = rtl.getFilterId();
                if (!filterIds.contains(idFilter)) {
                    filterIds.add(idFilter);
                }
            }

            Element filterElement = new Element("filters");

            for (long idFilter : filterIds) {
                CmsElement filter = project.loadElement(idFilter, project.getUser());
                // Filters that cannot be loaded are left out of the file.
                if (filter != null) {
                    filterElement.addContent(filter.toJDOMElement());
                }
            }

            // The filters element is written only when at least one table references a filter.
            if (!filterIds.isEmpty()) {
                root.addContent(filterElement);
            }

            doc.addContent(root);
            OutputStreamWriter w = null;
            try {
                // The writer encodes UTF-8, matching the encoding declared by the outputter.
                w = new OutputStreamWriter(new FileOutputStream(f),
                        StandardCharsets.UTF_8);

                XMLOutputter output = new XMLOutputter(Format.getPrettyFormat().
                        setEncoding("UTF-8").
                        setTextMode(Format.TextMode.PRESERVE));

                output.output(doc, w);
                w.close();
                THEMIS.notify(1, project.getResourceText("notify.export-layout-saved-title"), project.getResourceText("notify.export-layout-saved-text"));
            } catch (IOException ex) {
                Dialogs.getInstance().showErrorDialog(project.getResourceText("error.image-file-write") + ": " + ex.getMessage());
                Exceptions.printStackTrace(ex);
                try {
                    if (w != null) {
                        w.close();
                    }
                } catch (IOException ex1) {
                    Exceptions.printStackTrace(ex1);
                }
            }

            // The result dialog appears only if a file exists at the target path.
            if (f.isFile()) {
                THEMIS.showFileResultDialog(f, false);
            }
        }
    }

    /**
     * Saves every layout in the list, not only the one that changed.
     */
    private void updateSettings() {
        DefaultListModel<ReportTableLayout> model = (DefaultListModel<ReportTableLayout>)lstTableLayout.getModel();
        for (int ii = 0; ii < model.size(); ii++) {
            model.elementAt(ii).save();
        }
    }

    /**
     * Returns the first layout with that name, or null for a null name or no match.
     */
    private ReportTableLayout getTableLayoutByName(String n) {
        for (int ii = 0; ii < lstTableLayout.getModel().getSize(); ii++) {
            ReportTableLayout rtl = (ReportTableLayout)lstTableLayout.getModel().getElementAt(ii);
            if (n != null && n.equals(rtl.getName())) {
                return rtl;
            }
        }
        return null;
    }
}
