/*
 * Edits one CmsReport layout in a form with three topic pages and writes it back to the database.
 * The constructor fills the fixed choices: topic cards, PDF content prototypes, sort presets,
 * drop-down texts and the form list. populate() then copies the report's stored values into the
 * controls, and apply() copies them back through updateReport(), saves the report and deletes
 * table layouts that were taken out of the list. Table layouts are saved one by one as they are
 * added, edited, copied or deleted, and the optional wizard host is told to refresh its own layout
 * list afterwards. PDF contents share a single detail area whose editor panel is swapped on each
 * selection, while currentPdfContent and ignorePdfContentUpdate keep the fields and the selected
 * content in step.
 */
package at.grid.themis.application.report;

import at.grid.cms.search.CmsBasicSearch;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.config.ReportLayoutWizardIntervace;
import at.grid.themis.application.ui.ConfigurationTopic;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.application.ui.ThemisPanel;
import at.grid.themis.application.ui.WizardTopiCellRenderer;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.report.AttributeSqlPair;
import at.grid.themis.ontology.report.PdfContent;
import at.grid.themis.ontology.report.PdfContentAnnualOverview;
import at.grid.themis.ontology.report.PdfContentContactList;
import at.grid.themis.ontology.report.PdfContentDocumentList;
import at.grid.themis.ontology.report.PdfContentEventList;
import at.grid.themis.ontology.report.PdfContentForm;
import at.grid.themis.ontology.report.PdfContentHeaderEvent;
import at.grid.themis.ontology.report.PdfContentHeaderProject;
import at.grid.themis.ontology.report.PdfContentHeaderProjectImage;
import at.grid.themis.ontology.report.PdfContentHeaderReport;
import at.grid.themis.ontology.report.PdfContentHeaderReportEvent;
import at.grid.themis.ontology.report.PdfContentHeading1;
import at.grid.themis.ontology.report.PdfContentHeading2;
import at.grid.themis.ontology.report.PdfContentPagebreak;
import at.grid.themis.ontology.report.PdfContentParagraph;
import at.grid.themis.ontology.report.PdfContentPicture;
import at.grid.themis.ontology.report.PdfContentSignature;
import at.grid.themis.ontology.report.PdfContentStandardTable;
import at.grid.themis.ontology.report.PdfContentTable;
import at.grid.themis.ontology.report.PdfContentTitle;
import at.grid.themis.ontology.report.PdfContentTitlepage;
import at.grid.themis.ontology.report.ReportTableLayout;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.ArrayList;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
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
import org.openide.util.NbBundle;
import at.grid.cms.element.CmsElement;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.report.layout.LayoutTableEditor2;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;
import java.awt.CardLayout;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.openide.util.Exceptions;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import at.grid.themis.application.util.ThemisTaskWithDialog;
import at.grid.themis.fx.ThemisFxSwingDialog;
import at.grid.themis.fx.texteditor.ThemisTextEditor2;
import at.grid.themis.ontology.ThemisApplication;
import java.awt.Desktop;
import javax.swing.filechooser.FileFilter;

/**
* Editor panel for report layouts: report format selection, sort options,
* pdf contents and plan export options.
*/
@SuppressWarnings("unchecked")
public class ReportLayoutEditorPanel extends ThemisPanel implements ReportLayoutWizardIntervace {
	/**
	 * Three manual sort slots, read in order 0 to 2 by getSort() and written to rep.sort1..sort3
	 * by updateReport(). The constructor fills every slot with NONE_SORT. After that, setSort(),
	 * setSortLabel() and the clear buttons only store non-null pairs, so showSortOptions() and
	 * getSort() call toString(), getSql() and isNone() on the slots without null checks. setSort()
	 * compares slots by identity and keeps a given pair object in one slot at a time.
	 */
	private final AttributeSqlPair[] sortOptions = new AttributeSqlPair[3];
	/**
	 * Shared placeholder for an empty sort slot. Its label "-" is what showSortOptions() prints
	 * for an empty slot, and its null sql is what updateReport() stores in rep.sort1..sort3 for
	 * that slot. Because setSort() compares slots with ==, every empty slot holds this same
	 * instance.
	 */
	private AttributeSqlPair NONE_SORT = new AttributeSqlPair("-", null);
	/**
	 * Report being edited; it is not null after the constructor, which substitutes a new CmsReport
	 * for a null argument. A few handlers change it at once (setFormat, fldSortItemStateChanged,
	 * setTemplateFile, btnPageFormatActionPerformed), while most settings reach it only through
	 * updateReport() during apply().
	 */
	private CmsReport rep = null;
	/**
	 * Content whose settings the detail area currently shows, or null when nothing is selected in
	 * lstPdfContent. It is the same object held in the list model, so updateCurrentPdfContent()
	 * writes the field values straight into the list entry that updateReport() later copies into
	 * rep.templatePdfLayout.
	 */
	private PdfContent currentPdfContent;
	/**
	 * True only while lstPdfContentValueChanged() loads a newly selected content into the detail
	 * fields. The heading and title-page listeners return at once while it is set, so loading
	 * values into the fields does not count as a user edit.
	 */
	private boolean ignorePdfContentUpdate;
	/**
	 * Optional host that is told to refresh its report layout list after apply() and after table
	 * layouts are added or deleted; every use checks it for null first.
	 */
	ReportLayoutWizardIntervace wizard=null;
	private JButton bntSetSort1;
	private JButton btnAddTableLayout;
	private JButton btnAddTableLayout1;
	private JButton btnClose;
	private JButton btnCopyTableLayout;
	private JButton btnDeleteTableLayout;
	private JButton btnDeleteTableLayout1;
	private JButton btnEditTableLayout;
	private JButton btnEditTemplateFile;
	private JButton btnExport2;
	private JButton btnFormatExcel;
	private JButton btnFormatPDF;
	private JButton btnFormatWord;
	private JButton btnLoad;
	private JButton btnNext;
	private JButton btnPageFormat;
	private JButton btnPdfContentMoveDown;
	private JButton btnPdfContentMoveUp;
	private JButton btnPrevious;
	private JButton btnSave;
	private JButton btnSelectTemplate;
	private JButton btnSetSort2;
	private JButton btnSetSort3;
	private JButton btnShowEditor;
	private ButtonGroup buttonGroup1;
	private ButtonGroup buttonGroup2;
	private JPanel cardContent;
	private JPanel cardFormat;
	private JPanel cardPlan;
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
	private JComboBox<String> fldExportPdfLayout;
	private JComboBox<String> fldExportPhotos;
	private JTextField fldHeading;
	private JComboBox fldHyperlink;
	private JTextField fldIconSize;
	private JComboBox fldInfoStamp;
	private JTextField fldLayoutTitle;
	private JEditorPane fldParagraph;
	private JComboBox fldPdfCompression;
	/**
	 * Combo of content prototypes, one per content type; its items are never put into
	 * lstPdfContent themselves, only fresh instances made from them.
	 */
	private JComboBox<PdfContent> fldPdfContents;
	private JComboBox<CmsBasicElement> fldPdfFormulare;
	/**
	 * Layout choice for a table content; it mirrors lstTableLayout and is rebuilt from it by
	 * populateReportLayoutList().
	 */
	private JComboBox<ReportTableLayout> fldPdfLayoutTable;
	private JComboBox<CmsReport.ListPagebreak> fldPdfTablePagebreak;
	private JTextField fldPictureWidth;
	private JTextField fldSnippetSize;
	/**
	 * Sort presets from loadSortOptions(); the selected preset decides whether rep.sort or the
	 * three manual slots are stored.
	 */
	private JComboBox<AttributeSqlPair> fldSort;
	/**
	 * Read-only display of the template file name in lower case; rep holds the file itself.
	 */
	private JTextField fldTemplateFile;
	private JComboBox fldTransparency;
	private JButton jButton10;
	private JButton jButton11;
	private JButton jButton9;
	private JLabel jLabel11;
	private JLabel jLabel13;
	private JLabel jLabel14;
	private JLabel jLabel16;
	private JLabel jLabel17;
	private JLabel jLabel18;
	private JLabel jLabel19;
	private JLabel jLabel20;
	private JLabel jLabel21;
	private JLabel jLabel22;
	private JLabel jLabel23;
	private JLabel jLabel24;
	private JLabel jLabel25;
	private JLabel jLabel26;
	private JLabel jLabel27;
	private JLabel jLabel30;
	private JLabel jLabel31;
	private JLabel jLabel32;
	private JLabel jLabel35;
	private JLabel jLabel36;
	private JLabel jLabel37;
	private JLabel jLabel38;
	private JLabel jLabel4;
	private JLabel jLabel41;
	private JLabel jLabel42;
	private JLabel jLabel45;
	private JLabel jLabel46;
	private JLabel jLabel48;
	private JLabel jLabel49;
	private JLabel jLabel50;
	private JLabel jLabel51;
	private JLabel jLabel52;
	private JLabel jLabel53;
	private JLabel jLabel55;
	private JLabel jLabel56;
	private JLabel jLabel57;
	private JLabel jLabel58;
	private JLabel jLabel59;
	private JLabel jLabel60;
	private JLabel jLabel62;
	private JLabel jLabel63;
	private JLabel jLabel64;
	private JLabel jLabel65;
	private JLabel jLabel68;
	private JLabel jLabel7;
	private JLabel jLabel87;
	private JLabel jLabel88;
	private JLabel jLabel89;
	private JLabel jLabel90;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel6;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane10;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane7;
	private JLabel lblContentRemain;
	private JLabel lblFormatRemain;
	private JLabel lblHyperlink;
	private JLabel lblPanelHeadingTitle;
	private JLabel lblPanelHeadingTitle1;
	private JLabel lblPanelHeadingTitle2;
	private JLabel lblPanelHeadingTitle3;
	private JLabel lblPanelHeadingTitle4;
	private JLabel lblPanelTablePagebreak;
	private JLabel lblPictureWidth;
	private JLabel lblPlanRemain;
	private JLabel lblSortOption1;
	private JLabel lblSortOption2;
	private JLabel lblSortOption3;
	/**
	 * Topic list driving the editor pages; its entries are ConfigurationTopic objects added in the
	 * constructor.
	 */
	private JList listTopic;
	/**
	 * The report's PDF contents in the order updateReport() stores them into
	 * rep.templatePdfLayout; the move buttons change this order.
	 */
	private JList<PdfContent> lstPdfContent;
	/**
	 * Pick list of sortable attributes; the three set buttons copy its selected entry into a sort
	 * slot.
	 */
	private JList<AttributeSqlPair> lstSortOptions2;
	/**
	 * Working list of the project's table layouts. apply() deletes every layout in the database
	 * whose id is not in this list.
	 */
	private JList<ReportTableLayout> lstTableLayout;
	private JPanel panelButtons;
	private JPanel panelButtons1;
	private JPanel panelContentDefinition1;
	private JPanel panelControlButtons;
	private JPanel panelEditPdfContent;
	private JPanel panelEditor;
	private JScrollPane panelEditorScroll;
	private JPanel panelFormatPdfContent;
	private JPanel panelFormatPdfType;
	private JPanel panelFormatTemplateFile;
	private JPanel panelPdfContent;
	private JPanel panelPdfForm;
	private JPanel panelPdfHeading;
	private JPanel panelPdfPageFormat;
	private JPanel panelPdfParagraph;
	private JPanel panelPdfPicture;
	private JPanel panelPdfTable;
	private JPanel panelPdfTitlepage;
	private JPanel panelReportTables;
	private JPanel panelSort;
	private JPanel panelTitel;
	private JRadioButton radPlanJpg;
	private JRadioButton radPlanMulbiplePdf;
	private JRadioButton radPlanSinglePdf;
	private JScrollPane scrollPane;
	/**
	 * Icon size slider, range 5 to 95; fldIconSize only mirrors its value.
	 */
	private JSlider sliderIconSize;
	/**
	 * Snippet size slider, range 10 to 250; setSnippetSize() clamps values into this range.
	 */
	private JSlider sliderSnippetSize;

	/**
	 * Creates new form ReportLayoutEditorPanel
	 *
	 * @param r report to edit, or null for a new report
	 * @param wizard the wizard hosting this panel
	 */
	public ReportLayoutEditorPanel(CmsReport r, ReportLayoutWizardIntervace wizard) {
		// initComponents() must run first because every later statement works on the components it
		// creates.
		initComponents();
		// A null argument means a new layout; the fresh CmsReport keeps its own defaults until
		// populate() copies them into the controls.
		rep = (r == null) ? new CmsReport() : r;
		this.wizard=wizard;
		// While this flag is set, fldSortItemStateChanged() ignores item events, so adding the
		// presets in loadSortOptions() cannot overwrite rep.sort. The flag is cleared again at the
		// end of the constructor.
		setUIupdating(true);

		// load topics
		DefaultListModel<ConfigurationTopic> topicModel = (DefaultListModel<ConfigurationTopic>) listTopic.getModel();
		// Topics are created only for administrators. For other users the list stays empty,
		// setSelectedIndex(0) below does nothing because JList ignores an index at or beyond the
		// model size, and showWizardPage() finds no topic. The second argument of each topic is
		// the same string as a card name registered on panelEditor in initComponents().
		if (app.isUserAdministrator()) {
			topicModel.addElement(
					new ConfigurationTopic("PageFormat", "cardFormat", "  " + project.getResourceText("dialog.report.wizard.other")));
			topicModel.addElement(
					new ConfigurationTopic("PageContent", "cardContent", "  " + project.getResourceText("dialog.report.wizard.content")));
			topicModel.addElement(new ConfigurationTopic("PagePlan", "cardPlan", "  " + project.getResourceText("dialog.report.wizard.plan")));
		}
		listTopic.setSelectedIndex(0);

		// One prototype of each of the twenty content types fills the add-content combo, in the
		// order shown to the user. btnAddTableLayout1ActionPerformed() adds getNewInstance()
		// copies, not these prototypes, so each list entry has its own settings.
		for (PdfContent c : new PdfContent[]{new PdfContentTitlepage(), new PdfContentTitle(), new PdfContentPicture(),
			        new PdfContentHeaderReport(), new PdfContentHeaderReportEvent(), new PdfContentHeaderEvent(), new PdfContentHeaderProject(),
			        new PdfContentHeaderProjectImage(), new PdfContentHeading1(), new PdfContentHeading2(), new PdfContentParagraph(), new PdfContentTable(),
			        new PdfContentStandardTable(), new PdfContentAnnualOverview(), new PdfContentEventList(), new PdfContentContactList(), new PdfContentDocumentList(),
			        new PdfContentForm(), new PdfContentPagebreak(), new PdfContentSignature()
		}) {
			fldPdfContents.addItem(c);
		}
		((DefaultComboBoxModel) fldPdfTablePagebreak.getModel()).addElement(CmsReport.ListPagebreak.ZERO);
		((DefaultComboBoxModel) fldPdfTablePagebreak.getModel()).addElement(CmsReport.ListPagebreak.ONE);
		((DefaultComboBoxModel) fldPdfTablePagebreak.getModel()).addElement(CmsReport.ListPagebreak.TWO);
		((DefaultComboBoxModel) fldPdfTablePagebreak.getModel()).addElement(CmsReport.ListPagebreak.THREE);

		// checkboxes
		THEMIS.setCheckboxIcon(chkWithHistories, chkSnippetWithLabel, chkExportPlan, chkExportPlanEmpty, chkLocationWithoutObservation, chkExportDocuments, chkExportPhoto,
				chkShowDateInPhoto);

		// load options for drop down boxes
		loadDropDownList((DefaultComboBoxModel) fldTransparency.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownTransparency.text"));
		// The position of each text in these comma-separated resource strings is what gets stored.
		// updateReport() saves fldInfoStamp, fldPdfCompression and fldTransparency as selected
		// indices and populate() restores them with setSelectedIndex(), so reordering a resource
		// text changes what stored reports mean.
		loadDropDownList((DefaultComboBoxModel) fldInfoStamp.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownInfoStamp.text"));
		loadDropDownList((DefaultComboBoxModel) fldPdfCompression.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownPdfQuality.text"));
		// fldExportPhotos positions map to CmsReport.ImageIntegration values in populate() and
		// updateReport(): 0 is EVENT, 1 is ALL and 2 is LAST.
		loadDropDownList((DefaultComboBoxModel) fldExportPhotos.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownPhotos.text"));
		// fldHyperlink index 0 stands for rep.hyperlinkOnFile true and any other index for false.
		// The combo and its label are hidden further down but still carry the value through
		// populate() and updateReport().
		loadDropDownList((DefaultComboBoxModel) fldHyperlink.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownDocument.text"));

		// The presets and the pick list are built once here; the three slots get NONE_SORT only
		// afterwards, and populate() later replaces them with entries matching rep.sort1..sort3.
		loadSortOptions();
		sortOptions[0] = NONE_SORT;
		sortOptions[1] = NONE_SORT;
		sortOptions[2] = NONE_SORT;

		// The form list is loaded once per panel; forms created while the panel is open do not
		// appear in fldPdfFormulare.
		loadFormulare();

		listTopic.setCellRenderer(new WizardTopiCellRenderer());

		// The layout export button is visible only under an internal license, so
		// btnSaveActionPerformed() can only be reached there.
		btnSave.setVisible(app.getLicense().isInternalLicense());
		// The hyperlink choice and the paragraph editor button are hidden here, although their
		// values and handlers remain wired.
		fldHyperlink.setVisible(false);
		lblHyperlink.setVisible(false);
		btnShowEditor.setVisible(false);
		// Dropping a file with one of these extensions onto the template field goes through
		// setTemplateFile(), which then applies its own narrower per-format check. A dropped .doc
		// file under WORD, for example, passes the drop filter but still ends in the warning
		// dialog, because setTemplateFile() accepts only .docx there.
		new DropTarget(fldTemplateFile, new ThemisDropTargetListener(false, false, "xlsx", "xls", "xlsm", "doc", "docx") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                setTemplateFile(f);
            }
        });
		// Dropped .layout files are imported through ReportTableLayout.loadLayout(), and the list
		// is then rebuilt from the project, so it shows whatever loadLayout() stored and loses its
		// previous selection.
		new DropTarget(lstTableLayout, new ThemisDropTargetListener(false, false, "layout") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                ReportTableLayout.loadLayout(f);
                populateTableLayoutList();
            }
        });
		// From here on, user selections in fldSort write into rep through
		// fldSortItemStateChanged().
		setUIupdating(false);
	}

	/**
	 * Marks the chosen export-format button with the highlight colours and bold font, or restores
	 * the neutral look; setFormat() first resets all three buttons and then highlights one.
	 */
	private void setContentTypeFormat(JButton button, boolean selected) {
		if (selected) {
			button.setBackground(THEMIS.lightblue);
			button.setForeground(THEMIS.red);
			button.setFont(THEMIS.fontLabelBold);
		} else {
			button.setBackground(THEMIS.lightgray);
			button.setForeground(THEMIS.black);
			button.setFont(THEMIS.fontButton);
		}
	}

	/**
	 * A null format, as for a report without a stored format, is treated as PDF_STANDARD and
	 * written to rep.exportFormat, so verifyBeforeApply() and apply() see a non-null format after
	 * this call.
	 */
	private void setFormat(CmsReport.ReportFormat f) {
		if (f == null) {
            f = CmsReport.ReportFormat.PDF_STANDARD;
        }
		rep.exportFormat = f;
		setContentTypeFormat(btnFormatExcel, false);
		setContentTypeFormat(btnFormatPDF, false);
		setContentTypeFormat(btnFormatWord, false);
		// Keeps the PDF-variant combo in step with the format. Changing the selection fires
		// fldExportPdfLayoutItemStateChanged(), which calls setPdfFormat() and so setFormat()
		// again with the same format. In that nested call setSelectedIndex() picks the index
		// already selected, JComboBox fires no new event, and the recursion ends after one extra
		// pass that sets the same state. EXCEL and WORD leave the combo as it was.
		switch (f) {
			case PDF_STANDARD_OPEN:
				fldExportPdfLayout.setSelectedIndex(1);
				break;
			case PDF_EXTENDED:
				fldExportPdfLayout.setSelectedIndex(2);
				break;
			case PDF_FREE:
				fldExportPdfLayout.setSelectedIndex(3);
				break;
			case PDF_STANDARD:
				fldExportPdfLayout.setSelectedIndex(0);
				break;
			default:
				break;
		}
		// Panel visibility per format: each PDF variant shows the page-format button and the PDF
		// type combo and hides the template file row. EXCEL shows only the template file row,
		// while WORD shows the template file row and the table layouts. A format not listed here
		// keeps the panels as they were, with all three buttons reset.
		switch (f) {
			case PDF_STANDARD_OPEN:
			case PDF_EXTENDED:
			case PDF_FREE:
			case PDF_STANDARD:
				setContentTypeFormat(btnFormatPDF, true);
				panelFormatTemplateFile.setVisible(false);
				panelPdfPageFormat.setVisible(true);
				panelFormatPdfContent.setVisible(false);
				panelFormatPdfType.setVisible(true);
				panelReportTables.setVisible(false);
				lblFormatRemain.setVisible(true);
				// The filler label lblFormatRemain takes spare height. Only PDF_FREE hides it,
				// because panelFormatPdfContent and panelReportTables then fill that space with
				// their own vertical weight.
				switch (f) {
					case PDF_FREE:
						panelFormatPdfContent.setVisible(true);
						panelReportTables.setVisible(true);
						lblFormatRemain.setVisible(false);
						break;
					default:
						lblFormatRemain.setVisible(true);
				}
				break;
			case EXCEL:
				setContentTypeFormat(btnFormatExcel, true);
				panelFormatTemplateFile.setVisible(true);
				panelPdfPageFormat.setVisible(false);
				panelFormatPdfContent.setVisible(false);
				panelFormatPdfType.setVisible(false);
				panelReportTables.setVisible(false);
				lblFormatRemain.setVisible(true);
				break;
			case WORD:
				setContentTypeFormat(btnFormatWord, true);
				panelFormatTemplateFile.setVisible(true);
				panelPdfPageFormat.setVisible(false);
				panelFormatPdfContent.setVisible(false);
				panelFormatPdfType.setVisible(false);
				panelReportTables.setVisible(true);
				lblFormatRemain.setVisible(true);
				break;
		}
	}

	/**
	 * Maps the PDF-variant combo position to a report format: 0 is PDF_STANDARD, 1
	 * PDF_STANDARD_OPEN, 2 PDF_EXTENDED and 3 PDF_FREE. These positions match the four labels set
	 * on fldExportPdfLayout in initComponents(). The value is read from the combo's current
	 * selection, and a selection of -1 reaches the default branch and gives PDF_STANDARD.
	 */
	private void setPdfFormat(int idx) {
		switch (fldExportPdfLayout.getSelectedIndex()) {
			case 1:
				setFormat(CmsReport.ReportFormat.PDF_STANDARD_OPEN);
				break;
			case 2:
				setFormat(CmsReport.ReportFormat.PDF_EXTENDED);
				break;
			case 3:
				setFormat(CmsReport.ReportFormat.PDF_FREE);
				break;
			case 0:
			default:
				setFormat(CmsReport.ReportFormat.PDF_STANDARD);
		}
	}

	/**
	 * Loads all pdf forms into the drop down list box
	 */
	private void loadFormulare() {
		// Searches elements of type "form" for the current project user, ordered by el.title, so
		// the combo lists the forms in that order.
		CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "form");
		s.setSort("el.title");
		ArrayList<CmsBasicElement> recs = s.search().getResultAsBasicElements();

		// Clearing first means a repeated call replaces the entries instead of appending
		// duplicates.
		DefaultComboBoxModel<CmsBasicElement> model = (DefaultComboBoxModel) fldPdfFormulare.getModel();
		model.removeAllElements();
		for (CmsBasicElement be : recs) {
			model.addElement(be);
		}
	}

	private void loadSortOptions() {
		// Fills two things: the manual pick list lstSortOptions2 with one entry per sortable
		// attribute, and the fldSort presets. The returned pairs are changed in place with
		// setLabel() and setSql() before they are added to the list.
		ArrayList<AttributeSqlPair> pairs = AttributeSqlPair.getPairsWithSqlSort(app);
		for (AttributeSqlPair p : pairs) {
			// Codes repeatcount and repeatsort, in any letter case, never reach the pick list.
			if (p.getCode().equalsIgnoreCase("repeatcount") || p.getCode().equalsIgnoreCase("repeatsort")) {
                continue;
            }
			// A pair without sql skips the switch but is still added to the list below.
			if (p.getSql() != null) {
                switch (p.getSql()) {
                    case "locnumber":
                        // With the prefix attribute in use, the locnumber pair gets a new label,
                        // and an extra "G.Nr" entry sorting on number is added just before it, so
                        // the two appear next to each other.
                        if (app.getSettings().getLocationAttribute("prefixsuffix").isUsed()) {
                            p.setLabel("G.Nr+Präfix");
                            ((DefaultListModel) lstSortOptions2.getModel()).addElement(new AttributeSqlPair("G.Nr", "number"));
                        }	break;
                    // Both plan attributes sort on plan.sort instead of their own column, the same
                    // column the fldSort presets use.
                    case "plantitle":
                    case "plan":
                        p.setSql("plan.sort");
                        break;
                }
            }
			((DefaultListModel) lstSortOptions2.getModel()).addElement(p);
		}
		((DefaultListModel) lstSortOptions2.getModel()).addElement(new AttributeSqlPair("B.Nr", "observation.number"));

		// numberSort is the location-number part shared by every preset. With prefix and suffix
		// both in use it is "ele.prenumber,ele.number,ele.postnumber", and with neither it is just
		// "ele.number". Each preset ends with this and observationSort, so the third preset
		// becomes "ele.number,observation.number,observation.idelement" when neither attribute is
		// used.
		boolean useLocationPrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useLocationSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
		String numberSort = (useLocationPrefix ? "ele.prenumber," : "") + "ele.number" + (useLocationSuffix ? ",ele.postnumber" : "");
		String observationSort = ",observation.number,observation.idelement";

		// Preset order matters. populate() falls back to index 2, the third preset added here, for
		// a report without sort, and matches rep.sort against these sql strings to reselect a
		// preset. Changing a string makes stored reports carrying the old string fall back to
		// index 2 as well.
		fldSort.addItem(new AttributeSqlPair("Gebäude,Plan,Nummer", "building.title,plan.sort," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Gebäude,Plan,Gegenstand", "building.title,plan.sort,ele.titel," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Nummer (Gegenstand und Beobachtung)", numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Termin,Nummer", "observation.duedate," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Gruppe,Gegenstand", "locationgroup,ele.titel," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Gegenstand", "ele.titel," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Kontakt,Nummer", "contact.name," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Status,Nummer", "observation.done," + numberSort + observationSort));

		// The manual-sort entry with null sql is added only when the license level is exactly
		// FULL. populate() selects the last index for a report whose sort lives in sort1..sort3,
		// which is this entry only when it was added.
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
			fldSort.addItem(new AttributeSqlPair("<Spezielle Sortierung>", null));
		}
	}

	/**
	 * Displays the sort options
	 */
	private void showSortOptions() {
		// Prints each slot's toString() into its label. The labels are not bound to the array, so
		// every change to sortOptions has to be followed by a call here.
		lblSortOption1.setText(sortOptions[0].toString());
		lblSortOption2.setText(sortOptions[1].toString());
		lblSortOption3.setText(sortOptions[2].toString());
	}

	/**
	 * Defines a sort option
	 * @param order order (0,1,2)
	 * @param option attribute object
	 */
	private void setSort(int order, AttributeSqlPair option) {
		// Puts option into the slot given by order and clears any other slot holding the same
		// object, so one attribute sorts at one level only. Example: slots [Plan, Nr, -] and
		// setSort(2, Plan) give [-, Nr, Plan]. A null option, as when a set button is pressed with
		// nothing selected in the list, clears the slot to NONE_SORT.
		for (int ii = 0; ii < 3; ii++) {
			if (ii == order) {
				if (option == null) {
                    option = NONE_SORT;
                }
				sortOptions[ii] = option;
			} else {
				if (sortOptions[ii] == option) {
                    sortOptions[ii] = NONE_SORT;
                }
			}
		}
	}

	/**
	 * Enables or disables plan export option buttons
	 */
	private void setPlanOptionsEnabledOrDisabled() {
		// The plan radio buttons, the empty-plan box and the info stamp combo only matter when
		// plans are exported, so their enabled state follows chkExportPlan; the radio buttons
		// start disabled in initComponents().
		boolean exportPlan = chkExportPlan.isSelected();
		radPlanJpg.setEnabled(exportPlan);
		radPlanSinglePdf.setEnabled(exportPlan);
		radPlanMulbiplePdf.setEnabled(exportPlan);
		chkExportPlanEmpty.setEnabled(exportPlan);
		fldInfoStamp.setEnabled(exportPlan);
	}

	/**
	 * Populates a drop-down-list with values
	 * @param model instance of DefaultComboBoxModel (from combobox)
	 * @param records comma separated list with values
	 */
	private void loadDropDownList(DefaultComboBoxModel<String> model, String records) {
		// Splits on every comma with no trimming, so "a, b" gives the entries "a" and " b", and an
		// entry text cannot itself contain a comma. Entries are appended, so calling this twice on
		// one model lists them twice.
		String[] recordArray = records.split(",");
		for (String record : recordArray) {
			model.addElement(record);
		}
	}

    private void setTemplateFile(File f) {
        try {
            // A null file does nothing. Otherwise the file is accepted only if its lower-cased
            // name fits the current export format: .xlsx or .xlsm for EXCEL, .docx for WORD. Under
            // any PDF format nothing is accepted and the warning is shown. Example: "Offer.XLSM"
            // under EXCEL is accepted and the field shows "offer.xlsm".
            if (f != null) {
                String nameTemplateFile = f.getName().toLowerCase();
                boolean filetypeOk = false;
                switch (rep.exportFormat) {
                    case EXCEL:
                        filetypeOk = nameTemplateFile.endsWith(".xlsx") || nameTemplateFile.endsWith(".xlsm");
                        break;
                    case WORD:
                        filetypeOk = nameTemplateFile.endsWith(".docx");
                        break;
                }

                if (filetypeOk) {
                    // An accepted template is stored on the report and the report is saved at
                    // once, before apply() runs.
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
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        // The layout name goes into the title field first; updateReport() reads it back into the
        // report.
        fldLayoutTitle.setText(rep.getLayoutName());

        //Sort
        setSortLabel(0, lblSortOption1, rep.sort1);
        // Each stored sort column reselects its matching pick-list entry in slot 0, 1 or 2. A
        // column with no match leaves that slot unchanged, and showSortOptions() below then
        // rewrites all three labels from the slots.
        setSortLabel(1, lblSortOption2, rep.sort2);
        setSortLabel(2, lblSortOption3, rep.sort3);

        DefaultComboBoxModel<AttributeSqlPair> sortModel = (DefaultComboBoxModel)fldSort.getModel();
        // Preset selection: index 2 when the report has no sort, the last entry when rep.sort is
        // null or empty, otherwise the preset whose sql equals rep.sort, and index 2 again if none
        // matches. Example: rep.sort equal to the "Termin,Nummer" preset's string selects index 3.
        // The UI-updating flag is not raised here, so a changed index fires
        // fldSortItemStateChanged(), which applies that preset's rules to rep.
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

        // The field shows rep.getTemplateFilename() only when a template file exists, otherwise an
        // empty text.
        File f = rep.getTemplateFile();
        fldTemplateFile.setText(f == null ? "" : rep.getTemplateFilename());
        ((DefaultListModel)lstPdfContent.getModel()).clear();
        // The list receives the report's own PdfContent objects, so edits through the detail area
        // change them directly; updateReport() later clears rep.templatePdfLayout and re-adds the
        // list entries in list order.
        for (PdfContent rtl : rep.templatePdfLayout) {
            ((DefaultListModel)lstPdfContent.getModel()).addElement(rtl);
        }
        chkWithHistories.setSelected(rep.exportWithHistories);
        chkLocationWithoutObservation.setSelected(rep.exportLocationsWithoutObservations);

        // Photo combo positions mirror updateReport(): EVENT is 0, ALL is 1 and LAST is 2, and any
        // other value is shown as ALL. A null rep.exportImages leaves the combo where it is.
        if (rep.exportImages != null) {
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

        // A null plan format, or a value not listed, leaves the radio buttons as they were;
        // updateReport() treats no selected radio as SINGLEPDF.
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
        // The three plan combos are restored by stored index. JComboBox.setSelectedIndex() throws
        // IllegalArgumentException for an index below -1 or at or beyond the item count, so each
        // stored index needs a matching entry in its resource text.
        fldInfoStamp.setSelectedIndex(rep.planStampPosition);
        fldPdfCompression.setSelectedIndex(rep.pdfCompression);
        fldTransparency.setSelectedIndex(rep.planTransparency);
        // Called directly because setSelected() on chkExportPlan fires no ActionEvent, and the
        // enabling logic is attached to its action listener; the item event it does fire only
        // reaches the empty showExportAssistantStep().
        setPlanOptionsEnabledOrDisabled();
        // setSnippetSize() clamps the stored size into the slider range 10..250 and writes the
        // result into fldSnippetSize, which updateReport() later parses; a stored 300 comes back
        // as 250.
        setSnippetSize(rep.planSnippetSizeMM);
        // A changed slider value updates fldIconSize through sliderIconSizeStateChanged();
        // updateReport() reads the icon size from that field.
        sliderIconSize.setValue(rep.planIconSize);
        chkSnippetWithLabel.setSelected(rep.planSnippetLabel);
        fldHyperlink.setSelectedIndex(rep.hyperlinkOnFile ? 0 : 1);
        chkExportDocuments.setSelected(rep.includeDocuments);
        // Any includeImages value other than NO ticks the box, and updateReport() writes NUMBER
        // for a ticked box, so another stored value becomes NUMBER on the next save.
        chkExportPhoto.setSelected(rep.includeImages != CmsReport.ImageExport.NO);
        chkShowDateInPhoto.setSelected(rep.showDateInImage);

        // Table layouts are reloaded from the project, and setFormat() runs last, so panel
        // visibility reflects rep.exportFormat, with a null format turned into PDF_STANDARD.
        populateTableLayoutList();
        setFormat(rep.exportFormat);
        revalidate();
    }

    public void populateTableLayoutList() {
        ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).removeAllElements();
        
        // Rebuilds the table layout list and the layout combo of the table-content editor from
        // project.getReportTableLayouts(). The list loses its selection, and the combo, emptied
        // first, ends up with the first added layout selected because DefaultComboBoxModel selects
        // the first element added to an empty model.
        DefaultListModel<ReportTableLayout> modelLayout = (DefaultListModel)lstTableLayout.getModel();
        modelLayout.clear();
        for (ReportTableLayout rtl : project.getReportTableLayouts()) {
            ((DefaultListModel)lstTableLayout.getModel()).addElement(rtl);
            ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).addElement(rtl);
        }
        lstTableLayout.revalidate();
        lstTableLayout.repaint();
    }

    @Override
    public void populateReportLayoutList() {
        // Rebuilds the layout combo from the list model rather than the database, so list changes
        // not yet reloaded from the project show up. After the rebuild the first layout is
        // selected, and setSelectedItem(sel) then switches to sel only if an equal layout is still
        // there. A null previous choice clears the selection, and an empty list leaves the combo
        // empty.
        ReportTableLayout sel = (ReportTableLayout)fldPdfLayoutTable.getSelectedItem();
        ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).removeAllElements();

        for (int ii = 0; ii < lstTableLayout.getModel().getSize(); ii++) {
            ReportTableLayout rtl = lstTableLayout.getModel().getElementAt(ii);            
            ((DefaultComboBoxModel)fldPdfLayoutTable.getModel()).addElement(rtl);
        }

        fldPdfLayoutTable.setSelectedItem(sel);
    }

    private void setSortLabel(int idx, JLabel lbl, String sql) {
        // An empty stored column is treated like a missing one.
        if ("".equals(sql)) {
            sql = null;
        }
        // Searches the pick list for the first entry whose equals() accepts the stored sql string
        // and puts that entry object into the slot, so later identity checks in setSort() compare
        // against list entries. Without a match neither the slot nor the label changes.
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
        // Only EXCEL and WORD require a template. They accept .xls, .xlsx and .xlsm, or .doc and
        // .docx, a wider set than setTemplateFile() takes. Without a template file the name is
        // empty and both formats fail; for example EXCEL with no template shows the error and
        // returns false. Every other format passes.
        File f = rep.getTemplateFile();
        String fn = f == null ? "" : f.getName().toLowerCase();
        boolean filetypeOk = true;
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
        // updateReport() runs first so the report holds the form's values before it is saved.
        updateReport();

        // Every PDF format drops any template file, both on the report and in the field, before
        // the save.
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
        // Each layout still in the list is saved and its id struck from the project's id list, so
        // what remains are layouts taken out of the list, which the next loop deletes. Example:
        // ids 4, 7 and 9 in the database and layouts 4 and 9 in the list leave 7 to delete.
        DefaultListModel<ReportTableLayout> modelTableLayout = (DefaultListModel)lstTableLayout.getModel();
        for (int ii = 0; ii < modelTableLayout.size(); ii++) {
            modelTableLayout.get(ii).save();
            // Long.valueOf selects ArrayList.remove(Object), so the id is removed by value and not
            // taken as a position.
            tableIdsInDatabase.remove(Long.valueOf(modelTableLayout.get(ii).getId()));
        }
        // Deletion goes through CmsElement.remove() with the project's user, one call per
        // remaining id.
        for (Long l : tableIdsInDatabase) {
            CmsElement.remove(project, l.longValue(), project.getUser());
        }

        // The host refreshes its own layout list last, after all saves and deletions.
        if (wizard != null) {
            wizard.populateReportLayoutList();
        }
    }

    public void updateReport() {
        rep.setLayoutName(fldLayoutTitle.getText());

        // Three cases: with no preset selected only rep.sort is cleared. A preset reporting
        // isNone() stores the sql of the three manual slots in sort1..sort3, where NONE_SORT gives
        // null. Any other preset stores getSort(), which for such a preset is its own sql, and
        // clears sort1..sort3.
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

        // The report's content list is rebuilt in list order, so the order set with the move
        // buttons is what gets stored; the entries are the list model's objects themselves.
        rep.templatePdfLayout.clear();
        DefaultListModel<PdfContent> modelPdfContent = (DefaultListModel)lstPdfContent.getModel();
        for (int ii = 0; ii < modelPdfContent.size(); ii++) {
            rep.templatePdfLayout.add(modelPdfContent.get(ii));
        }

        rep.exportWithHistories = chkWithHistories.isSelected();
        rep.exportLocationsWithoutObservations = chkLocationWithoutObservation.isSelected();

        // Combo positions map to image integration modes. With no selection (-1) the mode is ALL
        // for a report without event and EVENT for one with an event.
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
        // A summary report gets ALL regardless of the combo.
        if (rep.summaryReport) {
            rep.exportImages = CmsReport.ImageIntegration.ALL;
        }

        rep.exportPlans = chkExportPlan.isSelected();
        // Radio precedence is MULTIPLEPDF, then JPG, and SINGLEPDF otherwise, including when no
        // radio is selected.
        if (radPlanMulbiplePdf.isSelected()) {
            rep.exportPlanFormat = CmsReport.PlanFormat.MULTIPLEPDF;
        } else if (radPlanJpg.isSelected()) {
            rep.exportPlanFormat = CmsReport.PlanFormat.JPG;
        } else {
            rep.exportPlanFormat = CmsReport.PlanFormat.SINGLEPDF;
        }
        rep.exportEmptyPlans = chkExportPlanEmpty.isSelected();
        // These three settings are stored as combo positions, which populate() restores by index.
        rep.planStampPosition = fldInfoStamp.getSelectedIndex();
        rep.pdfCompression = fldPdfCompression.getSelectedIndex();
        rep.planTransparency = fldTransparency.getSelectedIndex();

        // A summary report never exports plans, whatever the checkbox says.
        if (rep.summaryReport) {
            rep.exportPlans = false;
        }
        // Sizes come from the text fields, which the slider listeners and setSnippetSize() keep in
        // step with the sliders; 40 and 10 are passed to Util.parseInt as its second argument.
        rep.planSnippetSizeMM = Util.parseInt(fldSnippetSize.getText(), 40);
        rep.planIconSize = Util.parseInt(fldIconSize.getText(), 10);
        rep.planSnippetLabel = chkSnippetWithLabel.isSelected();
        rep.hyperlinkOnFile = fldHyperlink.getSelectedIndex() == 0;
        rep.includeDocuments = chkExportDocuments.isSelected();
        // Only NO and NUMBER are written here, whatever value the report held before.
        if (chkExportPhoto.isSelected()) {
            rep.includeImages = CmsReport.ImageExport.NUMBER;
        } else {
            rep.includeImages = CmsReport.ImageExport.NO;
        }

        rep.showDateInImage = chkShowDateInPhoto.isSelected();
    }

    private void showWizardPage() {
        // With nothing selected the method selects index 0 and returns; if that changes the
        // selection, the selection listener calls this method again.
        ConfigurationTopic topic = (ConfigurationTopic)listTopic.getSelectedValue();
        if (topic == null) {
            listTopic.setSelectedIndex(0);
            return;
        }

        // An unselectable topic is never shown itself: another index is selected and the method
        // returns, leaving the selection listener to call back here for that topic.
        if (!topic.isSelectable()) {
            int idx = listTopic.getSelectedIndex() + 1;
            if (idx > listTopic.getMaxSelectionIndex()) {
                idx = 0;
            }
            listTopic.setSelectedIndex(idx);
            return;
        }

        // A lazily loaded topic panel is populated the first time it is shown, and the flag is
        // cleared so later visits reuse the filled panel.
        if (topic.isLazyLoading()) {
            topic.getPanel().populate();
            topic.setLazyLoading(false);
        }

        // Topics with their own panel replace the scroll pane's view. The others bring panelEditor
        // back and switch its CardLayout to the card named by the topic, one of cardFormat,
        // cardContent or cardPlan as registered in initComponents().
        if (topic.hasPanel()) {
            panelEditorScroll.setViewportView(topic.getPanel());
        } else {
            panelEditorScroll.setViewportView(panelEditor);
            CardLayout cd = (CardLayout)panelEditor.getLayout();
            cd.show(panelEditor, topic.getPanelName());
        }
    }

    private void updateCurrentPdfContent() {
        // Copies the detail fields into the content they belong to. It runs before the selection
        // moves to another content, before closing and before apply(), so text that never lost
        // focus still reaches the content. The first matching instanceof wins, so the heading
        // tests come before the paragraph test; a type without a branch, such as a page break or
        // signature, has nothing to copy.
        if (currentPdfContent != null) {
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
                // With no layout selected the table content gets an empty layout name; the page
                // break is the combo's selected item.
                ReportTableLayout selected = (ReportTableLayout)fldPdfLayoutTable.getSelectedItem();
                ((PdfContentTable)currentPdfContent).setLayoutName(selected != null ? selected.getName() : "");
                ((PdfContentTable)currentPdfContent).setPagebreak((CmsReport.ListPagebreak)fldPdfTablePagebreak.getSelectedItem());
            } else if (currentPdfContent instanceof PdfContentForm) {
                // With no form selected the stored form id becomes -1L.
                CmsBasicElement be = (CmsBasicElement)fldPdfFormulare.getSelectedItem();
                ((PdfContentForm)currentPdfContent).setForm(be == null ? -1L : be.getId());
            }
        }
    }

    private void addReportTableLayout(ReportTableLayout rtl) {
        ((DefaultListModel)lstTableLayout.getModel()).addElement(rtl);
        // After the layout is listed, updateSettings() saves every layout in the list.
        updateSettings();
    }

    private void editSelected() {
        // Does nothing without a selection.
        ReportTableLayout rtl = lstTableLayout.getSelectedValue();
        if (rtl == null) {
            return;
        }

        // Names of all project layouts except this one's are forbidden in the editor, so the
        // layout may keep its own name but cannot take another layout's name.
        ArrayList<String> layoutNames = project.getReportTableNames();
        layoutNames.remove(rtl.getName());
        LayoutTableEditor2 panelTable = new LayoutTableEditor2(rtl);
        panelTable.setForbiddenNames(layoutNames);
        panelTable.showDialog();
        // Only a confirmed edit is saved. The list repaints because the entry's text may have
        // changed, and updateSettings() saves every listed layout again.
        if (panelTable.doSave()) {
            rtl.save();
            lstTableLayout.repaint();
            updateSettings();
        }
    }

    private void saveLayout(List<ReportTableLayout> items) {
        // Guards on the list having any entries; the layouts to export are the selected ones,
        // which btnSaveActionPerformed() has already checked for emptiness.
        if (lstTableLayout.getModel().getSize() == 0) {
            Dialogs.getInstance().showWarningDialog("warning.export-no-layouts");
            return;
        }

        // SAVE dialog starting in the application's template folder and filtered to layout files.
        File f = new ThemisFileDialog(project.getResourceText("dialog.save-report-layout"),
                ThemisFileDialog.DIALOGTYPE.SAVE,
                app.getPathTemplateLocationObservation(),
                null,
                THEMIS.getLayoutFilter(),
                "layout",
                false)
                .getSelectedFile();

        // A cancelled dialog or a chosen directory does nothing. The file is renamed in the chosen
        // folder to the name from Util.getFileNameWithoutExtension plus ".layout", and an existing
        // file of that name is deleted before writing.
        if (f != null && !f.isDirectory()) {
            f = new File(f.getParentFile(), Util.getFileNameWithoutExtension(f) + ".layout");
            f.delete();

            Document doc = new Document();
            Util.toXml(rep.getReportAsXml());

            items.get(0).getXmlAsString();
            ArrayList<Long> filterIds = new ArrayList<>();
            // Document shape: a layout root holding a tables element with the XML of each selected
            // table, followed by a filters element with the filter elements the tables refer to.
            Element root = new Element("layout");
            Element tables = new Element("tables");
            root.addContent(tables);
            for (ReportTableLayout rtl : items) {
                // detach() removes the element from any parent it has, since JDOM will not add
                // content that already has a parent.
                tables.addContent(rtl.getXml().detach());
                // Filter ids are collected without duplicates, so two tables using filter 12
                // produce one filter entry.
                long idFilter = rtl.getFilterId();
                if (!filterIds.contains(idFilter)) {
                    filterIds.add(idFilter);
                }
            }

            Element filterElement = new Element("filters");

            for (long idFilter : filterIds) {
                // Filters that do not load are left out of the file.
                CmsElement filter = project.loadElement(idFilter, project.getUser());
                if (filter != null) {
                    filterElement.addContent(filter.toJDOMElement());
                }
            }

            // Every table contributes an id, so with at least one table the filters element is
            // always added, though it can be empty when none of the filters load.
            if (!filterIds.isEmpty()) {
                root.addContent(filterElement);
            }

            doc.addContent(root);
            OutputStreamWriter w = null;
            try {
                // Writes UTF-8 both in the stream and in the XML declaration, pretty-printed, with
                // text kept as it is through TextMode.PRESERVE.
                w = new OutputStreamWriter(new FileOutputStream(f),
                        StandardCharsets.UTF_8);

                XMLOutputter output = new XMLOutputter(Format.getPrettyFormat().
                        setEncoding("UTF-8").
                        setTextMode(Format.TextMode.PRESERVE));

                output.output(doc, w);
                // The writer is closed here on success; the catch block closes it after a failure.
                w.close();
                THEMIS.notify(THEMIS.MESSAGE_INFO, project.getResourceText("notify.export-layout-saved-title"), project.getResourceText("notify.export-layout-saved-text"));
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

            // The result dialog appears whenever a file exists at the target afterwards, which
            // after a write error can be a partly written file.
            if (f.isFile()) {
                THEMIS.showFileResultDialog(f, false);
            }
        }
    }

    private void updateSettings() {
        // Saves every layout in the list in list order; it runs after each add, edit, copy and
        // delete so the database matches the list.
        DefaultListModel<ReportTableLayout> model = (DefaultListModel<ReportTableLayout>)lstTableLayout.getModel();
        for (int ii = 0; ii < model.size(); ii++) {
            model.elementAt(ii).save();
        }
    }

    private ReportTableLayout getTableLayoutByName(String n) {
        // Returns the first list entry with exactly this name, or null for a null name or no
        // match.
        for (int ii = 0; ii < lstTableLayout.getModel().getSize(); ii++) {
            ReportTableLayout rtl = lstTableLayout.getModel().getElementAt(ii);
            if (n != null && n.equals(rtl.getName())) {
                return rtl;
            }
        }
        return null;
    }

    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        buttonGroup2 = new ButtonGroup();
        // The six content editors built first (paragraph, heading, title page, table, picture and
        // form) are not added to any container here; lstPdfContentValueChanged() places one of
        // them into panelEditPdfContent at a time.
        panelPdfParagraph = new JPanel();
        jLabel4 = new JLabel();
        jScrollPane1 = new JScrollPane();
        fldParagraph = new JEditorPane();
        btnShowEditor = new JButton();
        panelPdfHeading = new JPanel();
        lblPanelHeadingTitle = new JLabel();
        fldHeading = new JTextField();
        jLabel27 = new JLabel();
        panelPdfTitlepage = new JPanel();
        jLabel25 = new JLabel();
        chkReportHead = new JCheckBox();
        chkProjectInfo = new JCheckBox();
        chkEventInfo = new JCheckBox();
        chkProjectImage = new JCheckBox();
        jLabel51 = new JLabel();
        panelPdfTable = new JPanel();
        lblPanelHeadingTitle1 = new JLabel();
        lblPanelHeadingTitle2 = new JLabel();
        fldPdfLayoutTable = new JComboBox<ReportTableLayout>();
        lblPanelTablePagebreak = new JLabel();
        fldPdfTablePagebreak = new JComboBox<CmsReport.ListPagebreak>();
        jLabel50 = new JLabel();
        panelPdfPicture = new JPanel();
        lblPictureWidth = new JLabel();
        fldPictureWidth = new JTextField();
        jLabel62 = new JLabel();
        panelPdfForm = new JPanel();
        lblPanelHeadingTitle3 = new JLabel();
        lblPanelHeadingTitle4 = new JLabel();
        fldPdfFormulare = new JComboBox<CmsBasicElement>();
        jLabel59 = new JLabel();
        panelTitel = new JPanel();
        jLabel21 = new JLabel();
        fldLayoutTitle = new JTextField();
        jScrollPane3 = new JScrollPane();
        listTopic = new JList<>();
        panelEditorScroll = new JScrollPane();
        panelEditor = new JPanel();
        cardFormat = new JPanel();
        jLabel36 = new JLabel();
        panelContentDefinition1 = new JPanel();
        btnFormatExcel = new JButton();
        btnFormatWord = new JButton();
        btnFormatPDF = new JButton();
        jLabel13 = new JLabel();
        panelFormatPdfType = new JPanel();
        jLabel14 = new JLabel();
        fldExportPdfLayout = new JComboBox<String>();
        panelFormatTemplateFile = new JPanel();
        jLabel7 = new JLabel();
        fldTemplateFile = new JTextField();
        btnSelectTemplate = new JButton();
        btnEditTemplateFile = new JButton();
        panelPdfPageFormat = new JPanel();
        jLabel63 = new JLabel();
        btnPageFormat = new JButton();
        panelReportTables = new JPanel();
        jLabel65 = new JLabel();
        scrollPane = new JScrollPane();
        lstTableLayout = new JList<>();
        jLabel87 = new JLabel();
        panelControlButtons = new JPanel();
        btnAddTableLayout = new JButton();
        btnEditTableLayout = new JButton();
        btnCopyTableLayout = new JButton();
        btnDeleteTableLayout = new JButton();
        btnLoad = new JButton();
        btnSave = new JButton();
        panelFormatPdfContent = new JPanel();
        jLabel45 = new JLabel();
        jPanel6 = new JPanel();
        fldPdfContents = new JComboBox<PdfContent>();
        btnAddTableLayout1 = new JButton();
        jLabel46 = new JLabel();
        jScrollPane10 = new JScrollPane();
        lstPdfContent = new JList<>();
        panelPdfContent = new JPanel();
        btnPdfContentMoveUp = new JButton();
        btnPdfContentMoveDown = new JButton();
        btnDeleteTableLayout1 = new JButton();
        panelEditPdfContent = new JPanel();
        lblFormatRemain = new JLabel();
        cardContent = new JPanel();
        jLabel38 = new JLabel();
        jLabel23 = new JLabel();
        jLabel32 = new JLabel();
        jLabel88 = new JLabel();
        chkLocationWithoutObservation = new JCheckBox();
        jLabel35 = new JLabel();
        jLabel89 = new JLabel();
        chkWithHistories = new JCheckBox();
        jLabel37 = new JLabel();
        jLabel68 = new JLabel();
        jLabel90 = new JLabel();
        fldSort = new JComboBox<AttributeSqlPair>();
        panelSort = new JPanel();
        jScrollPane7 = new JScrollPane();
        lstSortOptions2 = new JList<>();
        bntSetSort1 = new JButton();
        btnSetSort2 = new JButton();
        btnSetSort3 = new JButton();
        lblSortOption1 = new JLabel();
        lblSortOption2 = new JLabel();
        lblSortOption3 = new JLabel();
        jButton9 = new JButton();
        jButton10 = new JButton();
        jButton11 = new JButton();
        jLabel41 = new JLabel();
        jLabel42 = new JLabel();
        jLabel22 = new JLabel();
        jLabel30 = new JLabel();
        fldExportPhotos = new JComboBox<String>();
        jLabel31 = new JLabel();
        chkExportPhoto = new JCheckBox();
        jLabel64 = new JLabel();
        chkShowDateInPhoto = new JCheckBox();
        jLabel24 = new JLabel();
        jLabel26 = new JLabel();
        chkExportDocuments = new JCheckBox();
        lblHyperlink = new JLabel();
        fldHyperlink = new JComboBox();
        lblContentRemain = new JLabel();
        cardPlan = new JPanel();
        jLabel17 = new JLabel();
        jLabel58 = new JLabel();
        jLabel11 = new JLabel();
        fldTransparency = new JComboBox();
        fldPdfCompression = new JComboBox();
        jLabel20 = new JLabel();
        jLabel16 = new JLabel();
        jLabel53 = new JLabel();
        chkExportPlan = new JCheckBox();
        radPlanSinglePdf = new JRadioButton();
        radPlanMulbiplePdf = new JRadioButton();
        radPlanJpg = new JRadioButton();
        jLabel60 = new JLabel();
        jLabel56 = new JLabel();
        chkExportPlanEmpty = new JCheckBox();
        jLabel18 = new JLabel();
        fldInfoStamp = new JComboBox();
        jLabel55 = new JLabel();
        jLabel19 = new JLabel();
        jPanel1 = new JPanel();
        sliderSnippetSize = new JSlider();
        fldSnippetSize = new JTextField();
        jLabel48 = new JLabel();
        jLabel57 = new JLabel();
        chkSnippetWithLabel = new JCheckBox();
        jLabel49 = new JLabel();
        jPanel2 = new JPanel();
        sliderIconSize = new JSlider();
        fldIconSize = new JTextField();
        jLabel52 = new JLabel();
        lblPlanRemain = new JLabel();
        panelButtons1 = new JPanel();
        btnPrevious = new JButton();
        btnNext = new JButton();
        panelButtons = new JPanel();
        btnExport2 = new JButton();
        btnClose = new JButton();

        // The panel's own minimum and preferred size is 900x600, while getPanelMinimumSize()
        // reports 1200x700 to its host.
        setMinimumSize(new Dimension(900, 600));
        setPreferredSize(new Dimension(900, 600));
        setLayout(new GridBagLayout());

        panelPdfParagraph.setLayout(new GridBagLayout());

        jLabel4.setFont(THEMIS.fontLabelBold);
        jLabel4.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel4.text_1")); // NOI18N
        // One GridBagConstraints variable is given a new instance before each add; GridBagLayout
        // copies the constraints when a component is added, so each component keeps its own
        // settings.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfParagraph.add(jLabel4, gridBagConstraints);

        fldParagraph.setBorder(null);
        fldParagraph.setContentType("text/txt");
        jScrollPane1.setViewportView(fldParagraph);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfParagraph.add(jScrollPane1, gridBagConstraints);

        btnShowEditor.setFont(THEMIS.fontButton);
        // getResource() returns null for a missing path and ImageIcon then fails on the null URL,
        // so every icon path used here has to exist on the class path for the panel to be built.
        btnShowEditor.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit-24.gif"))); // NOI18N
        btnShowEditor.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnShowEditor.text")); // NOI18N
        btnShowEditor.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnShowEditor.setMinimumSize(null);
        btnShowEditor.setPreferredSize(null);
        btnShowEditor.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnShowEditorActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelPdfParagraph.add(btnShowEditor, gridBagConstraints);

        panelPdfHeading.setLayout(new GridBagLayout());

        lblPanelHeadingTitle.setFont(THEMIS.fontLabelBold);
        lblPanelHeadingTitle.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPanelHeadingTitle.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfHeading.add(lblPanelHeadingTitle, gridBagConstraints);

        fldHeading.setFont(THEMIS.fontTextfield);
        fldHeading.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.fldHeading.text_1")); // NOI18N
        fldHeading.setPreferredSize(new Dimension(60, 30));
        // Heading text is written back both on focus loss and on Enter, in both cases through
        // updatePdfParagraph().
        fldHeading.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                fldHeadingFocusLost(evt);
            }
        });
        fldHeading.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldHeadingActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfHeading.add(fldHeading, gridBagConstraints);

        jLabel27.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel27.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weighty = 1.0;
        panelPdfHeading.add(jLabel27, gridBagConstraints);

        panelPdfTitlepage.setLayout(new GridBagLayout());

        jLabel25.setFont(THEMIS.fontLabelBold);
        jLabel25.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel25.text_1_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTitlepage.add(jLabel25, gridBagConstraints);

        chkReportHead.setFont(THEMIS.fontLabel);
        chkReportHead.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkReportHead.text_1")); // NOI18N
        // Each title-page box writes its own flag into the current title page as soon as it
        // changes, unless ignorePdfContentUpdate is set.
        chkReportHead.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkReportHeadItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTitlepage.add(chkReportHead, gridBagConstraints);

        chkProjectInfo.setFont(THEMIS.fontLabel);
        chkProjectInfo.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkProjectInfo.text_1")); // NOI18N
        chkProjectInfo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkProjectInfoItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTitlepage.add(chkProjectInfo, gridBagConstraints);

        chkEventInfo.setFont(THEMIS.fontLabel);
        chkEventInfo.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkEventInfo.text_1")); // NOI18N
        chkEventInfo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkEventInfoItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTitlepage.add(chkEventInfo, gridBagConstraints);

        chkProjectImage.setFont(THEMIS.fontLabel);
        chkProjectImage.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkProjectImage.text_1")); // NOI18N
        chkProjectImage.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkProjectImageItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTitlepage.add(chkProjectImage, gridBagConstraints);

        jLabel51.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel51.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        panelPdfTitlepage.add(jLabel51, gridBagConstraints);

        panelPdfTable.setLayout(new GridBagLayout());

        lblPanelHeadingTitle1.setFont(THEMIS.fontLabelBold);
        lblPanelHeadingTitle1.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPanelHeadingTitle1.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTable.add(lblPanelHeadingTitle1, gridBagConstraints);

        lblPanelHeadingTitle2.setFont(THEMIS.fontLabel);
        lblPanelHeadingTitle2.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPanelHeadingTitle2.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTable.add(lblPanelHeadingTitle2, gridBagConstraints);

        fldPdfLayoutTable.setFont(THEMIS.fontList);
        // The layout combo starts empty; populateTableLayoutList() and populateReportLayoutList()
        // fill it.
        fldPdfLayoutTable.setModel(new DefaultComboBoxModel());
        fldPdfLayoutTable.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTable.add(fldPdfLayoutTable, gridBagConstraints);

        lblPanelTablePagebreak.setFont(THEMIS.fontLabel);
        lblPanelTablePagebreak.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPanelTablePagebreak.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTable.add(lblPanelTablePagebreak, gridBagConstraints);

        fldPdfTablePagebreak.setFont(THEMIS.fontList);
        fldPdfTablePagebreak.setModel(new DefaultComboBoxModel());
        fldPdfTablePagebreak.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfTable.add(fldPdfTablePagebreak, gridBagConstraints);

        jLabel50.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel50.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        panelPdfTable.add(jLabel50, gridBagConstraints);

        panelPdfPicture.setLayout(new GridBagLayout());

        lblPictureWidth.setFont(THEMIS.fontLabelBold);
        lblPictureWidth.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPictureWidth.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfPicture.add(lblPictureWidth, gridBagConstraints);

        fldPictureWidth.setFont(THEMIS.fontTextfield);
        fldPictureWidth.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.fldPictureWidth.text_1")); // NOI18N
        fldPictureWidth.setPreferredSize(new Dimension(60, 30));
        fldPictureWidth.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                fldPictureWidthFocusLost(evt);
            }
        });
        fldPictureWidth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldPictureWidthActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfPicture.add(fldPictureWidth, gridBagConstraints);

        jLabel62.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel62.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weighty = 1.0;
        panelPdfPicture.add(jLabel62, gridBagConstraints);

        panelPdfForm.setLayout(new GridBagLayout());

        lblPanelHeadingTitle3.setFont(THEMIS.fontLabelBold);
        lblPanelHeadingTitle3.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPanelHeadingTitle3.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfForm.add(lblPanelHeadingTitle3, gridBagConstraints);

        lblPanelHeadingTitle4.setFont(THEMIS.fontLabel);
        lblPanelHeadingTitle4.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPanelHeadingTitle4.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfForm.add(lblPanelHeadingTitle4, gridBagConstraints);

        fldPdfFormulare.setFont(THEMIS.fontList);
        fldPdfFormulare.setModel(new DefaultComboBoxModel());
        fldPdfFormulare.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfForm.add(fldPdfFormulare, gridBagConstraints);

        jLabel59.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel59.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        panelPdfForm.add(jLabel59, gridBagConstraints);

        panelTitel.setBackground(new Color(204, 204, 204));
        panelTitel.setLayout(new GridBagLayout());

        jLabel21.setFont(THEMIS.fontLabelBigBold);
        jLabel21.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel21.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        panelTitel.add(jLabel21, gridBagConstraints);

        fldLayoutTitle.setFont(THEMIS.fontLabelBig);
        fldLayoutTitle.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.fldLayoutTitle.text")); // NOI18N
        fldLayoutTitle.setMinimumSize(null);
        fldLayoutTitle.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        panelTitel.add(fldLayoutTitle, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(panelTitel, gridBagConstraints);

        jScrollPane3.setHorizontalScrollBar(null);
        jScrollPane3.setMaximumSize(null);
        jScrollPane3.setMinimumSize(new Dimension(250, 150));
        jScrollPane3.setPreferredSize(new Dimension(250, 150));

        listTopic.setFont(THEMIS.fontList);
        // Topics are added in the constructor; single selection keeps getSelectedIndex() and
        // getSelectedValue() unambiguous for the page navigation.
        listTopic.setModel(new DefaultListModel());
        listTopic.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listTopic.setPreferredSize(new Dimension(250, 150));
        listTopic.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                listTopicKeyReleased(evt);
            }
        });
        listTopic.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                listTopicValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(listTopic);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        add(jScrollPane3, gridBagConstraints);

        panelEditorScroll.setMinimumSize(null);

        panelEditor.setRequestFocusEnabled(false);
        // panelEditor holds the three topic pages as cards, and showWizardPage() switches between
        // them by name.
        panelEditor.setLayout(new CardLayout());

        cardFormat.setLayout(new GridBagLayout());

        jLabel36.setFont(THEMIS.fontHeading);
        jLabel36.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel36.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        cardFormat.add(jLabel36, gridBagConstraints);

        panelContentDefinition1.setLayout(new GridBagLayout());

        btnFormatExcel.setFont(THEMIS.fontButton);
        btnFormatExcel.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnFormatExcel.text_1")); // NOI18N
        btnFormatExcel.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnFormatExcel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnFormatExcelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelContentDefinition1.add(btnFormatExcel, gridBagConstraints);

        btnFormatWord.setFont(THEMIS.fontButton);
        btnFormatWord.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnFormatWord.text_1")); // NOI18N
        btnFormatWord.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnFormatWord.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnFormatWordActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelContentDefinition1.add(btnFormatWord, gridBagConstraints);

        btnFormatPDF.setFont(THEMIS.fontButton);
        btnFormatPDF.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnFormatPDF.text_1")); // NOI18N
        btnFormatPDF.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnFormatPDF.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnFormatPDFActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelContentDefinition1.add(btnFormatPDF, gridBagConstraints);

        jLabel13.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel13.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelContentDefinition1.add(jLabel13, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        cardFormat.add(panelContentDefinition1, gridBagConstraints);

        panelFormatPdfType.setName(""); // NOI18N
        panelFormatPdfType.setLayout(new GridBagLayout());

        jLabel14.setFont(THEMIS.fontLabel);
        jLabel14.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel14.text")); // NOI18N
        jLabel14.setMinimumSize(new Dimension(110, 20));
        jLabel14.setPreferredSize(new Dimension(110, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFormatPdfType.add(jLabel14, gridBagConstraints);

        fldExportPdfLayout.setFont(THEMIS.fontList);
        // These four labels are fixed, and their positions are the indices that setPdfFormat() and
        // setFormat() translate to and from PDF_STANDARD, PDF_STANDARD_OPEN, PDF_EXTENDED and
        // PDF_FREE.
        fldExportPdfLayout.setModel(new DefaultComboBoxModel(new String[] { "Standard-Tabelle", "Standard-Tabelle + offen", "Gesamtdokument", "Freies Layout" }));
        fldExportPdfLayout.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldExportPdfLayoutItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 10);
        panelFormatPdfType.add(fldExportPdfLayout, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        cardFormat.add(panelFormatPdfType, gridBagConstraints);

        panelFormatTemplateFile.setLayout(new GridBagLayout());

        jLabel7.setFont(THEMIS.fontLabel);
        jLabel7.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel7.text_1")); // NOI18N
        jLabel7.setPreferredSize(new Dimension(110, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFormatTemplateFile.add(jLabel7, gridBagConstraints);

        // The template name cannot be typed; it changes through the select button, a file drop,
        // populate() and apply().
        fldTemplateFile.setEditable(false);
        fldTemplateFile.setFont(THEMIS.fontTextfield);
        fldTemplateFile.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.fldTemplateFile.text")); // NOI18N
        fldTemplateFile.setMinimumSize(new Dimension(100, 30));
        fldTemplateFile.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFormatTemplateFile.add(fldTemplateFile, gridBagConstraints);

        btnSelectTemplate.setFont(THEMIS.fontButton);
        btnSelectTemplate.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/openFile_24.gif"))); // NOI18N
        btnSelectTemplate.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnSelectTemplate.text_1")); // NOI18N
        btnSelectTemplate.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnSelectTemplate.toolTipText")); // NOI18N
        btnSelectTemplate.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSelectTemplate.setMinimumSize(new Dimension(50, 30));
        btnSelectTemplate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSelectTemplateActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 10);
        panelFormatTemplateFile.add(btnSelectTemplate, gridBagConstraints);

        btnEditTemplateFile.setFont(THEMIS.fontButton);
        btnEditTemplateFile.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit-24.gif"))); // NOI18N
        btnEditTemplateFile.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnEditTemplateFile.text")); // NOI18N
        btnEditTemplateFile.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnEditTemplateFile.toolTipText")); // NOI18N
        btnEditTemplateFile.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEditTemplateFile.setMaximumSize(new Dimension(100, 40));
        btnEditTemplateFile.setMinimumSize(new Dimension(60, 35));
        btnEditTemplateFile.setPreferredSize(new Dimension(60, 35));
        btnEditTemplateFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditTemplateFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFormatTemplateFile.add(btnEditTemplateFile, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        cardFormat.add(panelFormatTemplateFile, gridBagConstraints);

        panelPdfPageFormat.setLayout(new GridBagLayout());

        jLabel63.setFont(THEMIS.fontLabel);
        jLabel63.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel63.text")); // NOI18N
        jLabel63.setMinimumSize(new Dimension(110, 30));
        jLabel63.setPreferredSize(new Dimension(110, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfPageFormat.add(jLabel63, gridBagConstraints);

        btnPageFormat.setFont(THEMIS.fontButton);
        btnPageFormat.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnPageFormat.text_1")); // NOI18N
        btnPageFormat.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnPageFormat.setMaximumSize(null);
        btnPageFormat.setMinimumSize(null);
        btnPageFormat.setPreferredSize(null);
        btnPageFormat.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPageFormatActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfPageFormat.add(btnPageFormat, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        cardFormat.add(panelPdfPageFormat, gridBagConstraints);

        panelReportTables.setLayout(new GridBagLayout());

        jLabel65.setFont(THEMIS.fontLabel);
        jLabel65.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel65.text")); // NOI18N
        jLabel65.setMinimumSize(new Dimension(110, 30));
        jLabel65.setPreferredSize(new Dimension(110, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelReportTables.add(jLabel65, gridBagConstraints);

        scrollPane.setMinimumSize(null);

        lstTableLayout.setFont(THEMIS.fontList);
        // A double click opens the layout editor, while a single click only selects.
        lstTableLayout.setModel(new DefaultListModel());
        lstTableLayout.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lstTableLayoutMouseClicked(evt);
            }
        });
        scrollPane.setViewportView(lstTableLayout);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelReportTables.add(scrollPane, gridBagConstraints);

        jLabel87.setFont(THEMIS.fontLabel);
        jLabel87.setForeground(new Color(102, 102, 102));
        jLabel87.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel87.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelReportTables.add(jLabel87, gridBagConstraints);

        panelControlButtons.setLayout(new GridBagLayout());

        btnAddTableLayout.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        btnAddTableLayout.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnAddTableLayout.text_1")); // NOI18N
        btnAddTableLayout.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnAddTableLayout.toolTipText")); // NOI18N
        btnAddTableLayout.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnAddTableLayout.setMargin(null);
        btnAddTableLayout.setMaximumSize(null);
        btnAddTableLayout.setMinimumSize(null);
        btnAddTableLayout.setPreferredSize(null);
        btnAddTableLayout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelControlButtons.add(btnAddTableLayout, gridBagConstraints);

        btnEditTableLayout.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit-24.gif"))); // NOI18N
        btnEditTableLayout.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnEditTableLayout.text_1")); // NOI18N
        btnEditTableLayout.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnEditTableLayout.toolTipText")); // NOI18N
        btnEditTableLayout.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnEditTableLayout.setMaximumSize(null);
        btnEditTableLayout.setMinimumSize(null);
        btnEditTableLayout.setPreferredSize(null);
        btnEditTableLayout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnEditTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelControlButtons.add(btnEditTableLayout, gridBagConstraints);

        btnCopyTableLayout.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/copy24.gif"))); // NOI18N
        btnCopyTableLayout.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnCopyTableLayout.text")); // NOI18N
        btnCopyTableLayout.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnCopyTableLayout.toolTipText")); // NOI18N
        btnCopyTableLayout.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnCopyTableLayout.setMaximumSize(null);
        btnCopyTableLayout.setMinimumSize(null);
        btnCopyTableLayout.setPreferredSize(null);
        btnCopyTableLayout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCopyTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelControlButtons.add(btnCopyTableLayout, gridBagConstraints);

        btnDeleteTableLayout.setFont(THEMIS.fontButton);
        btnDeleteTableLayout.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        btnDeleteTableLayout.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnDeleteTableLayout.text_1")); // NOI18N
        btnDeleteTableLayout.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnDeleteTableLayout.toolTipText")); // NOI18N
        btnDeleteTableLayout.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnDeleteTableLayout.setMaximumSize(null);
        btnDeleteTableLayout.setMinimumSize(null);
        btnDeleteTableLayout.setPreferredSize(null);
        btnDeleteTableLayout.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteTableLayoutActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelControlButtons.add(btnDeleteTableLayout, gridBagConstraints);

        btnLoad.setFont(THEMIS.fontButton);
        btnLoad.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/openFile_24.gif"))); // NOI18N
        btnLoad.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnLoad.text")); // NOI18N
        btnLoad.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnLoad.toolTipText")); // NOI18N
        btnLoad.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnLoad.setMaximumSize(null);
        btnLoad.setMinimumSize(null);
        btnLoad.setPreferredSize(null);
        btnLoad.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnLoadActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelControlButtons.add(btnLoad, gridBagConstraints);

        btnSave.setFont(THEMIS.fontButton);
        btnSave.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/saveProtocol24.gif"))); // NOI18N
        btnSave.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnSave.text_1")); // NOI18N
        btnSave.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnSave.toolTipText")); // NOI18N
        btnSave.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnSave.setMaximumSize(null);
        btnSave.setMinimumSize(null);
        btnSave.setPreferredSize(null);
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelControlButtons.add(btnSave, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        panelReportTables.add(panelControlButtons, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        cardFormat.add(panelReportTables, gridBagConstraints);

        panelFormatPdfContent.setLayout(new GridBagLayout());

        jLabel45.setFont(THEMIS.fontLabel);
        jLabel45.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel45.text_1")); // NOI18N
        jLabel45.setVerticalAlignment(SwingConstants.TOP);
        jLabel45.setMaximumSize(null);
        jLabel45.setMinimumSize(new Dimension(110, 30));
        jLabel45.setPreferredSize(new Dimension(110, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFormatPdfContent.add(jLabel45, gridBagConstraints);

        jPanel6.setLayout(new GridBagLayout());

        fldPdfContents.setFont(THEMIS.fontList);
        fldPdfContents.setModel(new DefaultComboBoxModel());
        fldPdfContents.setMaximumSize(null);
        fldPdfContents.setMinimumSize(null);
        fldPdfContents.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(fldPdfContents, gridBagConstraints);

        btnAddTableLayout1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/add24.gif"))); // NOI18N
        btnAddTableLayout1.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnAddTableLayout1.text_1")); // NOI18N
        btnAddTableLayout1.setMaximumSize(null);
        btnAddTableLayout1.setMinimumSize(null);
        btnAddTableLayout1.setPreferredSize(null);
        btnAddTableLayout1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnAddTableLayout1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.RELATIVE;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel6.add(btnAddTableLayout1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelFormatPdfContent.add(jPanel6, gridBagConstraints);

        jLabel46.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel46.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panelFormatPdfContent.add(jLabel46, gridBagConstraints);

        jScrollPane10.setMaximumSize(null);
        jScrollPane10.setMinimumSize(new Dimension(300, 100));
        jScrollPane10.setPreferredSize(new Dimension(300, 100));

        lstPdfContent.setFont(THEMIS.fontList);
        // Selection drives the detail area: lstPdfContentValueChanged() flushes the old content
        // and loads the new one. The selection mode stays at the JList default, multiple
        // intervals, which the delete button uses through getSelectedValuesList().
        lstPdfContent.setModel(new DefaultListModel());
        lstPdfContent.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                lstPdfContentValueChanged(evt);
            }
        });
        jScrollPane10.setViewportView(lstPdfContent);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFormatPdfContent.add(jScrollPane10, gridBagConstraints);

        panelPdfContent.setLayout(new GridBagLayout());

        btnPdfContentMoveUp.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_up24.gif"))); // NOI18N
        btnPdfContentMoveUp.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnPdfContentMoveUp.text_1")); // NOI18N
        btnPdfContentMoveUp.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnPdfContentMoveUp.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPdfContentMoveUpActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfContent.add(btnPdfContentMoveUp, gridBagConstraints);

        btnPdfContentMoveDown.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/arrow_down24.gif"))); // NOI18N
        btnPdfContentMoveDown.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnPdfContentMoveDown.text_1")); // NOI18N
        btnPdfContentMoveDown.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnPdfContentMoveDown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPdfContentMoveDownActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfContent.add(btnPdfContentMoveDown, gridBagConstraints);

        btnDeleteTableLayout1.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        btnDeleteTableLayout1.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnDeleteTableLayout1.text_1")); // NOI18N
        btnDeleteTableLayout1.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnDeleteTableLayout1.setMinimumSize(null);
        btnDeleteTableLayout1.setPreferredSize(null);
        btnDeleteTableLayout1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnDeleteTableLayout1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelPdfContent.add(btnDeleteTableLayout1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        panelFormatPdfContent.add(panelPdfContent, gridBagConstraints);

        panelEditPdfContent.setBackground(new Color(250, 250, 250));
        panelEditPdfContent.setMinimumSize(new Dimension(300, 100));
        panelEditPdfContent.setPreferredSize(new Dimension(300, 100));

        // BorderLayout lets the swapped-in editor fill the whole area at CENTER; removeAll()
        // empties it between selections.
        panelEditPdfContent.setLayout(new BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelFormatPdfContent.add(panelEditPdfContent, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        cardFormat.add(panelFormatPdfContent, gridBagConstraints);

        lblFormatRemain.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblFormatRemain.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        cardFormat.add(lblFormatRemain, gridBagConstraints);

        // The card names registered here must match the strings given to the ConfigurationTopic
        // instances in the constructor.
        panelEditor.add(cardFormat, "cardFormat");

        cardContent.setLayout(new GridBagLayout());

        jLabel38.setFont(THEMIS.fontHeading);
        jLabel38.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel38.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel38, gridBagConstraints);

        jLabel23.setFont(THEMIS.fontSubheading);
        jLabel23.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel23.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel23, gridBagConstraints);

        jLabel32.setFont(THEMIS.fontLabel);
        jLabel32.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel32.text_1")); // NOI18N
        jLabel32.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel32.toolTipText_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel32, gridBagConstraints);

        jLabel88.setFont(THEMIS.fontLabelSmall);
        jLabel88.setForeground(new Color(102, 102, 102));
        jLabel88.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel88.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel88, gridBagConstraints);

        chkLocationWithoutObservation.setFont(THEMIS.fontLabel);
        chkLocationWithoutObservation.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkLocationWithoutObservation.text_1")); // NOI18N
        chkLocationWithoutObservation.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkLocationWithoutObservationItemStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        cardContent.add(chkLocationWithoutObservation, gridBagConstraints);

        jLabel35.setFont(THEMIS.fontLabel);
        jLabel35.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel35.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel35, gridBagConstraints);

        jLabel89.setFont(THEMIS.fontLabelSmall);
        jLabel89.setForeground(new Color(102, 102, 102));
        jLabel89.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel89.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel89, gridBagConstraints);

        chkWithHistories.setFont(THEMIS.fontLabel);
        chkWithHistories.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkWithHistories.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        cardContent.add(chkWithHistories, gridBagConstraints);

        jLabel37.setFont(THEMIS.fontSubheading);
        jLabel37.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel37.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel37, gridBagConstraints);

        jLabel68.setFont(THEMIS.fontLabel);
        jLabel68.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel68.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel68, gridBagConstraints);

        jLabel90.setFont(THEMIS.fontLabelSmall);
        jLabel90.setForeground(new Color(102, 102, 102));
        jLabel90.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel90.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel90, gridBagConstraints);

        fldSort.setFont(THEMIS.fontList);
        fldSort.setModel(new DefaultComboBoxModel());
        fldSort.setMinimumSize(null);
        fldSort.setPreferredSize(null);
        // The item listener writes sort changes into rep once the UI-updating flag is down; the
        // popup handler it also calls is empty.
        fldSort.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                fldSortItemStateChanged(evt);
            }
        });
        fldSort.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
                fldSortPopupMenuWillBecomeInvisible(evt);
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(fldSort, gridBagConstraints);

        panelSort.setLayout(new GridBagLayout());

        jScrollPane7.setMinimumSize(new Dimension(150, 80));
        jScrollPane7.setPreferredSize(new Dimension(150, 80));

        // loadSortOptions() fills this list; its selected value is what the three set buttons put
        // into the slots.
        lstSortOptions2.setModel(new DefaultListModel());
        jScrollPane7.setViewportView(lstSortOptions2);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(jScrollPane7, gridBagConstraints);

        bntSetSort1.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.bntSetSort1.text_1")); // NOI18N
        bntSetSort1.setPreferredSize(new Dimension(60, 30));
        // Each set button targets one slot, shown by the label in the same row.
        bntSetSort1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bntSetSort1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(bntSetSort1, gridBagConstraints);

        btnSetSort2.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnSetSort2.text_1")); // NOI18N
        btnSetSort2.setPreferredSize(new Dimension(60, 30));
        btnSetSort2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSetSort2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(btnSetSort2, gridBagConstraints);

        btnSetSort3.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnSetSort3.text_1")); // NOI18N
        btnSetSort3.setPreferredSize(new Dimension(60, 30));
        btnSetSort3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnSetSort3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(btnSetSort3, gridBagConstraints);

        lblSortOption1.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblSortOption1.text_1")); // NOI18N
        lblSortOption1.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(lblSortOption1, gridBagConstraints);

        lblSortOption2.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblSortOption2.text_1")); // NOI18N
        lblSortOption2.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(lblSortOption2, gridBagConstraints);

        lblSortOption3.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblSortOption3.text_1")); // NOI18N
        lblSortOption3.setPreferredSize(new Dimension(100, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(lblSortOption3, gridBagConstraints);

        // The three remove buttons each reset one slot to NONE_SORT and leave the others alone.
        jButton9.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove.gif"))); // NOI18N
        jButton9.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.jButton10.text")); // NOI18N
        jButton9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(jButton9, gridBagConstraints);

        jButton10.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove.gif"))); // NOI18N
        jButton10.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jButton10.text_1")); // NOI18N
        jButton10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton10ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(jButton10, gridBagConstraints);

        jButton11.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove.gif"))); // NOI18N
        jButton11.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.jButton10.text")); // NOI18N
        jButton11.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton11ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelSort.add(jButton11, gridBagConstraints);

        jLabel41.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel41.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        panelSort.add(jLabel41, gridBagConstraints);

        jLabel42.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel42.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        panelSort.add(jLabel42, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        cardContent.add(panelSort, gridBagConstraints);

        jLabel22.setFont(THEMIS.fontSubheading);
        jLabel22.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel22.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel22, gridBagConstraints);

        jLabel30.setFont(THEMIS.fontLabel);
        jLabel30.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel30.text_1")); // NOI18N
        jLabel30.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel30.toolTipText_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel30, gridBagConstraints);

        fldExportPhotos.setFont(THEMIS.fontList);
        fldExportPhotos.setModel(new DefaultComboBoxModel());
        fldExportPhotos.setMinimumSize(null);
        fldExportPhotos.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(fldExportPhotos, gridBagConstraints);

        jLabel31.setFont(THEMIS.fontLabel);
        jLabel31.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel31.text_1")); // NOI18N
        jLabel31.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel31.toolTipText_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel31, gridBagConstraints);

        chkExportPhoto.setFont(THEMIS.fontLabel);
        chkExportPhoto.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkExportPhoto.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(chkExportPhoto, gridBagConstraints);

        jLabel64.setFont(THEMIS.fontLabel);
        jLabel64.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel64.text")); // NOI18N
        jLabel64.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel64.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel64, gridBagConstraints);

        chkShowDateInPhoto.setFont(THEMIS.fontLabel);
        chkShowDateInPhoto.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkShowDateInPhoto.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(chkShowDateInPhoto, gridBagConstraints);

        jLabel24.setFont(THEMIS.fontSubheading);
        jLabel24.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel24.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel24, gridBagConstraints);

        jLabel26.setFont(THEMIS.fontLabel);
        jLabel26.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel26.text_1")); // NOI18N
        jLabel26.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel26.toolTipText_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(jLabel26, gridBagConstraints);

        chkExportDocuments.setFont(THEMIS.fontLabel);
        chkExportDocuments.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkExportDocuments.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(chkExportDocuments, gridBagConstraints);

        lblHyperlink.setFont(THEMIS.fontLabel);
        lblHyperlink.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblHyperlink.text_1")); // NOI18N
        lblHyperlink.setPreferredSize(new Dimension(200, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(lblHyperlink, gridBagConstraints);

        fldHyperlink.setFont(THEMIS.fontList);
        fldHyperlink.setModel(new DefaultComboBoxModel());
        fldHyperlink.setMinimumSize(null);
        fldHyperlink.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardContent.add(fldHyperlink, gridBagConstraints);

        lblContentRemain.setFont(THEMIS.fontHeading);
        lblContentRemain.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblContentRemain.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 99 places the filler label below every row added above, and its weights take the
        // spare space.
        gridBagConstraints.gridy = 99;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        cardContent.add(lblContentRemain, gridBagConstraints);

        panelEditor.add(cardContent, "cardContent");

        cardPlan.setLayout(new GridBagLayout());

        jLabel17.setFont(THEMIS.fontHeading);
        jLabel17.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel17.text_1")); // NOI18N
        jLabel17.setMinimumSize(null);
        jLabel17.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel17, gridBagConstraints);

        jLabel58.setFont(THEMIS.fontSubheading);
        jLabel58.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel58.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        cardPlan.add(jLabel58, gridBagConstraints);

        jLabel11.setFont(THEMIS.fontLabel);
        jLabel11.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel11.text_1")); // NOI18N
        jLabel11.setMinimumSize(null);
        jLabel11.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel11, gridBagConstraints);

        fldTransparency.setFont(THEMIS.fontList);
        fldTransparency.setModel(new DefaultComboBoxModel());
        fldTransparency.setMinimumSize(null);
        fldTransparency.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(fldTransparency, gridBagConstraints);

        fldPdfCompression.setFont(THEMIS.fontList);
        fldPdfCompression.setModel(new DefaultComboBoxModel());
        fldPdfCompression.setMinimumSize(null);
        fldPdfCompression.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(fldPdfCompression, gridBagConstraints);

        jLabel20.setFont(THEMIS.fontLabel);
        jLabel20.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel20.text_1")); // NOI18N
        jLabel20.setMinimumSize(null);
        jLabel20.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel20, gridBagConstraints);

        jLabel16.setFont(THEMIS.fontSubheading);
        jLabel16.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel16.text_1")); // NOI18N
        jLabel16.setMinimumSize(null);
        jLabel16.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        cardPlan.add(jLabel16, gridBagConstraints);

        jLabel53.setFont(THEMIS.fontLabel);
        jLabel53.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel53.text_1")); // NOI18N
        jLabel53.setMinimumSize(null);
        jLabel53.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel53, gridBagConstraints);

        chkExportPlan.setFont(THEMIS.fontLabel);
        chkExportPlan.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkExportPlan.text_1")); // NOI18N
        chkExportPlan.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkExportPlan.toolTipText_1")); // NOI18N
        chkExportPlan.setMinimumSize(null);
        chkExportPlan.setPreferredSize(null);
        chkExportPlan.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                chkExportPlanItemStateChanged(evt);
            }
        });
        chkExportPlan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkExportPlanActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(chkExportPlan, gridBagConstraints);

        // All three plan formats share buttonGroup1, so at most one is selected; they start
        // disabled until setPlanOptionsEnabledOrDisabled() enables them.
        buttonGroup1.add(radPlanSinglePdf);
        radPlanSinglePdf.setFont(THEMIS.fontLabel);
        radPlanSinglePdf.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.radPlanSinglePdf.text_1")); // NOI18N
        radPlanSinglePdf.setEnabled(false);
        radPlanSinglePdf.setMinimumSize(null);
        radPlanSinglePdf.setPreferredSize(null);
        radPlanSinglePdf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radPlanSinglePdfActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(radPlanSinglePdf, gridBagConstraints);

        buttonGroup1.add(radPlanMulbiplePdf);
        radPlanMulbiplePdf.setFont(THEMIS.fontLabel);
        radPlanMulbiplePdf.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.radPlanMulbiplePdf.text_1")); // NOI18N
        radPlanMulbiplePdf.setEnabled(false);
        radPlanMulbiplePdf.setMinimumSize(null);
        radPlanMulbiplePdf.setPreferredSize(null);
        radPlanMulbiplePdf.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radPlanMulbiplePdfActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(radPlanMulbiplePdf, gridBagConstraints);

        buttonGroup1.add(radPlanJpg);
        radPlanJpg.setFont(THEMIS.fontLabel);
        radPlanJpg.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.radPlanJpg.text_1")); // NOI18N
        radPlanJpg.setEnabled(false);
        radPlanJpg.setMinimumSize(null);
        radPlanJpg.setPreferredSize(null);
        radPlanJpg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                radPlanJpgActionPerformed(evt);
            }
        });
        // Any property change on the JPG radio re-evaluates whether the PDF compression combo is
        // enabled.
        radPlanJpg.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                radPlanJpgPropertyChange(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(radPlanJpg, gridBagConstraints);

        jLabel60.setFont(THEMIS.fontLabel);
        jLabel60.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel60.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel60, gridBagConstraints);

        jLabel56.setFont(THEMIS.fontLabel);
        jLabel56.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel56.text_1")); // NOI18N
        jLabel56.setMinimumSize(null);
        jLabel56.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel56, gridBagConstraints);

        chkExportPlanEmpty.setFont(THEMIS.fontLabel);
        chkExportPlanEmpty.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkExportPlanEmpty.text_1")); // NOI18N
        chkExportPlanEmpty.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkExportPlanEmpty.toolTipText_1")); // NOI18N
        chkExportPlanEmpty.setMinimumSize(null);
        chkExportPlanEmpty.setPreferredSize(null);
        chkExportPlanEmpty.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkExportPlanEmptyActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(chkExportPlanEmpty, gridBagConstraints);

        jLabel18.setFont(THEMIS.fontLabel);
        jLabel18.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel18.text_1")); // NOI18N
        jLabel18.setMinimumSize(null);
        jLabel18.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel18, gridBagConstraints);

        fldInfoStamp.setFont(THEMIS.fontList);
        fldInfoStamp.setModel(new DefaultComboBoxModel());
        fldInfoStamp.setMinimumSize(null);
        fldInfoStamp.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 7;
        gridBagConstraints.ipady = 7;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(fldInfoStamp, gridBagConstraints);

        jLabel55.setFont(THEMIS.fontSubheading);
        jLabel55.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel55.text_1")); // NOI18N
        jLabel55.setMinimumSize(null);
        jLabel55.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(15, 5, 5, 5);
        cardPlan.add(jLabel55, gridBagConstraints);

        jLabel19.setFont(THEMIS.fontLabel);
        jLabel19.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel19.text_1")); // NOI18N
        jLabel19.setMinimumSize(null);
        jLabel19.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel19, gridBagConstraints);

        jPanel1.setLayout(new GridBagLayout());

        // Snippet size range is 10 to 250; setSnippetSize() clamps typed and stored values into
        // it.
        sliderSnippetSize.setMajorTickSpacing(10);
        sliderSnippetSize.setMaximum(250);
        sliderSnippetSize.setMinimum(10);
        sliderSnippetSize.setMinorTickSpacing(1);
        sliderSnippetSize.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                sliderSnippetSizeStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(sliderSnippetSize, gridBagConstraints);

        fldSnippetSize.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.fldSnippetSize.text_1")); // NOI18N
        fldSnippetSize.setMinimumSize(new Dimension(50, 30));
        fldSnippetSize.setPreferredSize(new Dimension(50, 30));
        // The snippet size can be typed; focus loss and Enter both parse and clamp it through
        // setSnippetSize().
        fldSnippetSize.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                fldSnippetSizeFocusLost(evt);
            }
        });
        fldSnippetSize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldSnippetSizeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(fldSnippetSize, gridBagConstraints);

        jLabel48.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel48.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel1.add(jLabel48, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        cardPlan.add(jPanel1, gridBagConstraints);

        jLabel57.setFont(THEMIS.fontLabel);
        jLabel57.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel57.text_1")); // NOI18N
        jLabel57.setMinimumSize(null);
        jLabel57.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel57, gridBagConstraints);

        chkSnippetWithLabel.setFont(THEMIS.fontLabel);
        chkSnippetWithLabel.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkSnippetWithLabel.text_1")); // NOI18N
        chkSnippetWithLabel.setToolTipText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.chkSnippetWithLabel.toolTipText_1")); // NOI18N
        chkSnippetWithLabel.setHorizontalAlignment(SwingConstants.LEFT);
        chkSnippetWithLabel.setMinimumSize(null);
        chkSnippetWithLabel.setPreferredSize(null);
        chkSnippetWithLabel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chkSnippetWithLabelActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(chkSnippetWithLabel, gridBagConstraints);

        jLabel49.setFont(THEMIS.fontLabel);
        jLabel49.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel49.text_1")); // NOI18N
        jLabel49.setMinimumSize(null);
        jLabel49.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        cardPlan.add(jLabel49, gridBagConstraints);

        jPanel2.setLayout(new GridBagLayout());

        // Icon size range is 5 to 95; the text field beside it cannot be typed into and only
        // mirrors the slider.
        sliderIconSize.setMajorTickSpacing(5);
        sliderIconSize.setMaximum(95);
        sliderIconSize.setMinimum(5);
        sliderIconSize.setMinorTickSpacing(1);
        sliderIconSize.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                sliderIconSizeStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(sliderIconSize, gridBagConstraints);

        fldIconSize.setEditable(false);
        fldIconSize.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.fldIconSize.text_1")); // NOI18N
        fldIconSize.setMinimumSize(new Dimension(50, 30));
        fldIconSize.setPreferredSize(new Dimension(50, 30));
        fldIconSize.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                fldIconSizeFocusLost(evt);
            }
        });
        fldIconSize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fldIconSizeActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(fldIconSize, gridBagConstraints);

        jLabel52.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.jLabel52.text_1")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        jPanel2.add(jLabel52, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        cardPlan.add(jPanel2, gridBagConstraints);

        lblPlanRemain.setFont(THEMIS.fontHeading);
        lblPlanRemain.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.lblPlanRemain.text_1")); // NOI18N
        lblPlanRemain.setMinimumSize(null);
        lblPlanRemain.setPreferredSize(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        cardPlan.add(lblPlanRemain, gridBagConstraints);

        panelEditor.add(cardPlan, "cardPlan");

        panelEditorScroll.setViewportView(panelEditor);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(panelEditorScroll, gridBagConstraints);

        panelButtons1.setMinimumSize(new Dimension(100, 50));
        panelButtons1.setLayout(new GridBagLayout());

        btnPrevious.setFont(THEMIS.fontButton);
        // Previous and next walk the topic list by index; the page itself changes through the
        // selection listener.
        btnPrevious.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft32.gif"))); // NOI18N
        btnPrevious.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnPrevious.text")); // NOI18N
        btnPrevious.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnPrevious.setMinimumSize(new Dimension(100, 30));
        btnPrevious.setPreferredSize(new Dimension(100, 30));
        btnPrevious.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPreviousActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelButtons1.add(btnPrevious, gridBagConstraints);

        btnNext.setFont(THEMIS.fontButton);
        btnNext.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight32.gif"))); // NOI18N
        btnNext.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnNext.text")); // NOI18N
        btnNext.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnNext.setHorizontalTextPosition(SwingConstants.LEADING);
        btnNext.setMinimumSize(new Dimension(100, 30));
        btnNext.setPreferredSize(new Dimension(100, 30));
        btnNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 20;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelButtons1.add(btnNext, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(panelButtons1, gridBagConstraints);

        panelButtons.setMinimumSize(new Dimension(100, 50));
        panelButtons.setLayout(new GridBagLayout());

        btnExport2.setFont(THEMIS.fontButton);
        btnExport2.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/saveProtocol24.gif"))); // NOI18N
        btnExport2.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnExport2.text")); // NOI18N
        btnExport2.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
        btnExport2.setMinimumSize(new Dimension(150, 40));
        btnExport2.setPreferredSize(new Dimension(100, 30));
        // The export button runs the template check, the flush of the current content, apply() and
        // the close; btnClose only flushes and closes.
        btnExport2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnExport2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 40;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        panelButtons.add(btnExport2, gridBagConstraints);

        btnClose.setFont(THEMIS.fontButton);
        btnClose.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_remove24.gif"))); // NOI18N
        btnClose.setText(NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportLayoutEditorPanel.btnClose.text")); // NOI18N
        btnClose.setBorder(new SoftBevelBorder(BevelBorder.RAISED));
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

    }

    @Override
    public String getDialogCode() {
        // Identifier this panel reports to its dialog host.
        return "reportwizard";
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(1200, 700);
    }

    private void chkExportPlanActionPerformed(java.awt.event.ActionEvent evt) {
        // Enabling of the plan options follows each user click on the box.
        setPlanOptionsEnabledOrDisabled();
    }

    private void listTopicValueChanged(javax.swing.event.ListSelectionEvent evt) {
        // Waits for the final selection event, so the page switches once per change.
        if (!evt.getValueIsAdjusting()) {
            showWizardPage();
        }
    }

    private void btnPreviousActionPerformed(java.awt.event.ActionEvent evt) {
        int idx = listTopic.getSelectedIndex();
        // Does nothing on the first topic or with nothing selected (-1).
        if (idx > 0) {
            listTopic.setSelectedIndex(idx - 1);
        }
    }

    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {
        int idx = listTopic.getSelectedIndex();
        // Does nothing on the last topic; with nothing selected (-1) it moves to index 0 when the
        // list has at least one entry.
        if (idx < listTopic.getModel().getSize() - 1) {
            listTopic.setSelectedIndex(idx + 1);
        }
    }

    private void btnSelectTemplateActionPerformed(java.awt.event.ActionEvent evt) {
        // The dialog opens in the folder getTemplateFileFromSource() returns, with the file filter
        // matched to EXCEL or WORD and a general filter for any other format.
        File origFolder = rep.getTemplateFileFromSource();
        FileFilter filefilter = null;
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
            // Rejects anything that is not an existing regular file before setTemplateFile()
            // checks the extension.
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
        // The compression combo is enabled exactly when the JPG radio is not selected.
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

        // Only the current content is flushed and apply() is not called, so nothing is saved here
        // beyond what earlier steps such as setTemplateFile() have already saved.
        updateCurrentPdfContent();
        closeDialog();
    }

    private void bntSetSort1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Puts the selected pick-list entry into slot 0, or clears it when nothing is selected,
        // and refreshes the labels.
        setSort(0, lstSortOptions2.getSelectedValue());
        showSortOptions();
    }

    private void btnSetSort2ActionPerformed(java.awt.event.ActionEvent evt) {
        setSort(1, lstSortOptions2.getSelectedValue());
        showSortOptions();
    }

    private void btnSetSort3ActionPerformed(java.awt.event.ActionEvent evt) {
        setSort(2, lstSortOptions2.getSelectedValue());
        showSortOptions();
    }

    private void jButton9ActionPerformed(java.awt.event.ActionEvent evt) {
        // Clears slot 0 without touching the other slots.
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
        // Returns to the PDF variant last chosen in the combo instead of a fixed one.
        setPdfFormat(fldExportPdfLayout.getSelectedIndex());
    }

    private void fldSortItemStateChanged(java.awt.event.ItemEvent evt) {
        // Acts only on the SELECTED half of a change and not while the form is being filled. The
        // choice is written into rep at once: a regular preset sets rep.sort and clears
        // sort1..sort3, a preset reporting isNone() shows the manual slot panel and clears only
        // rep.sort, and no selection hides the panel.
        if (evt.getStateChange() == ItemEvent.SELECTED && !isUIupdating()) {
            AttributeSqlPair sort = (AttributeSqlPair) fldSort.getSelectedItem();
            if (sort == null) {
                panelSort.setVisible(false);
                rep.sort = null;
            } else if (sort.isNone()) {
                panelSort.setVisible(true);
                rep.sort = null;
            } else {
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
        // Adds a fresh instance of the chosen type and selects it, which makes
        // lstPdfContentValueChanged() show its editor.
        PdfContent sel = (PdfContent) fldPdfContents.getSelectedItem();
        if (sel != null) {
            PdfContent copy = sel.getNewInstance();
            ((DefaultListModel) lstPdfContent.getModel()).addElement(copy);
            lstPdfContent.setSelectedValue(copy, true);
        }
    }

    private void btnDeleteTableLayout1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Removes every selected content; with nothing selected the loop does nothing.
        for (PdfContent c : lstPdfContent.getSelectedValuesList()) {
            ((DefaultListModel) lstPdfContent.getModel()).removeElement(c);
        }
    }

    private void btnPdfContentMoveUpActionPerformed(java.awt.event.ActionEvent evt) {
        // Moves the first selected content one place up and keeps it selected. Example: index 3
        // becomes 2, and index 0 stays where it is.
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
        // Moves the first selected content one place down. In a list of five, index 3 becomes 4
        // and index 4 stays.
        if (idx >= 0 && idx < m.size() - 1) {
            PdfContent sel = m.getElementAt(idx);
            ((DefaultListModel) lstPdfContent.getModel()).remove(idx);
            ((DefaultListModel) lstPdfContent.getModel()).add(idx + 1, sel);
            lstPdfContent.setSelectedValue(sel, true);
        }
    }

    private void lstPdfContentValueChanged(javax.swing.event.ListSelectionEvent evt) {
        // Ignores intermediate events so the swap runs once per selection change.
        if (evt.getValueIsAdjusting()) {
            return;
        }
        // Raised before any field is filled so the listeners that check it do not treat the loaded
        // values as edits; it is lowered only at the very end.
        ignorePdfContentUpdate = true;

        // Order matters: the old content receives its edits before currentPdfContent moves to the
        // new selection. Swapping these two lines would copy the old fields into the new content.
        updateCurrentPdfContent();
        currentPdfContent = lstPdfContent.getSelectedValue();

        panelEditPdfContent.removeAll();
        if (currentPdfContent != null) {
            // The heading branches come before the paragraph branch, so a heading gets the
            // single-line heading editor; the first matching instanceof wins.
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
                // The combo is rebuilt from the list first, so the lookup and the selection refer
                // to current entries. If the stored layout name matches no list entry, the combo
                // keeps what populateReportLayoutList() left selected.
                populateReportLayoutList();
                panelEditPdfContent.add(panelPdfTable, BorderLayout.CENTER);
                ReportTableLayout rtl = getTableLayoutByName(((PdfContentTable) currentPdfContent).getLayoutName());
                if (rtl != null) {
                    fldPdfLayoutTable.setSelectedItem(rtl);
                }
                fldPdfTablePagebreak.setSelectedItem(((PdfContentTable) currentPdfContent).getPagebreak());

            } else if (currentPdfContent instanceof PdfContentForm) {
                panelEditPdfContent.add(panelPdfForm, BorderLayout.CENTER);
                // Selects the form whose id equals the stored id; with no match the combo keeps
                // its previous selection.
                for (int ii = 0; ii < fldPdfFormulare.getItemCount(); ii++) {
                    if (fldPdfFormulare.getItemAt(ii).getId() == ((PdfContentForm) currentPdfContent).getFormId()) {
                        fldPdfFormulare.setSelectedIndex(ii);
                        break;
                    }
                }
            } else if (currentPdfContent instanceof PdfContentPicture) {
                panelEditPdfContent.add(panelPdfPicture, BorderLayout.CENTER);
                fldPictureWidth.setText(((PdfContentPicture) currentPdfContent).getWidthAsString());
            } else if (currentPdfContent instanceof PdfContentTitlepage) {
                panelEditPdfContent.add(panelPdfTitlepage, BorderLayout.CENTER);
                PdfContentTitlepage tp = (PdfContentTitlepage) currentPdfContent;
                chkReportHead.setSelected(tp.withReportHeader);
                chkProjectInfo.setSelected(tp.withProjectDetails);
                chkEventInfo.setSelected(tp.withEventDetails);
                chkProjectImage.setSelected(tp.withImage);
            }
        }
        // Other content types leave the area empty; revalidate() and repaint() show the change
        // after removeAll() and add().
        panelEditPdfContent.revalidate();
        panelEditPdfContent.repaint();
        ignorePdfContentUpdate = false;
    }

    private void btnExport2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Nothing happens when the template check fails, since verifyBeforeApply() has already
        // shown the error.
        if (verifyBeforeApply()) {
            // Hands ThemisTaskWithDialog a task that deletes the contents of both plan snippet
            // locations of the current project, then flushes the current content into the list so
            // apply() stores it, saves, and closes.
            ThemisTaskWithDialog.createTask("task.reset-plan-snippets", ph -> {
                Util.deleteContent(ThemisApplication.getInstance().getProject().getPlansnippetLocation());
                Util.deleteContent(ThemisApplication.getInstance().getProject().getLocalPlansnippetLocation());
            });
            updateCurrentPdfContent();
            apply();
            closeDialog();
        }
    }

    private void fldHeadingFocusLost(java.awt.event.FocusEvent evt) {
        if (ignorePdfContentUpdate) {
            return;
        }
        // Takes effect only when the current content is a PdfContentParagraph; for any other type
        // updatePdfParagraph() does nothing.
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
        // Changes only the report-header flag of the current title page.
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
        // A selection change fires DESELECTED for the old item and SELECTED for the new one;
        // acting on SELECTED alone runs setPdfFormat() once per change.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setPdfFormat(fldExportPdfLayout.getSelectedIndex());
        }
    }

    private void chkLocationWithoutObservationItemStateChanged(java.awt.event.ItemEvent evt) {
    }

    private void btnPageFormatActionPerformed(java.awt.event.ActionEvent evt) {
        // The page format dialog is opened with the report's page format, and its result is copied
        // back into rep.pageFormat through toXml() and fromXml(), so the report keeps the same
        // object.
        PageFormatPanel panel = new PageFormatPanel(rep.pageFormat);
        panel.populate();
        panel.showDialog();
        rep.pageFormat.fromXml(panel.getPageFormat().toXml());
    }

    private void listTopicKeyReleased(java.awt.event.KeyEvent evt) {
    }

    private void sliderSnippetSizeStateChanged(javax.swing.event.ChangeEvent evt) {
        // Each slider move shows the new value in the text field.
        fldSnippetSize.setText(Integer.toString(sliderSnippetSize.getValue()));
    }

    private void fldSnippetSizeFocusLost(java.awt.event.FocusEvent evt) {
        // On focus loss the typed text is parsed with the slider's current value as
        // Util.parseInt's second argument and then clamped by setSnippetSize(); typing 300 leaves
        // 250 in both slider and field.
        setSnippetSize(Util.parseInt(fldSnippetSize.getText(), sliderSnippetSize.getValue()));
    }

    private void fldSnippetSizeActionPerformed(java.awt.event.ActionEvent evt) {
        setSnippetSize(Util.parseInt(fldSnippetSize.getText(), sliderSnippetSize.getValue()));
    }

    private void sliderIconSizeStateChanged(javax.swing.event.ChangeEvent evt) {
        // fldIconSize only mirrors the slider and cannot be typed into, so the empty handlers
        // below have nothing to take over.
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
        // Opens the text editor with the paragraph text and copies the editor's text back into the
        // field after dlg.show() returns; the content itself changes only later, in
        // updateCurrentPdfContent().
        String txt = fldParagraph.getText();
        ThemisFxSwingDialog dlg = new ThemisFxSwingDialog("texteditor", 800, 600);
        ThemisTextEditor2 fx2 = new ThemisTextEditor2();
        fx2.setText(txt);
        dlg.setContent(fx2);
        dlg.show();
        fldParagraph.setText(fx2.getText());

    }

    private void btnEditTemplateFileActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Three outcomes: no template chosen gives a warning; an existing file shows a
            // reminder about saving under the same name and opens it with the desktop's default
            // application; a missing file gives a warning with its name.
            File f = rep.getTemplateFile();
            if (f == null) {
                Dialogs.getInstance().showWarningDialog("Es ist keine Vorlage ausgewählt!");
            } else if (f.isFile()) {
                Dialogs.getInstance().showWarningDialog("Wichtig: Damit Änderungen übernommen werden, muss die Datei unter gleichem Namen gespeichert werden!");
                Desktop.getDesktop().open(f);
            } else {
                Dialogs.getInstance().showWarningDialog("Die Vorlagen-Datei ist nicht verfügbar: " + f.getName());
            }
        } catch (IOException ex) {
        }
    }

    private void lstTableLayoutMouseClicked(java.awt.event.MouseEvent evt) {
        // A double click edits the selected layout; the first click of the pair has already
        // selected it.
        if (evt.getClickCount() > 1) {
            editSelected();
        }
    }

    private void btnAddTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        // A new layout gets a unique name derived from the base "Tabellen-Layout"; that name is
        // taken off the forbidden list so the editor accepts it unchanged.
        String layoutName = project.getNewReportTableName("Tabellen-Layout");
        ArrayList<String> layoutNames = project.getReportTableNames();
        layoutNames.remove(layoutName);
        LayoutTableEditor2 panelTable = new LayoutTableEditor2(layoutName);
        panelTable.setForbiddenNames(layoutNames);
        panelTable.showDialog();
        // Only a confirmed editor result is saved, listed, saved again with all others, and passed
        // on to the host and the layout combo.
        if (panelTable.doSave()) {
            ReportTableLayout rtl = panelTable.getTableLayout();
            rtl.save();
            ((DefaultListModel) lstTableLayout.getModel()).addElement(rtl);
            updateSettings();
            if (wizard != null) {
                wizard.populateReportLayoutList();
            }
            populateReportLayoutList();
        }
    }

    private void btnEditTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        editSelected();
        // Refreshes the layout combo afterwards so it shows the edited entries.
        populateReportLayoutList();
    }

    private void btnCopyTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        ReportTableLayout rtl = lstTableLayout.getSelectedValue();
        if (rtl == null) {
            return;
        }
        // Copies by creating a new reporttable element, loading the original's XML into it and
        // giving it a unique name derived from the original's; the copy is saved before it is
        // listed.
        ReportTableLayout rtlNew = (ReportTableLayout) project.createElement("reporttable");
        rtlNew.fromXML(rtl.getXml());
        rtlNew.setName(project.getNewReportTableName(rtl.getName()));
        rtlNew.save();
        addReportTableLayout(rtlNew);
        populateReportLayoutList();
    }

    private void btnDeleteTableLayoutActionPerformed(java.awt.event.ActionEvent evt) {
        // Requires a selection and a confirmation. Then each selected layout leaves the list and
        // goes to the trash, the remaining layouts are saved, and both the combo and the host's
        // list are refreshed.
        if (lstTableLayout.getSelectedValue() == null) {
            return;
        }
        if (Dialogs.getInstance().showConfirmDialog("dialog.delete-reporttablelayout.message",
                "dialog.delete-reporttablelayout.title")) {
            for (ReportTableLayout rtl : lstTableLayout.getSelectedValuesList()) {
                ((DefaultListModel) lstTableLayout.getModel()).removeElement(rtl);
                rtl.moveToTrash();
            }
            updateSettings();
            populateReportLayoutList();
            if (wizard != null) {
                wizard.populateReportLayoutList();
            }
        }
    }

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {
        // Exports only the selected layouts; with none selected an error is shown instead.
        List<ReportTableLayout> items = lstTableLayout.getSelectedValuesList();
        if (items.isEmpty()) {
            app.getDialog().showErrorDialog("Es ist keine Tabelle ausgewählt.");
        } else {
            saveLayout(items);
        }
    }

    private void btnLoadActionPerformed(java.awt.event.ActionEvent evt) {
        // OPEN dialog filtered to layout files; after loadLayout() the list is rebuilt from the
        // project, dropping the current selection.
        File f = new ThemisFileDialog(
                project.getResourceText("dialog.load-report-layout"),
                ThemisFileDialog.DIALOGTYPE.OPEN, app.getPathTemplateLocationObservation(), null, THEMIS.getLayoutFilter(), null, false)
                .getSelectedFile();
        if (f != null) {
            ReportTableLayout.loadLayout(f);
            populateTableLayoutList();
        }
    }

    private void showExportAssistantStep() {
    }

    public String getSort() {
        // A regular preset returns its sql unchanged. Otherwise the sql of each slot not reporting
        // isNone() is joined in slot order and the observation tie-breakers are appended. Example:
        // slots [plan.sort, -, ele.titel] give
        // "plan.sort,ele.titel,observation.number,observation.idelement", and three empty slots
        // give just "observation.number,observation.idelement".
        AttributeSqlPair sort = (AttributeSqlPair) fldSort.getSelectedItem();
        if (sort != null && sort.isNone() == false) {
            return sort.getSql();
        }
        ArrayList<String> sortItems = new ArrayList<>();
        for (int ii = 0; ii < 3; ii++) {
            if (sortOptions[ii].isNone() == false) {
                sortItems.add(sortOptions[ii].getSql());
            }
        }
        sortItems.add("observation.number,observation.idelement");
        return String.join(",", sortItems);
    }

    private void updatePdfParagraph(String t) {
        // Writes t only into paragraph contents; any other current content, or null, is left
        // untouched.
        if (currentPdfContent instanceof PdfContentParagraph) {
            ((PdfContentParagraph) currentPdfContent).setText(t);
        }
    }

    private void setSnippetSize(int v) {
        // Clamps v into the slider's range before setting it, then writes the slider's value into
        // the text field. Writing the text here keeps field and slider equal even when setValue()
        // changes nothing and fires no change event. Example: v of 5 with the range 10..250 gives
        // 10 in both.
        if (v > sliderSnippetSize.getMaximum()) {
            sliderSnippetSize.setValue(sliderSnippetSize.getMaximum());
        } else if (v < sliderSnippetSize.getMinimum()) {
            sliderSnippetSize.setValue(sliderSnippetSize.getMinimum());
        } else {
            sliderSnippetSize.setValue(v);
        }
        fldSnippetSize.setText(Integer.toString(sliderSnippetSize.getValue()));
    }

}
