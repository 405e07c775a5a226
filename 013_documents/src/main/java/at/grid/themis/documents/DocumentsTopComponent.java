/*
 * Shows the project's "info" elements in a list and lets the user edit the selected one in a
 * detail form: title, document type, date, comment and attached files. The list is rebuilt by an
 * SQL search that can be filtered by the location selection and by document type. The search runs
 * when the window opens and when application-wide actions arrive through onAction. Choosing a row
 * runs showInfo, which loads the element into the shared information field and the form. Edits set
 * infoChanged, and changeInfo offers to save them before another row or a drop replaces the form.
 * applyChange and changeInfo copy the form into the element and save it, then call updateLists and
 * selectListEntry, which finds the row again by selectedInformationId.
 */
package at.grid.themis.documents;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.ontology.swing.CmsElementSwing;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.api.ThemisFileDialog;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.application.ui.ThemisDropTargetListener;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.Component;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.openide.windows.TopComponent;

/**
 * A NetBeans window with PERSISTENCE_ALWAYS, so writeProperties and readProperties are part of its
 * lifecycle. Because it implements ThemisActionListener, the registration in the constructor makes
 * onAction receive project and selection events from the rest of the application.
 */
@TopComponent.Description(preferredID = "DocumentsTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class DocumentsTopComponent extends TopComponent implements ThemisActionListener {

	/**
	 * Messages for dialogs, the window name and the tooltip come from the package's Bundle;
	 * ResourceBundle.getString throws MissingResourceException for an absent key.
	 */
	ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/documents/Bundle");
	/**
	 * Rows of lstInformation; updateLists clears and refills it, adding each element id only once.
	 */
	DefaultListModel<CmsElementSummary> documentsModel = new DefaultListModel<>();
	/**
	 * Uploads of the element in the detail form, shown in lstFiles; showInfo, addUploadsToList and
	 * clearInfo clear and refill it.
	 */
	DefaultListModel<UploadItem> elementModel = new DefaultListModel<>();

	/**
	 * Both are read once when the window is built. Most methods use the project field, while
	 * initialiseTopComponent asks app.getProject() again.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	/**
	 * Element currently bound to the detail form. After clearInfo it is null, so the next save,
	 * drop or file import first creates a fresh "info" element.
	 */
	private CmsInfo information;
	/**
	 * meta_id of the entry last shown or saved; after a list rebuild, selectListEntry uses it to
	 * select that row again. Deleting entries resets it.
	 */
	private String selectedInformationId = "";
	/**
	 * Dirty flag for the detail form. It is set by typing, date commits, document-type changes and
	 * file add/remove. updateLists, showInfo, the save paths and the clear and remove buttons
	 * reset it.
	 */
	private boolean infoChanged = false;
	private javax.swing.JButton btnAddDocument;
	private javax.swing.JButton btnAddNewInformation;
	private javax.swing.JButton btnClearInfo;
	private javax.swing.JButton btnRemoveDocument;
	private javax.swing.JButton btnRemoveInformation;
	private javax.swing.JButton btnSaveChanges;
	private javax.swing.JButton btnShowDocument;
	private org.jdesktop.swingx.JXDatePicker fldDate;
	private javax.swing.JComboBox fldDocTypeEntry;
	private javax.swing.JComboBox fldDocTypeSort;
	private javax.swing.JTextArea fldInfo;
	private javax.swing.JComboBox<String> fldSelection;
	private javax.swing.JTextField fldTitle;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JLabel jLabel6;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JLabel jLabel8;
	private javax.swing.JLabel jLabel9;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel4;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JScrollPane jScrollPane3;
	private javax.swing.JScrollPane jScrollPane4;
	private javax.swing.JList lstFiles;
	private javax.swing.JList lstInformation;
	private javax.swing.JPanel panelDetail;
	private javax.swing.JPanel panelMain;

	/**
	 * Builds the Swing tree, names the window, attaches drop handling to both lists and registers
	 * for application actions. The lists stay empty until componentOpened or a PROJECT_OPENED
	 * action calls initialiseTopComponent.
	 */
	public DocumentsTopComponent() {
		ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
		THEMIS.getLicense();
		// Must run before anything below, because lstFiles, lstInformation, fldInfo and
		// fldDocTypeSort are null until initComponents creates them.
		initComponents();

		setName(bundle.getString("CTL_DocumentsAction"));
		setToolTipText(bundle.getString("HINT_DocumentsTopComponent"));
		// Marks the window as not closable by the user, so componentClosed is not expected in
		// normal use.
		putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);

		/** DocDrop **/
		new DropTarget(lstFiles, new ThemisDropTargetListener(true, false) {
			@Override
			public void dropFileAction(File f, DropTargetDropEvent event) {
				// With no entry loaded, the files go to a new, unsaved element. It is written only
				// through the save buttons or the changeInfo prompt.
				if (information == null) {
					information = (CmsInfo) project.createElement("info");
				}
				information.getUploadAttribute("files").addUpload(f);
				// Marks the form dirty, so leaving this entry by selection or drop triggers the
				// save prompt.
				infoChanged = true;
				addUploadsToList();
			}
		});
		
		/** InformationDrop **/
		new DropTarget(lstInformation, new ThemisDropTargetListener(true, false) {
			@Override
			public void dropFileAction(File f, DropTargetDropEvent event) {
				// Pending edits are offered for saving first, because information is replaced on
				// the next line and the edits would otherwise be lost.
				if (infoChanged) {
					changeInfo();
				}
				information = (CmsInfo) project.createElement("info");
				information.setAttributeValue("title", f.getName());
				// The document type comes from the list filter combo, so a dropped entry matches
				// the filter currently shown. A record with a negative id is not written, which
				// leaves the type unset.
				KeytableRecord rec = (KeytableRecord) fldDocTypeSort.getSelectedItem();
				if (rec.id >= 0) {
					information.getKeyAttribute("documenttype").setValue(rec.id);
				}
				information.getUploadAttribute("files").addUpload(f);
				information.save();
				// The list is rebuilt so the saved element can appear. selectListEntry then
				// restores the selection held in selectedInformationId.
				updateLists();
				selectListEntry();
			}
		});

		// register this component to do actions from outside
		ThemisActionProvider.getInstance().register(this);

		// Both lists get drag scrolling from DragScrollHandler with the same two flags.
		new DragScrollHandler(lstFiles, true, true);
		new DragScrollHandler(lstInformation, true, true);

		THEMIS.removeUsualTabBehavior(fldInfo);

		// Both lists draw their entries with SimpleTextRenderer, whatever the element type
		// (CmsElementSummary or UploadItem).
		lstFiles.setCellRenderer(new SimpleTextRenderer());
		lstInformation.setCellRenderer(new SimpleTextRenderer());

		ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
	}

	/**
	 * Maps application actions to refreshes. Opening a project or changing settings reinitialises
	 * the window, including the document type combos. Selection changes and saves elsewhere only
	 * re-run the search.
	 */
	@Override
	public void onAction(ThemisAction action) {
		// updateLists empties the list here because project.isOpen() is false. Resetting
		// infoChanged afterwards stops a save prompt for a project that is gone.
		if (action.is(ThemisAction.PROJECT_CLOSED)) {
			updateLists();
			enableTopComponent(false);
			infoChanged = false;

		} else if (action.is(ThemisAction.PROJECT_OPENED)) {
			// A full initialise is needed here rather than updateLists alone, because the document
			// type keytables must be loaded from the newly opened project.
			initialiseTopComponent();

		} else if (action.is(ThemisAction.LOCATION_SELECTED) || action.is(ThemisAction.LOCATION_SELECTED_IN_LIST)) {
			// In "selection" mode the search depends on the selected location ids, so any location
			// selection change re-runs it. In "all" mode the result is the same but the query
			// still runs.
			updateLists();

		} else if (action.is(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED)) {
			updateLists();

		} else if (action.is(ThemisAction.SETTINGS_CHANGED)) {
			// Settings can change language and keytables, so the combos are reloaded along with
			// the list.
			initialiseTopComponent();

		} else if (action.is(ThemisAction.INFORMATION_SAVED)) {
			// changeInfo fires this action itself after saving, so a prompted save in this window
			// also arrives here and rebuilds the list once more.
			updateLists();
		}
	}

	/*
	 * enables and fills the top component, but only when project is opened
	 */
	private void initialiseTopComponent() {
		// Order matters. The keytables are loaded before updateLists, because updateLists reads
		// the selected index of fldDocTypeSort. enableComponents selects row 0 of a non-empty
		// list, which runs the selection listener and so showInfo.
		if (app.getProject() != null && app.getProject().isOpen()) {
			enableTopComponent(true);
			loadKeytable("documenttype", fldDocTypeSort);
			loadKeytable("documenttype", fldDocTypeEntry);
			updateLists();
			enableComponents();
			// set information if there is selection for edit and save action
			if (lstInformation.getSelectedIndex() != -1) {
				CmsElementSummary ele = (CmsElementSummary) lstInformation.getSelectedValue();
				information = (CmsInfo) ele.getElement();
				selectedInformationId = information.getAttributeValue("meta_id");
			}

		} else {
			enableTopComponent(false);
		}
	}

	/*
	 * enable and disable components depending on the documentsModel
	 */
	private void enableComponents() {
		// With entries, selecting row 0 fills the detail form through lstInformationValueChanged.
		// The remove, add, import and clear buttons are switched on.
		if (!documentsModel.isEmpty()) {
			lstInformation.setSelectedIndex(0);
			btnRemoveInformation.setEnabled(true);
			btnAddNewInformation.setEnabled(true);
			btnAddDocument.setEnabled(true);
			btnClearInfo.setEnabled(true);

		} else {
			// With no entries the form is opened for a new entry. Show, remove-file and
			// save-changes stay off because no stored element is loaded.
			fldTitle.setEnabled(true);
			fldDocTypeEntry.setEnabled(true);
			fldInfo.setEnabled(true);
			fldDate.setEnabled(true);
			// only insert from here
			btnAddDocument.setEnabled(true);
			btnAddNewInformation.setEnabled(true);
			btnClearInfo.setEnabled(true);
			btnShowDocument.setEnabled(false);
			btnRemoveDocument.setEnabled(false);
			btnSaveChanges.setEnabled(false);
		}
		// Checked last so a restricted license overrides both branches above and turns off every
		// writing button.
		if (ThemisLicense.isLessThanSpecialApplication(app)) {
			btnAddDocument.setEnabled(false);
			btnAddNewInformation.setEnabled(false);
			btnClearInfo.setEnabled(false);
			btnRemoveInformation.setEnabled(false);
			btnRemoveDocument.setEnabled(false);
			btnSaveChanges.setEnabled(false);
		}
	}

	/*
	 * fills the documentmodel for JList lstInformation
	 * is triggered by:
	 * > ThemisAction.LOCATION_SELECTED_IN_LIST
	 * > => this happens when clicking on "information1" in "Kulturelle Orte"
	 * > => causes documentsModel to be filled with elements of table info
	 * 
	 * > ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED (when table of objects is filtered)
	 * > => documentsList is filled with elements, which are linked to a selection of objects
	 */
	public void updateLists() {
		// fldSelection holds two entries, built in initComponents. Index 0 lists all entries;
		// index 1 limits the list to the location selection.
		boolean showSelected = fldSelection.getSelectedIndex() > 0; // 0= documentlist complete, 1= for selection

		// Cleared before the search, so a closed project leaves an empty list. Removing the
		// selected row can fire the selection listener. While infoChanged is still set, that
		// listener reaches changeInfo before the list is refilled.
		documentsModel.clear();
		if (project.isOpen()) {
			// search for infoelements which are related to object or with observation which are related to object
			CmsElement info = project.getDefaultElement("info");
			CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
			s.setElementtypes("info");
			s.addSelectMeta();

			s.addSelectAttribute(info.getAttribute("hasfiles"));

			if (showSelected) {
				// The where clause below names objectrel and observationsrel, so these two
				// relation selects must stay together with it.
				s.addSelectAttribute(info.getAttribute("object"));
				s.addSelectAttribute(info.getAttribute("observations")); 
				// Einträge which aktuell in der Qualitätssicherung angezeigt werden
				ArrayList<Long> ids = project.getSelectionManager().getSelectedLocationIds(); 
				if (!ids.isEmpty()) {
					// An entry qualifies if it is related directly to a selected location. It also
					// qualifies if one of its observations is the target of a locationobservation
					// relation that starts at a selected location.
					String idsString = Util.toSqlString(ids);
					s.addWhere("(objectrel.elementFrom IN " + idsString
							+ " OR observationsrel.elementFrom IN (select elementto from tdtarelation where elementfrom in " + idsString + " and relationcode='locationobservation'))");
				} else {
					s.addWhereRelationId(info.getAttribute("observations"), "IN", Util.toSqlString(ids));
				}
			}

			// Index 0 of the type combo is the leading entry that showInfo also treats as "no
			// type". Only a real type adds the filter, with its key id appended as a number.
			if (fldDocTypeSort.getSelectedIndex() > 0) {
				long keyId = ((KeytableRecord) fldDocTypeSort.getSelectedItem()).id;
				s.addWhere("ele.iddocumenttype=" + keyId);
			}

			// Sorting on the upper-cased title makes the order case-insensitive, so "alpha" and
			// "Alpha" sort together.
			s.setSort("upper(el.title)");
			SearchResult result = s.search();
			// These are two views of the same result. The loop below counts records but reads
			// summaries, so it relies on both lists having the same length.
			ArrayList<CmsElementSummary> elements = result.getResultAsElementSummary();
			List<DataRecord> recs = result.getResult();

			// delete same entries
			ArrayList<Long> infoIds = new ArrayList<>();
			for (int ii = 0; ii < recs.size(); ii++) {
				if (!infoIds.contains(elements.get(ii).getId())) {
					documentsModel.addElement(elements.get(ii));
					infoIds.add(elements.get(ii).getId());
				}
			}
		}
		lstInformation.setModel(documentsModel);

		// enable/disable buttons
		if (lstInformation.getSelectedIndex() == -1) {
			btnRemoveInformation.setEnabled(false);
		}
		// The flag is reset after the rebuild, so edits still in the form are no longer treated as
		// unsaved.
		infoChanged = false;
	}

	/**
	 * Writes the form into information and saves it. With createNew true it makes a new entry;
	 * with false it updates the loaded one. Both paths log the action, rebuild the list and select
	 * the saved entry again.
	 */
	private void applyChange(boolean createNew) {
		// Quietly does nothing without an open project or with a license below the special
		// application level. Callers have already checked the title.
		if (!project.isOpen() || ThemisLicense.isLessThanSpecialApplication(app)) {
			return;
		}
		if (information == null) {
			information = (CmsInfo) project.createElement("info");
		}
		// An empty type combo selection is stored as -1.
		information.setAttributeValue("title", fldTitle.getText());
		information.getDateAttribute("date").setDate(fldDate.getDate());
		information.setAttributeValue("comment", fldInfo.getText());
		KeytableRecord rec = (KeytableRecord) fldDocTypeEntry.getSelectedItem();
		information.getKeyAttribute("documenttype").setValue(rec == null ? -1 : rec.id);

		// A new entry starts without object and observation relations, so it is not linked to
		// whatever the loaded entry was linked to.
		if (createNew) {
			information.getRelationAttribute("object").clear();
			information.getRelationAttribute("observations").clear();
			// A brand-new element, for example after clearInfo, is saved directly. An element
			// loaded from the list goes through saveCopy instead of save.
			if (information.isNew()) {
				information.save();
			} else {
				information.saveCopy();
			}
			project.createActionLog("document_create", information.getId(), "");
		} else {
			information.save();
			project.createActionLog("document_edit", information.getId(), "");
		}
		// store actual id of information, which is shown in detail panel
		selectedInformationId = information.getAttributeValue("meta_id");
		// Reset before updateLists, so the selection changes the rebuild causes do not open the
		// changeInfo prompt.
		infoChanged = false;
		updateLists();
		selectListEntry();
	}

	/*
	 * gets data to delete from DB and triggers the deleting
	 * called by:
	 * > btnRemoveInformation.pressed
	 */
	private void removeSelectedDocument() {
		// The license check comes before the project and selection checks. All three return
		// without a dialog.
		if (ThemisLicense.isLessThanSpecialApplication(app)) {
			return;
		}
		if (!project.isOpen() || lstInformation.isSelectionEmpty()) {
			return;
		}
		// The list allows several selected rows. The count chooses between the singular and plural
		// confirmation text; remove stays false if the user declines.
		List<CmsElementSummary> elements = lstInformation.getSelectedValuesList();
		boolean remove = false;

		if (elements.size() == 1) {
			remove = Dialogs.getInstance().showConfirmDialog(bundle.getString("DocumentsTopComponent.deleteEntry.text"), bundle.getString("DocumentsTopComponent.deleteEntryShort.text"));
		}
		if (elements.size() > 1) {
			remove = Dialogs.getInstance().showConfirmDialog(bundle.getString("DocumentsTopComponent.deleteEntryPlural.text"), bundle.getString("DocumentsTopComponent.deleteEntryShortPlural.text"));
		}
		if (remove) {
			// delete from database
			for (CmsElementSummary ele : elements) {
				// Each selected entry is moved to the trash and logged separately, so three
				// selected rows produce three trash calls and three "document_delete" logs.
				CmsElement.moveToTrash(project, ele.getId(), project.getUser());
				project.createActionLog("document_delete", ele.getId(), "");
			}
			selectedInformationId = "";
			updateLists();
		}
		// enable appropriate buttons
		if (documentsModel.isEmpty()) {
			enableComponents();

		} else {
			lstInformation.setSelectedIndex(0);
			// set information if there is selection for edit and save action
			CmsElementSummary element = (CmsElementSummary) lstInformation.getSelectedValue();
			information = (CmsInfo) element.getElement();
			selectedInformationId = information.getAttributeValue("meta_id");
		}
	}

	/*
	 * show information for detailview
	 * triggered by:
	 * > selection change in the information list
	 * clears the panel when no information is given
	 */
	private void showInfo(CmsElementSummary ele) {
		// A null summary, for example after the list is cleared, empties the form through
		// clearInfo instead.
		if (ele != null) {
			fldTitle.setEnabled(true);
			fldInfo.setEnabled(true);
			fldDate.setEnabled(true);
			lstFiles.setEnabled(true);
			// only insert from here
			btnAddDocument.setEnabled(true);
			btnSaveChanges.setEnabled(true);

			// From here information is the element that later saves, drops and file imports act
			// on.
			information = (CmsInfo) ele.getElement();
			selectedInformationId = information.getAttributeValue("meta_id"); // important for updating panel

			fldTitle.setText(information.getTitle());
			fldInfo.setText(information.getAttributeValue("comment"));
			fldDate.setDate(information.getDateAttribute("date").getDate());
			// documenttyp
			try {
				// The stored key id is looked up in the project keytable. A negative index is
				// treated as "not in the keytable" and selects the leading entry.
				int keyId = (int) information.getKeyAttribute("documenttype").getId();
				int keyIdx = app.getProject().getKeytable("documenttype").getIndex(keyId);
				if (keyIdx >= 0) {
					// The combo has one leading entry before the keytable rows, so keytable
					// position 2 maps to combo index 3.
					fldDocTypeEntry.setSelectedIndex(keyIdx + 1);
				} else {
					fldDocTypeEntry.setSelectedIndex(0);
				}

			} catch (Exception ex) {
				Dialogs.getInstance().showErrorDialog(bundle.getString("DocumentsTopComponent.errorReadingDocType.text"), ex);
			}

			// fill file list
			elementModel.clear();
			for (UploadItem item : information.getUploadAttribute("files").getUploadItems()) {
				elementModel.addElement(item);
			}
			lstFiles.setModel(elementModel);

			// enable buttons
			if (lstInformation.getSelectedIndex() != -1) {
				// Removing the entry also needs the license, while the show button below only
				// needs a selected file.
				btnRemoveInformation.setEnabled(!ThemisLicense.isLessThanSpecialApplication(app));
			} else {
				btnRemoveInformation.setEnabled(false);
			}
			if (lstFiles.getSelectedIndex() != -1) {
				btnRemoveDocument.setEnabled(!ThemisLicense.isLessThanSpecialApplication(app));
				btnShowDocument.setEnabled(true);
			} else {
				btnRemoveDocument.setEnabled(false);
				btnShowDocument.setEnabled(false);
			}

		} else {
			clearInfo();
		}
		// Setting the type combo above fires fldDocTypeEntryItemStateChanged, which marks the form
		// dirty. Resetting here keeps a freshly loaded entry from counting as edited.
		infoChanged = false;
	}

	/*
	 * clears the information view for new entry
	 */
	private void clearInfo() {
		// Dropping the element reference makes the next save or import create a new element.
		// Selection, buttons and infoChanged are left to the callers.
		if (information != null) {
			information = null;
		}

		fldTitle.setText("");
		fldInfo.setText("");
		fldDate.setDate(null);
		// Index 0 is the leading "no type" entry. This fires the item listener and sets
		// infoChanged, so callers reset the flag afterwards.
		fldDocTypeEntry.setSelectedIndex(0);
		elementModel.clear();
	}

	/*
	 * (dis-)enables the topcomponent
	 * bool: true= enable
	 * 		 false= disable
	 */
	private void enableTopComponent(boolean enabled) {
		// Component.setEnabled does not cascade. Only the direct children of these three panels
		// change; controls nested in jPanel4, jPanel5 and the scroll panes keep their own state.
		for (Component c : panelMain.getComponents()) { // Information List
			c.setEnabled(enabled);
		}
		for (Component c : panelDetail.getComponents()) { // Information Detail
			c.setEnabled(enabled);
		}
		for (Component c : jPanel3.getComponents()) {	// Buttons
			c.setEnabled(enabled);
		}
	}
     
	/*
	 * re-selects the list entry whose id is stored in selectedInformationId
	 */
	private void selectListEntry() {
		// Scans the rows in order and selects the first whose meta_id matches. If none matches,
		// the selection is left as it is. A match fires the selection listener and so showInfo.
		for (int ii = 0; ii < documentsModel.getSize(); ii++) {
			CmsElementSummary ele = documentsModel.getElementAt(ii);
			CmsInfo temp = (CmsInfo) ele.getElement();
			if (selectedInformationId.equals(temp.getAttributeValue("meta_id"))) {
				lstInformation.setSelectedIndex(ii);
				break;
			}
		}
	}

	/**
	 * Builds a single scroll pane around panelMain. Top to bottom it holds a heading, the filter
	 * panel jPanel4, the entry list, jPanel5 with clear and remove, and panelDetail with the form,
	 * the file list and its buttons, and jPanel3 with add and save. It also wires each control to
	 * its handler method below.
	 */
	private void initComponents() {

		jScrollPane1 = new javax.swing.JScrollPane();
		panelMain = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		jPanel4 = new javax.swing.JPanel();
		jLabel9 = new javax.swing.JLabel();
		fldSelection = new javax.swing.JComboBox<>();
		jLabel8 = new javax.swing.JLabel();
		fldDocTypeSort = new javax.swing.JComboBox<>();
		jScrollPane2 = new javax.swing.JScrollPane();
		lstInformation = new javax.swing.JList<>();
		jPanel5 = new javax.swing.JPanel();
		btnRemoveInformation = new javax.swing.JButton();
		btnClearInfo = new javax.swing.JButton();
		panelDetail = new javax.swing.JPanel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		fldTitle = new javax.swing.JTextField();
		jLabel7 = new javax.swing.JLabel();
		fldDocTypeEntry = new javax.swing.JComboBox<>();
		jLabel6 = new javax.swing.JLabel();
		fldDate = new org.jdesktop.swingx.JXDatePicker();
		jLabel4 = new javax.swing.JLabel();
		jScrollPane3 = new javax.swing.JScrollPane();
		fldInfo = new javax.swing.JTextArea();
		jLabel5 = new javax.swing.JLabel();
		jScrollPane4 = new javax.swing.JScrollPane();
		lstFiles = new javax.swing.JList<>();
		btnAddDocument = new javax.swing.JButton();
		btnShowDocument = new javax.swing.JButton();
		btnRemoveDocument = new javax.swing.JButton();
		jPanel3 = new javax.swing.JPanel();
		btnAddNewInformation = new javax.swing.JButton();
		btnSaveChanges = new javax.swing.JButton();

		setMaximumSize(new java.awt.Dimension(600, 32767));
		setMinimumSize(new java.awt.Dimension(10, 0));
		setPreferredSize(new java.awt.Dimension(420, 598));

		jScrollPane1.setMinimumSize(new java.awt.Dimension(10, 20));
		// A 16-pixel step per scroll-wheel or arrow click.
		jScrollPane1.getVerticalScrollBar().setUnitIncrement(16);

		// panelMain asks for 690 pixels, more than the window's preferred 598, so at its preferred
		// size the outer pane scrolls vertically.
		panelMain.setPreferredSize(new java.awt.Dimension(0, 690));

		panelMain.setLayout(new java.awt.GridBagLayout());

		jLabel1.setFont(THEMIS.fontSubheading);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel1.text")); // NOI18N
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelMain.add(jLabel1, gridBagConstraints);

		jPanel4.setLayout(new java.awt.GridBagLayout());

		jLabel9.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel9, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel9.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel4.add(jLabel9, gridBagConstraints);

		fldSelection.setFont(THEMIS.fontList);
		// The order of these two texts defines the index test in updateLists: 0 means all entries,
		// 1 means the selection.
		fldSelection.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{project.getResourceText("documents.link.all"), project.getResourceText("documents.link.selection")}));
		fldSelection.setMinimumSize(new java.awt.Dimension(100, 35));
		fldSelection.setPreferredSize(new java.awt.Dimension(100, 35));
		// A JComboBox item listener gets a DESELECTED and a SELECTED event for one change, so
		// choosing an entry runs updateLists twice.
		fldSelection.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				fldSelectionItemStateChanged(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel4.add(fldSelection, gridBagConstraints);

		jLabel8.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel8, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel8.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel4.add(jLabel8, gridBagConstraints);

		fldDocTypeSort.setFont(THEMIS.fontList);
		fldDocTypeSort.setMinimumSize(new java.awt.Dimension(100, 35));
		fldDocTypeSort.setPreferredSize(new java.awt.Dimension(100, 35));
		// Same double event as fldSelection: each new type filter re-runs the search twice.
		fldDocTypeSort.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				fldDocTypeSortItemStateChanged(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel4.add(fldDocTypeSort, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelMain.add(jPanel4, gridBagConstraints);

		jScrollPane2.setMinimumSize(new java.awt.Dimension(10, 20));

		lstInformation.setFont(THEMIS.fontList);
		lstInformation.setModel(documentsModel);
		// The listener does not check getValueIsAdjusting, so dragging across rows can call
		// lstInformationValueChanged for each row passed.
		lstInformation.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				lstInformationValueChanged(evt);
			}
		});
		jScrollPane2.setViewportView(lstInformation);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelMain.add(jScrollPane2, gridBagConstraints);

		jPanel5.setLayout(new java.awt.GridBagLayout());

		btnRemoveInformation.setFont(THEMIS.fontButton);
		btnRemoveInformation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/remove24.gif"))); // NOI18N
		org.openide.awt.Mnemonics.setLocalizedText(btnRemoveInformation, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnRemoveInformation.text")); // NOI18N
		btnRemoveInformation.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnRemoveInformation.toolTipText")); // NOI18N
		btnRemoveInformation.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
		// The buttons start disabled. enableComponents and showInfo switch them on once a project
		// is open.
		btnRemoveInformation.setEnabled(false);
		btnRemoveInformation.setMinimumSize(new java.awt.Dimension(100, 35));
		btnRemoveInformation.setPreferredSize(new java.awt.Dimension(100, 35));
		btnRemoveInformation.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnRemoveInformationActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel5.add(btnRemoveInformation, gridBagConstraints);

		btnClearInfo.setFont(THEMIS.fontButton);
		btnClearInfo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/add24.gif"))); // NOI18N
		org.openide.awt.Mnemonics.setLocalizedText(btnClearInfo, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnClearInfo.text")); // NOI18N
		btnClearInfo.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnClearInfo.toolTipText")); // NOI18N
		btnClearInfo.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
		btnClearInfo.setEnabled(false);
		btnClearInfo.setMinimumSize(new java.awt.Dimension(100, 35));
		btnClearInfo.setPreferredSize(new java.awt.Dimension(100, 35));
		btnClearInfo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnClearInfoActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel5.add(btnClearInfo, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
		panelMain.add(jPanel5, gridBagConstraints);

		panelDetail.setLayout(new java.awt.GridBagLayout());

		jLabel2.setFont(THEMIS.fontLabelBigBold);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel2.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jLabel2, gridBagConstraints);

		jLabel3.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel3.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jLabel3, gridBagConstraints);

		fldTitle.setFont(THEMIS.fontTextfield);
		fldTitle.setText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.fldTitle.text")); // NOI18N
		fldTitle.setMaximumSize(null);
		fldTitle.setMinimumSize(new java.awt.Dimension(100, 35));
		fldTitle.setPreferredSize(new java.awt.Dimension(100, 35));
		// keyTyped marks the form dirty. keyReleased enables the save button, even in new-entry
		// mode where enableComponents had turned it off.
		fldTitle.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent evt) {
				fldTitleKeyReleased(evt);
			}
			public void keyTyped(java.awt.event.KeyEvent evt) {
				fldTitleKeyTyped(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(fldTitle, gridBagConstraints);

		jLabel7.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel7, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel7.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jLabel7, gridBagConstraints);

		fldDocTypeEntry.setFont(THEMIS.fontList);
		fldDocTypeEntry.setMaximumSize(null);
		fldDocTypeEntry.setMinimumSize(new java.awt.Dimension(100, 35));
		fldDocTypeEntry.setPreferredSize(new java.awt.Dimension(100, 35));
		// Fires on programmatic changes too, such as setSelectedIndex in showInfo and clearInfo,
		// which is why those paths reset infoChanged afterwards.
		fldDocTypeEntry.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				fldDocTypeEntryItemStateChanged(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(fldDocTypeEntry, gridBagConstraints);

		jLabel6.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel6.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jLabel6, gridBagConstraints);

		fldDate.setFont(THEMIS.fontTextfield);
		fldDate.setMaximumSize(null);
		fldDate.setMinimumSize(new java.awt.Dimension(100, 35));
		fldDate.setPreferredSize(new java.awt.Dimension(100, 35));
		// The date picker fires its action when a date is committed, and that marks the form
		// dirty.
		fldDate.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				fldDateActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(fldDate, gridBagConstraints);

		jLabel4.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel4.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jLabel4, gridBagConstraints);

		jScrollPane3.setMinimumSize(new java.awt.Dimension(100, 100));
		jScrollPane3.setPreferredSize(new java.awt.Dimension(100, 100));

		fldInfo.setColumns(20);
		fldInfo.setFont(THEMIS.fontTextfield);
		fldInfo.setLineWrap(true);
		fldInfo.setRows(2);
		fldInfo.setTabSize(4);
		fldInfo.setWrapStyleWord(true);
		fldInfo.setMinimumSize(new java.awt.Dimension(5, 16));
		// Only typed keys mark the comment dirty.
		fldInfo.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyTyped(java.awt.event.KeyEvent evt) {
				fldInfoKeyTyped(evt);
			}
		});
		jScrollPane3.setViewportView(fldInfo);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jScrollPane3, gridBagConstraints);

		jLabel5.setFont(THEMIS.fontLabel);
		org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.jLabel5.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		// The files label and list span three grid rows, so the three file buttons placed in
		// column 2 stack beside the list.
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jLabel5, gridBagConstraints);

		jScrollPane4.setFont(THEMIS.fontLabel);
		jScrollPane4.setMinimumSize(new java.awt.Dimension(10, 20));

		lstFiles.setFont(THEMIS.fontList);
		lstFiles.setModel(elementModel);
		// The mouse listener handles double-click opening; the selection listener switches the
		// file buttons.
		lstFiles.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				lstFilesMousePressed(evt);
			}
		});
		lstFiles.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
				lstFilesValueChanged(evt);
			}
		});
		jScrollPane4.setViewportView(lstFiles);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridheight = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(jScrollPane4, gridBagConstraints);

		btnAddDocument.setFont(THEMIS.fontButton);
		org.openide.awt.Mnemonics.setLocalizedText(btnAddDocument, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnAddDocument.text")); // NOI18N
		btnAddDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnAddDocument.toolTipText")); // NOI18N
		btnAddDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
		btnAddDocument.setEnabled(false);
		btnAddDocument.setMinimumSize(new java.awt.Dimension(80, 30));
		btnAddDocument.setPreferredSize(new java.awt.Dimension(80, 30));
		btnAddDocument.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAddDocumentActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(btnAddDocument, gridBagConstraints);

		btnShowDocument.setFont(THEMIS.fontButton);
		org.openide.awt.Mnemonics.setLocalizedText(btnShowDocument, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnShowDocument.text")); // NOI18N
		btnShowDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnShowDocument.toolTipText")); // NOI18N
		btnShowDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
		btnShowDocument.setEnabled(false);
		btnShowDocument.setMinimumSize(new java.awt.Dimension(80, 30));
		btnShowDocument.setPreferredSize(new java.awt.Dimension(80, 30));
		btnShowDocument.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnShowDocumentActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
		panelDetail.add(btnShowDocument, gridBagConstraints);

		btnRemoveDocument.setFont(THEMIS.fontButton);
		org.openide.awt.Mnemonics.setLocalizedText(btnRemoveDocument, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnRemoveDocument.text")); // NOI18N
		btnRemoveDocument.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnRemoveDocument.toolTipText")); // NOI18N
		btnRemoveDocument.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
		btnRemoveDocument.setEnabled(false);
		btnRemoveDocument.setMinimumSize(new java.awt.Dimension(80, 30));
		btnRemoveDocument.setPreferredSize(new java.awt.Dimension(80, 30));
		btnRemoveDocument.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnRemoveDocumentActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		panelDetail.add(btnRemoveDocument, gridBagConstraints);

		jPanel3.setLayout(new java.awt.GridBagLayout());

		btnAddNewInformation.setFont(THEMIS.fontButton);
		btnAddNewInformation.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/add2_24.gif"))); // NOI18N
		org.openide.awt.Mnemonics.setLocalizedText(btnAddNewInformation, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnAddNewInformation.text")); // NOI18N
		btnAddNewInformation.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnAddNewInformation.toolTipText")); // NOI18N
		btnAddNewInformation.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
		btnAddNewInformation.setEnabled(false);
		btnAddNewInformation.setMaximumSize(null);
		btnAddNewInformation.setMinimumSize(new java.awt.Dimension(100, 35));
		btnAddNewInformation.setPreferredSize(new java.awt.Dimension(100, 35));
		btnAddNewInformation.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnAddNewInformationActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel3.add(btnAddNewInformation, gridBagConstraints);

		btnSaveChanges.setFont(THEMIS.fontButton);
		btnSaveChanges.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/confirm24.gif"))); // NOI18N
		org.openide.awt.Mnemonics.setLocalizedText(btnSaveChanges, org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnSaveChanges.text")); // NOI18N
		btnSaveChanges.setToolTipText(org.openide.util.NbBundle.getMessage(DocumentsTopComponent.class, "DocumentsTopComponent.btnSaveChanges.toolTipText")); // NOI18N
		btnSaveChanges.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
		btnSaveChanges.setEnabled(false);
		btnSaveChanges.setMaximumSize(null);
		btnSaveChanges.setMinimumSize(new java.awt.Dimension(100, 35));
		btnSaveChanges.setPreferredSize(new java.awt.Dimension(100, 35));
		btnSaveChanges.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnSaveChangesActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		jPanel3.add(btnSaveChanges, gridBagConstraints);

		// The add and save button row spans the full width at the bottom of the detail panel.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		panelDetail.add(jPanel3, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		panelMain.add(panelDetail, gridBagConstraints);

		jScrollPane1.setViewportView(panelMain);

		// jScrollPane1 fills the window in both directions. The default size of 420 by 598 matches
		// the preferred size set at the top of this method.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 598, Short.MAX_VALUE)
		);
	}//GEN-END:initComponents

	private void btnAddNewInformationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddNewInformationActionPerformed

		// Without a project or with a viewer license, nothing happens and no message is shown.
		if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		// mandatory title
		if (fldTitle.getText().equals("")) {
			Dialogs.getInstance().showInfoDialog(bundle.getString("DocumentsTopComponent.mandatoryTitle.text"));
			infoChanged = false;
			return;
		}
		applyChange(true);
	}//GEN-LAST:event_btnAddNewInformationActionPerformed

	/**
	 * Resetting the flag first means the row changes inside removeSelectedDocument do not prompt
	 * to save edits to an entry that is about to be deleted.
	 */
	private void btnRemoveInformationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveInformationActionPerformed

		if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		infoChanged = false;
		removeSelectedDocument();
	}//GEN-LAST:event_btnRemoveInformationActionPerformed

	private void lstInformationValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstInformationValueChanged
		// When this runs the selection has already moved, but the form and information still hold
		// the previous entry, so changeInfo saves that one.
		if (infoChanged) {
			changeInfo();
		}
		// Reads the selection as it stands after changeInfo, which may have rebuilt the list and
		// selected another row.
		CmsElementSummary ele = ((CmsElementSummary) lstInformation.getSelectedValue());
		showInfo(ele);	
	}//GEN-LAST:event_lstInformationValueChanged

	private void btnAddDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddDocumentActionPerformed
		try {
			// Opens a file chooser in OPEN mode, starting in the folder last used for document
			// imports.
			List<File> files = new ThemisFileDialog(
					bundle.getString("DocumentsTopComponent.chooseFile.text"),
					ThemisFileDialog.DIALOGTYPE.OPEN,
					app.getDocumentImportFolder(),
					null,
					null,
					null,
					false).getSelectedFiles();
			if (files != null && files.size() > 0)	{
				if (information == null)	{ // only importing without editing information
					information = (CmsInfo) project.createElement("info");
				}
				// Every chosen file is attached to the same element and the file list is
				// refreshed. Nothing is saved until a save or the changeInfo prompt.
				for (File f : files) {
					information.getUploadAttribute("files").addUpload(f);
					addUploadsToList();
					infoChanged = true;
				}
				// The first chosen file is passed back so the next import dialog starts in the
				// same place.
				app.setDocumentImportFolder(files.get(0));
			}
		} catch (Exception e)	{
		}
	}//GEN-LAST:event_btnAddDocumentActionPerformed

	private void lstFilesValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_lstFilesValueChanged
		// Show and remove are enabled whenever a file row is selected.
		if (lstFiles.getSelectedIndex() != -1) {
			btnRemoveDocument.setEnabled(true);
			btnShowDocument.setEnabled(true);
		} else {
			btnRemoveDocument.setEnabled(false);
			btnShowDocument.setEnabled(false);
		}
	}//GEN-LAST:event_lstFilesValueChanged

	private void btnShowDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnShowDocumentActionPerformed

		try	{
			UploadItem selectedItem = (UploadItem) lstFiles.getSelectedValue();
			File f = selectedItem.getFile();
			// Checks existence through getFile, then opens getAbsolutePath with the operating
			// system's default application via java.awt.Desktop. A missing file shows the
			// project's error text.
			if (f.exists())	{
				java.awt.Desktop dt = java.awt.Desktop.getDesktop();
				dt.open(new File(selectedItem.getAbsolutePath()));
			} else {
				Dialogs.getInstance().showErrorDialog(project.getResourceText("error.projectlibrary-file-not-found"));
			}
		} catch (IOException e) {}
	}//GEN-LAST:event_btnShowDocumentActionPerformed

	private void btnRemoveDocumentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveDocumentActionPerformed
		try	{
			List<UploadItem> uploadItems = lstFiles.getSelectedValuesList();
			boolean remove = false;
			// The selection size chooses singular or plural wording. With no selected file, remove
			// stays false and nothing changes.
			if (uploadItems.size() == 1)	{
				remove = Dialogs.getInstance().showConfirmDialog(
						bundle.getString("DocumentsTopComponent.deleteFile.text"), 
						bundle.getString("DocumentsTopComponent.deleteFileShort.text"));
			}
			else if (uploadItems.size() > 1)	{
				remove = Dialogs.getInstance().showConfirmDialog(
						bundle.getString("DocumentsTopComponent.deleteFilePlural.text"), 
						bundle.getString("DocumentsTopComponent.deleteFileShortPlural.text"));
			}
			if (remove)	{
				for (UploadItem uploadItem : uploadItems)	{
					// Uploads are removed only from the element in memory. infoChanged is set so
					// the removal is written by the next save or the prompt.
					information.getUploadAttribute("files").deleteUpload(uploadItem);
				}
				addUploadsToList();
				infoChanged = true;
			}
		} catch (Exception e) {}
	}//GEN-LAST:event_btnRemoveDocumentActionPerformed

	private void lstFilesMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lstFilesMousePressed
		// getClickCount is 2 on the second press of a double click. A triple click reports 3, so
		// it does not open the document again.
		int count = handleClickEventOnList(lstFiles, evt);
		if (lstFiles.getSelectionModel().isSelectionEmpty()) {
			return;
		}
		if (count == 2) {
			openSelectedDocument();
		}
	}//GEN-LAST:event_lstFilesMousePressed

	/**
	 * Any typed key in the title marks the form dirty, even if the text ends up unchanged.
	 */
	private void fldTitleKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldTitleKeyTyped
		infoChanged = true;
	}//GEN-LAST:event_fldTitleKeyTyped

	private void fldInfoKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldInfoKeyTyped
		infoChanged = true;
	}//GEN-LAST:event_fldInfoKeyTyped

	private void btnClearInfoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnClearInfoActionPerformed
		// Only viewer licenses are blocked here; unlike add and save, there is no check for a
		// missing project.
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		clearInfo();
		// New entries default to the document type the list is filtered by. This works because
		// both combos are loaded from the same "documenttype" keytable, so their indices match.
		fldDocTypeEntry.setSelectedIndex(fldDocTypeSort.getSelectedIndex());
		// clearInfo and the line above fired the type combo's item listener. Resetting the flag
		// keeps an empty form from counting as edited.
		infoChanged = false;
	}//GEN-LAST:event_btnClearInfoActionPerformed

	private void fldDocTypeEntryItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldDocTypeEntryItemStateChanged
		infoChanged = true;
	}//GEN-LAST:event_fldDocTypeEntryItemStateChanged

	private void fldDocTypeSortItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldDocTypeSortItemStateChanged
		// Changing the type filter rebuilds the list, and updateLists discards the dirty flag.
		updateLists();
	}//GEN-LAST:event_fldDocTypeSortItemStateChanged

	private void fldDateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldDateActionPerformed
		infoChanged = true;
	}//GEN-LAST:event_fldDateActionPerformed

	private void fldTitleKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldTitleKeyReleased
		// Any key release in the title enables save, so the new title can be written.
		btnSaveChanges.setEnabled(true);	// enable save changes button to deliver change of document title to database
	}//GEN-LAST:event_fldTitleKeyReleased

	private void btnSaveChangesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveChangesActionPerformed

		// The same gates as the add button: no project or viewer license means a silent return.
		if (ThemisLicense.isActionDeniedForNoProject(app) || ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		try {
			// mandatory title
			if (fldTitle.getText().equals("")) {
				Dialogs.getInstance().showInfoDialog(bundle.getString("DocumentsTopComponent.mandatoryTitle.text"));
				infoChanged = false;
				return;
			}
			// applyChange(false) updates the loaded element in place. selectListEntry runs again
			// here after applyChange's own call.
			applyChange(false);
			selectListEntry();
		} catch (Exception e) {
			// Any runtime failure during the save is reported with the exception text rather than
			// passed on to Swing.
			Dialogs.getInstance().showErrorDialog(e.toString(), e);
		}
	}//GEN-LAST:event_btnSaveChangesActionPerformed

	private void fldSelectionItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldSelectionItemStateChanged
		// Switching between all entries and the selection re-runs the search, which fires twice
		// for the reason noted in initComponents.
		updateLists();
	}//GEN-LAST:event_fldSelectionItemStateChanged

	@Override
	public void componentOpened() {
		// Each time the window opens it is re-initialised against the current project, including
		// keytables and list.
		initialiseTopComponent();
	}

	@Override
	public void componentClosed() {
	}

	void writeProperties(java.util.Properties p) {
		// Only a "version" key with value "1.0" is written to the persisted window properties.
		p.setProperty("version", "1.0");
	}

	void readProperties(java.util.Properties p) {
		p.getProperty("version");
	}

	/**
	 * Mirrors the element's "files" uploads into lstFiles. It needs information to be non-null,
	 * which the drop and import handlers ensure by creating one first.
	 */
	private void addUploadsToList() {
		elementModel.clear();
		List<UploadItem> uploadItems = information.getUploadAttribute("files").getUploadItems();
		for (UploadItem item : uploadItems) {
			elementModel.addElement(item);
		}
	}
	
	private void openSelectedDocument()	{
		try {
			// Opens the selected upload with the operating system's default application through
			// java.awt.Desktop.
			UploadItem selectedItem = (UploadItem) lstFiles.getSelectedValue();
			java.awt.Desktop dt = java.awt.Desktop.getDesktop();
			dt.open(new File(selectedItem.getAbsolutePath()));
		} catch (IOException e) {}
	}

	// returns 2 on a double click, otherwise -1
	private int handleClickEventOnList(JList list, MouseEvent evt) {
		list = (JList) evt.getSource();
		// A double click gives 2. A single press gives 1, and three quick presses give 3; both of
		// those return -1.
		if (evt.getClickCount() == 2) {
			return 2;
		}
		return -1;
	}

	/*
	 * is triggred by valueChangedEvent
	 * changes information if clicked on other information then preselected and changed information data
	 */
	private void changeInfo() {
		// Cleared before the dialog, so the updateLists and selectListEntry calls below cannot
		// re-enter this prompt through the selection listener.
		infoChanged = false;
		if (Dialogs.getInstance().showConfirmDialog(
				bundle.getString("DocumentsTopComponent.applyChanges.text"),
				bundle.getString("DocumentsTopComponent.applyChangesShort.text"))) {

			// Unsaved drops or imports on an empty form are saved as a new element here.
			if (information == null) {
				information = (CmsInfo) project.createElement("info");
			}
			// Copies the same form fields as applyChange. Unlike the new-entry path, relations are
			// not cleared and no action log is written.
			information.setAttributeValue("title", fldTitle.getText());
			information.getDateAttribute("date").setDate(fldDate.getDate());
			information.setAttributeValue("comment", fldInfo.getText());
			KeytableRecord rec = (KeytableRecord) fldDocTypeEntry.getSelectedItem();
			information.getKeyAttribute("documenttype").setValue(rec == null ? -1 : rec.id);
			information.save();
			// store actual id of information, which is shown in detail panel
			selectedInformationId = information.getAttributeValue("meta_id");
			updateLists();
			selectListEntry();
			// Tells other listeners an entry was saved. onAction in this class answers
			// INFORMATION_SAVED with updateLists.
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.INFORMATION_SAVED);
		} else {
			// Declining keeps the element unchanged in memory. The edited text stays in the form
			// until showInfo overwrites it.
			infoChanged = false;
		}
	}
	
	private void loadKeytable(String keytable, javax.swing.JComboBox combo) {
		// Replaces the combo's model with one built from the named keytable in the user's current
		// language. The true and "-" arguments give the leading entry that index 0 checks
		// elsewhere depend on. A closed project leaves the old model in place.
		if (project != null && project.isOpen()) {
			combo.setModel(CmsElementSwing.getComboBoxModel(
					project.getKeytable(keytable),
					project.getUser().getCurrentLanguage(), true, "-"));
		}
	}
}
