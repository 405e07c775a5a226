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

/**
* Editor panel for report layouts: report format selection, sort options,
* pdf contents and plan export options.
*/
@SuppressWarnings("unchecked")
public class ReportLayoutEditorPanel extends ThemisPanel implements ReportLayoutWizardIntervace {
	/**
	 * Three sort positions, index 0 first. Once the constructor has run, unused slots hold
	 * NONE_SORT instead of null.
	 */
	private final AttributeSqlPair[] sortOptions = new AttributeSqlPair[3];
	/**
	 * Shared placeholder for an unused sort position. setSort compares against this exact
	 * instance, and slots are reset to it rather than to null.
	 */
	private AttributeSqlPair NONE_SORT = new AttributeSqlPair("-", null);
	private CmsReport rep = null;
	private PdfContent currentPdfContent;
	private boolean ignorePdfContentUpdate;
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
	private JComboBox<PdfContent> fldPdfContents;
	private JComboBox<CmsBasicElement> fldPdfFormulare;
	private JComboBox<ReportTableLayout> fldPdfLayoutTable;
	private JComboBox<CmsReport.ListPagebreak> fldPdfTablePagebreak;
	private JTextField fldPictureWidth;
	private JTextField fldSnippetSize;
	private JComboBox<AttributeSqlPair> fldSort;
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
	private JList listTopic;
	private JList<PdfContent> lstPdfContent;
	private JList<AttributeSqlPair> lstSortOptions2;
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
	private JSlider sliderIconSize;
	private JSlider sliderSnippetSize;

	/**
	 * Creates new form ReportLayoutEditorPanel
	 *
	 * @param r report to edit, or null for a new report
	 * @param wizard the wizard hosting this panel
	 */
	public ReportLayoutEditorPanel(CmsReport r, ReportLayoutWizardIntervace wizard) {
		initComponents();
		// A null report is replaced by a new one, so rep is never null afterwards.
		rep = (r == null) ? new CmsReport() : r;
		this.wizard=wizard;
		// The models and lists below are filled between setUIupdating(true) and the matching false
		// call at the end of the constructor. New initialisation belongs inside that bracket.
		setUIupdating(true);

		// load topics
		DefaultListModel<ConfigurationTopic> topicModel = (DefaultListModel<ConfigurationTopic>) listTopic.getModel();
		// Only administrators get configuration topics. For others the list stays empty, and
		// setSelectedIndex(0) selects nothing because JList ignores an index beyond its size.
		if (app.isUserAdministrator()) {
			topicModel.addElement(
					new ConfigurationTopic("PageFormat", "cardFormat", "  " + project.getResourceText("dialog.report.wizard.other")));
			topicModel.addElement(
					new ConfigurationTopic("PageContent", "cardContent", "  " + project.getResourceText("dialog.report.wizard.content")));
			topicModel.addElement(new ConfigurationTopic("PagePlan", "cardPlan", "  " + project.getResourceText("dialog.report.wizard.plan")));
		}
		listTopic.setSelectedIndex(0);

		// This array sets the order of content types in the drop-down.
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
		loadDropDownList((DefaultComboBoxModel) fldInfoStamp.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownInfoStamp.text"));
		loadDropDownList((DefaultComboBoxModel) fldPdfCompression.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownPdfQuality.text"));
		loadDropDownList((DefaultComboBoxModel) fldExportPhotos.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownPhotos.text"));
		loadDropDownList((DefaultComboBoxModel) fldHyperlink.getModel(), NbBundle.getMessage(ReportLayoutEditorPanel.class, "ReportWizard.dropDownDocument.text"));

		loadSortOptions();
		// Filled after loadSortOptions. Every slot starts as NONE_SORT, so showSortOptions never
		// calls toString on null.
		sortOptions[0] = NONE_SORT;
		sortOptions[1] = NONE_SORT;
		sortOptions[2] = NONE_SORT;

		loadFormulare();

		listTopic.setCellRenderer(new WizardTopiCellRenderer());

		// The save button is shown only under an internal license.
		btnSave.setVisible(app.getLicense().isInternalLicense());
		fldHyperlink.setVisible(false);
		lblHyperlink.setVisible(false);
		btnShowEditor.setVisible(false);
		// Dropping an Excel or Word file (xlsx, xls, xlsm, doc, docx) onto the template field sets
		// it as the template.
		new DropTarget(fldTemplateFile, new ThemisDropTargetListener(false, false, "xlsx", "xls", "xlsm", "doc", "docx") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                setTemplateFile(f);
            }
        });
		new DropTarget(lstTableLayout, new ThemisDropTargetListener(false, false, "layout") {
            @Override
            public void dropFileAction(File f, DropTargetDropEvent event) {
                // The dropped layout is loaded first, then the list is rebuilt so that it shows
                // up.
                ReportTableLayout.loadLayout(f);
                populateTableLayoutList();
            }
        });
		setUIupdating(false);
	}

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

	private void setFormat(CmsReport.ReportFormat f) {
		// Null falls back to PDF_STANDARD. The format is written to the report before the buttons
		// and panels are updated.
		if (f == null) {
            f = CmsReport.ReportFormat.PDF_STANDARD;
        }
		rep.exportFormat = f;
		// All three format buttons are reset first so that exactly one ends up highlighted.
		setContentTypeFormat(btnFormatExcel, false);
		setContentTypeFormat(btnFormatPDF, false);
		setContentTypeFormat(btnFormatWord, false);
		// Maps each PDF variant to its entry in fldExportPdfLayout; EXCEL and WORD leave that
		// selection unchanged.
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
				// Only PDF_FREE shows the content editor and the report tables and hides the
				// remaining-text label; the other PDF variants keep the fixed layout.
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
				// Word, unlike Excel, shows the report table list next to the template file.
				panelReportTables.setVisible(true);
				lblFormatRemain.setVisible(true);
				break;
		}
	}

	/**
	 * Must stay the inverse of the first switch in setFormat: index 0 standard, 1 standard open, 2
	 * extended, 3 free. No selection (-1) or any other index falls back to PDF_STANDARD.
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
		CmsBasicSearch s = new CmsBasicSearch(project, project.getUser(), "form");
		s.setSort("el.title");
		ArrayList<CmsBasicElement> recs = s.search().getResultAsBasicElements();

		DefaultComboBoxModel<CmsBasicElement> model = (DefaultComboBoxModel) fldPdfFormulare.getModel();
		// Cleared first so that repeated calls replace the forms instead of appending them.
		// Entries arrive sorted by title.
		model.removeAllElements();
		for (CmsBasicElement be : recs) {
			model.addElement(be);
		}
	}

	private void loadSortOptions() {
		ArrayList<AttributeSqlPair> pairs = AttributeSqlPair.getPairsWithSqlSort(app);
		for (AttributeSqlPair p : pairs) {
			// Repeat count and repeat sort codes are never offered as sort options.
			if (p.getCode().equalsIgnoreCase("repeatcount") || p.getCode().equalsIgnoreCase("repeatsort")) {
                continue;
            }
			// Pairs without SQL skip the rewrites below but are still listed.
			if (p.getSql() != null) {
                switch (p.getSql()) {
                    case "locnumber":
                        // When location prefixes are used, the prefixed number keeps this entry
                        // under a new label. A plain "G.Nr" entry sorting by "number" is listed
                        // just before it.
                        if (app.getSettings().getLocationAttribute("prefixsuffix").isUsed()) {
                            p.setLabel("G.Nr+Präfix");
                            AttributeSqlPair p2 = new AttributeSqlPair("G.Nr", "number");
                            ((DefaultListModel) lstSortOptions2.getModel()).addElement(p2);
                        }	break;
                    case "plantitle":
                    case "plan":
                        // Plan entries sort by "plan.sort", the same column the presets below use.
                        p.setSql("plan.sort");
                        break;
                }
            }
			((DefaultListModel) lstSortOptions2.getModel()).addElement(p);
		}
		((DefaultListModel) lstSortOptions2.getModel()).addElement(new AttributeSqlPair("B.Nr", "observation.number"));

		boolean useLocationPrefix = app.getSettings().getLocationAttribute("prefixsuffix").isUsed();
		boolean useLocationSuffix = app.getSettings().getLocationAttribute("suffix").isUsed();
		// With prefix and suffix both in use this gives "ele.prenumber,ele.number,ele.postnumber";
		// with neither, just "ele.number".
		String numberSort = (useLocationPrefix ? "ele.prenumber," : "") + "ele.number" + (useLocationSuffix ? ",ele.postnumber" : "");
		// Starts with a comma because it is appended directly to numberSort. In every preset,
		// observation number and id break ties after the location number.
		String observationSort = ",observation.number,observation.idelement";

		fldSort.addItem(new AttributeSqlPair("Gebäude,Plan,Nummer", "building.title,plan.sort," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Gebäude,Plan,Gegenstand", "building.title,plan.sort,ele.titel," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Nummer (Gegenstand und Beobachtung)", numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Termin,Nummer", "observation.duedate," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Gruppe,Gegenstand", "locationgroup,ele.titel," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Gegenstand", "ele.titel," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Kontakt,Nummer", "contact.name," + numberSort + observationSort));
		fldSort.addItem(new AttributeSqlPair("Status,Nummer", "observation.done," + numberSort + observationSort));

		// The special entry carries no SQL and is offered only when the license level check for
		// FULL passes.
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL)) {
			fldSort.addItem(new AttributeSqlPair("<Spezielle Sortierung>", null));
		}
	}

	/**
	 * Displays the sort options
	 */
	private void showSortOptions() {
		// Relies on all three slots being non-null, which the constructor and setSort keep true.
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
		// order must be 0, 1 or 2. A null option clears that position.
		for (int ii = 0; ii < 3; ii++) {
			if (ii == order) {
				if (option == null) {
                    option = NONE_SORT;
                }
				sortOptions[ii] = option;
			} else {
				// Identity comparison: an option chosen for one position is cleared from the other
				// two, so the same instance never sorts twice. Two separate objects with equal
				// content are not detected.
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
		// The plan format, empty-plan and info stamp options only apply while plan export is
		// checked.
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
		// Values are appended to whatever the model already holds. split drops trailing empty
		// entries, and spaces around commas remain part of each value.
		String[] recordArray = records.split(",");
		for (String record : recordArray) {
			model.addElement(record);
		}
	}

}
