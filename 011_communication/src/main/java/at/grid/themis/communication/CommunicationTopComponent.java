/*
 * Shows the project's company elements as a contact list, lets the user create, edit, save and
 * trash them, and writes the selected contact into the shared ThemisFilter as its company filter.
 * onAction receives application actions from ThemisActionProvider and mostly answers them by
 * reloading the list and resetting enabled states. Selection changes run through
 * lstContactValueChanged: it may offer to store pending edits, then shows the row and, unless
 * no-filter is selected, updates the filter. selectedContactId lets a reload reselect the same
 * contact, contactChanged records unsaved typing, and triggerEnabled is lowered while the code
 * changes the selection itself.
 */
package at.grid.themis.communication;

import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.storage.DataRecord;
import at.grid.cms.storage.SearchResult;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.application.ui.SimpleTextRenderer;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsCompany;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultListModel;

import org.openide.util.Exceptions;
import org.openide.windows.TopComponent;

/**
 * Registers the window with the NetBeans window system; PERSISTENCE_ALWAYS has its state persisted
 * whether or not it is open, and the preferred ID names it in that persisted state.
 */
@TopComponent.Description(persistenceType = TopComponent.PERSISTENCE_ALWAYS, preferredID = "CommunicationTopComponent")
public final class CommunicationTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * Backs lstContact. updateLists clears and refills it with one summary per company, and
     * selectListEntry and updateFilterButtons scan it by index.
     */
    DefaultListModel<CmsElementSummary> contactModel = new DefaultListModel<CmsElementSummary>();
    /**
     * Looked up once per instance; the project and filter fields below are read from it at the
     * same moment.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    /**
     * Kept from construction time. updateLists, applyChange, setAsFilter, removeSelectedContact
     * and showEmail use this reference, while the constructor, onAction and initialiseTopComponent
     * ask app.getProject() again.
     */
    ThemisProject project = app.getProject();
    /**
     * Shared filter that setAsFilter and removeSelectedContact write to; updateFilterButtons reads
     * app.getFilter() afresh instead of this field.
     */
    ThemisFilter filter = app.getFilter();
    /**
     * Company currently shown in the fields. showInfo replaces it from the selected row,
     * clearContact sets it to null so the next applyChange creates a new company element, and
     * setAsFilter and updateFilterButtons do nothing while it is null.
     */
    private CmsCompany contact;
    /**
     * meta_id of the contact to reselect after the list is rebuilt; set after a contact is saved
     * or changed and reset after a deletion.
     */
    private String selectedContactId = "";
    /**
     * Set by typing in any of the three fields and cleared by save, add, clear, remove and each
     * updateLists. When it is still set on the next selection change, changeContact asks whether
     * to store the edits.
     */
    private boolean contactChanged = false;
    /**
     * Observation selected elsewhere in the application, loaded on
     * OBSERVATION_TABLE_SELECTION_CHANGED and handed to EmailPanel; a negative id in that action
     * sets it to null.
     */
    CmsObservation obs;
    /**
     * Assigned by openEmail.
     */
    URI uri = null;
    /**
     * While false, lstContactValueChanged and btnNoFilterActionPerformed skip their work, so
     * selections made by the code itself neither prompt for edits nor rewrite the filter.
     */
    private boolean triggerEnabled = true;

    /**
     * Builds the form, names it from the bundle, makes it non-closable and subscribes it to
     * application actions. All controls start disabled until a PROJECT_OPENED action or
     * componentOpened finds an open project.
     */
    public CommunicationTopComponent() {
        app.getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        // Must come first, since every later statement uses the components it creates.
        initComponents();
        setName(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CTL_CommunicationTopComponent"));
        setToolTipText(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("HINT_CommunicationTopComponent"));
        // PROP_CLOSING_DISABLED tells the window system not to offer closing this window.
        this.putClientProperty(TopComponent.PROP_CLOSING_DISABLED, Boolean.TRUE);
        // Registration follows initComponents, so any action delivered to onAction finds the
        // controls already created.
        ThemisActionProvider.getInstance().register(this);

        // disable all components until a project is opened
        enableTopComponent(false);
        new DragScrollHandler(lstContact, true, true);

        // The two e-mail buttons stay hidden; showInfo and enableComponents still toggle their
        // enabled state, which has no visible effect while they are invisible.
        btnEmailExtern.setVisible(false);
        btnEmailIntern.setVisible(false);
        // SimpleTextRenderer draws each CmsElementSummary row of the list.
        lstContact.setCellRenderer(new SimpleTextRenderer());
        app.getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Single entry point for application actions; each branch maps one action type to a refresh of
     * this window, and actions that match no branch are ignored.
     */
    @Override
    public void onAction(ThemisAction action) {
        if (action.is(ThemisAction.PROJECT_CLOSED)) {
            // updateLists empties the model and refills it only while the project reports itself
            // open; the controls are disabled afterwards.
            updateLists();
            enableTopComponent(false);
        } else if (action.is(ThemisAction.PROJECT_OPENED)) {
            initialiseTopComponent();
        } else if (action.is(ThemisAction.OBSERVATION_TABLE_SELECTION_CHANGED)) {
            // The action carries only an id; the observation is loaded for the current user and
            // kept for the e-mail dialog, and a negative id means nothing is selected.
            if (action.getId() < 0) {
                obs = null;
            } else {
                obs = (CmsObservation) app.getProject().loadElement(action.getId(), app.getProject().getUser());
            }
        } else if (action.is(ThemisAction.OBSERVATION_SAVED)) {
            // Re-reads the fields from the selected list entry after an observation is saved.
            showInfo();
        } else if (action.is(ThemisAction.FILTER_CHANGED)) {
            // Actions sent by this window are skipped, since setAsFilter already set the toggles.
            // When another sender leaves the company filter empty, no-filter is selected with
            // triggerEnabled lowered so the change is not written back. Example: another view
            // empties the company list, no-filter is selected here, and a later click on a contact
            // only fills the fields.
            if (action.getSource() != this) {
                if (filter.getCompanyId().isEmpty()) {
                    triggerEnabled = false;
                    btnNoFilter.setSelected(true);
                    triggerEnabled = true;
                }
            }
        } else if (action.is(ThemisAction.SETTINGS_CHANGED)) {
            initialiseTopComponent();
        } else if (action.is(ThemisAction.COMPANY_SAVED)) {
            // A save made by another sender reloads the list first; initialiseTopComponent then
            // runs for every COMPANY_SAVED, including this window's own, and reloads it once more.
            if (action.getSource() != this) {
                updateLists();
            }
            initialiseTopComponent();
        } else if (action.is(ThemisAction.LICENSE_CHANGED)) {
            // enable/ disable components based on license
            initialiseTopComponent();
        }
    }

    /**
     * Brings the window into its working state after a project opens, settings or the license
     * change or a company is saved: reload the list, set enabled states, reselect and show the
     * previous contact, then lock the editing buttons for low licenses. With no open project it
     * only disables the controls.
     */
    private void initialiseTopComponent() {
        if (app.getProject() != null && app.getProject().isOpen()) {
            enableTopComponent(true);
            updateLists();
            // Both enableComponents, which selects row 0, and selectListEntry change the
            // selection; with triggerEnabled false those changes bypass lstContactValueChanged, so
            // no edit prompt or filter update happens here.
            triggerEnabled = false;
            enableComponents();
            selectListEntry();
            triggerEnabled = true;
            // enableComponents has selected the first entry if any exist, and the previous contact
            // was then reselected without touching the filter. Without a company filter, select
            // no-filter so later selection changes do not push this contact into the filter.
            if (lstContact.getSelectedIndex() != -1) {
                // Because the selection handler was bypassed, showInfo is called directly to fill
                // the fields and enable the buttons for the selected row.
                showInfo();
                CmsElementSummary ele = lstContact.getSelectedValue();
                contact = (CmsCompany) ele.getElement();
                // Stored so the next reload reselects this contact.
                selectedContactId = contact.getAttributeValue("meta_id");
                if (filter.getCompanyId().isEmpty()) {
                    btnNoFilter.setSelected(true);
                }
            }
        } else {
            // No open project, so only the disabling is done; the license check below still runs.
            enableTopComponent(false);
        }

        // disable the editing buttons if the license is below a special application
        if (ThemisLicense.isLessThanSpecialApplication(app)) {
            // Switched off after everything above, because showInfo and enableComponents may have
            // switched these buttons on.
            btnClearContact.setEnabled(false);
            btnRemoveContact.setEnabled(false);
            btnAddContact.setEnabled(false);
            btnSaveContact.setEnabled(false);
        }
    }

    /**
     * Sets enabled states after a reload. With entries it selects the first row, which runs
     * lstContactValueChanged unless triggerEnabled is false, and enables removal. With an empty
     * list it prepares the form for a new entry: fields, add and clear follow the license, while
     * save, remove, filter and e-mail buttons are disabled. Example: empty list and a license not
     * below a special application, so fields, add and clear are enabled and save waits for a key
     * release in the name field.
     */
    private void enableComponents() {
        boolean insufficientLicense = ThemisLicense.isLessThanSpecialApplication(app);
        if (!contactModel.isEmpty()) {
            lstContact.setSelectedIndex(0);
            btnRemoveContact.setEnabled(true);
        } else {
            btnRemoveContact.setEnabled(false);
            fldName.setEnabled(!insufficientLicense);
            fldEmail.setEnabled(!insufficientLicense);
            fldTel.setEnabled(!insufficientLicense);
            btnSaveContact.setEnabled(false);
            btnAddContact.setEnabled(!insufficientLicense);
            btnClearContact.setEnabled(!insufficientLicense);
            btnFilterAllTasks.setEnabled(false);
            btnNoFilter.setEnabled(false);
            btnFilterOpenTasks.setEnabled(false);
            btnEmailExtern.setEnabled(false);
            btnEmailIntern.setEnabled(false);
        }
    }

    /**
     * Rebuilds the contact list from a search over elements of type company for the project's
     * user, then tries to reselect the contact named by selectedContactId. Callers rely on it also
     * resetting contactChanged.
     */
    public void updateLists() {
        contactModel.clear();

        // fill list -> contacts
        if (project.isOpen()) {
            CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
            s.setElementtypes("company");
            s.addSelectMeta();
            // The sort key is an SQL expression on the title column, so upper- and lower-case
            // titles sort together.
            s.setSort("upper(el.title)");

            SearchResult result = s.search();
            // Summaries and raw records come from the same SearchResult; the loop counts records
            // and takes the summary at the same index, so both lists must have the same length.
            ArrayList<CmsElementSummary> elements = result.getResultAsElementSummary();
            List<DataRecord> recs = result.getResult();

            for (int ii = 0; ii < recs.size(); ii++) {
                contactModel.addElement(elements.get(ii));
            }
        }
        // Binds lstContact to contactModel again after the refill.
        lstContact.setModel(contactModel);

        // disable remove button if nothing is selected
        if (lstContact.getSelectedIndex() == -1) {
            btnRemoveContact.setEnabled(false);
        }

        // reselect the previously selected contact
        contactChanged = false;
        selectListEntry();
    }

    /**
     * Deletes the selected contacts after a confirmation whose text depends on whether one or
     * several rows are selected. Each confirmed contact is dropped from the company filter if
     * present, moved to the trash and logged; one FILTER_CHANGED and one COMPANY_DELETED follow
     * the loop instead of one per contact. The selection is reset afterwards even when the user
     * declines.
     */
    private void removeSelectedContact() {
        if (lstContact.getSelectedIndex() == -1) {
            return;
        }

        // JList's default selection mode allows several rows, so this list may hold more than one
        // entry.
        List<CmsElementSummary> ele = lstContact.getSelectedValuesList();
        boolean remove = false;
        if (ele.size() == 1) {
            remove = Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.deleteContact.text"), 
                    ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.deleteContactShort.text"));
        } else if (ele.size() > 1) {
            remove = Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.deleteContactPlural.text"), 
                    ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.deleteContactShortPlural.text"));
        }

        boolean filterChanged = false;
        boolean companyRemoved = false;
        // Filter triggers are switched off while company ids are removed and back on after the
        // block, whether or not the user confirmed.
        filter.setTriggerEnabled(false);
        if (remove) {
            for (CmsElementSummary e : ele) {
                // Only ids already in the company filter are removed; filterChanged records
                // whether any was, and FILTER_CHANGED is sent only then.
                if (filter.getCompanyId().getList().contains(e.getId())) {
                    filter.getCompanyId().removeItem(e.getId(), this);
                    filterChanged = true;
                }
                CmsElement.moveToTrash(project, e.getId(), project.getUser());
                project.createActionLog("contact_delete", e.getId(), "");
                companyRemoved = true;
            }
            if (filterChanged) {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "contact removed"));
            }
            if (companyRemoved) {
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_DELETED);
            }
            // A deleted contact cannot be reselected, so the id is cleared before the reload.
            selectedContactId = "";
            updateLists();
        }
        filter.setTriggerEnabled(true, this, false);
        // With no contacts left, no-filter is selected and setAsFilter clears the company filter;
        // setAsFilter acts only while contact still refers to an element.
        if (contactModel.isEmpty()) {
            btnRemoveContact.setEnabled(false);
            btnSaveContact.setEnabled(false);
            btnNoFilter.setSelected(true);
            setAsFilter();
            btnNoFilter.setSelected(false);
        } else {
            // Otherwise the first row is selected, which runs lstContactValueChanged, and contact
            // and selectedContactId are taken from that row. This branch also runs after a
            // cancelled dialog, so a cancelled delete still moves the selection to the first
            // contact.
            lstContact.setSelectedIndex(0);
            CmsElementSummary element = lstContact.getSelectedValue();
            contact = (CmsCompany) element.getElement();
            selectedContactId = contact.getAttributeValue("meta_id");
        }
    }

    /**
     * Called from the selection handler while the fields hold unsaved typing. At that point
     * contact still refers to the previously shown element, since showInfo has not yet run for the
     * new row, so the edits go to the contact they were typed for.
     */
    private void changeContact() {
        // Reset before the dialog so the nested selection events raised by updateLists and
        // selectListEntry do not prompt again.
        contactChanged = false;
        if (Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.applyChanges.text"))) {

            contact.setAttributeValue("name", fldName.getText());
            contact.setAttributeValue("tel", fldTel.getText());
            contact.setAttributeValue("email", fldEmail.getText());
            contact.save();
            // Pointing selectedContactId at the edited contact makes the reload reselect it, so
            // the row the user just clicked is replaced by the saved contact.
            selectedContactId = contact.getAttributeValue("meta_id");
            updateLists();
            selectListEntry();
            // Sent with this window as source; if it reaches this window's onAction, the source
            // check there skips the extra updateLists but initialiseTopComponent still runs.
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_SAVED.from(this));
        }
    }

    /**
     * With a selected row, copies its name, tel and email into the fields, makes it the current
     * contact and enables every editing, filter and e-mail control. With no selection it blanks
     * the fields and disables save, filter and e-mail buttons; contact, removal, no-filter, the
     * list and the fields keep whatever state they had.
     */
    private void showInfo() {
        CmsElementSummary ele;
        ele = lstContact.getSelectedValue();
        if (ele != null) {
            contact = (CmsCompany) ele.getElement();

            fldName.setText(contact.getAttributeValue("name"));
            fldTel.setText(contact.getAttributeValue("tel"));
            fldEmail.setText(contact.getAttributeValue("email"));
            lstContact.setEnabled(true);
            btnRemoveContact.setEnabled(true);
            fldName.setEnabled(true);
            fldEmail.setEnabled(true);
            fldTel.setEnabled(true);
            btnSaveContact.setEnabled(true);
            btnFilterAllTasks.setEnabled(true);
            btnFilterOpenTasks.setEnabled(true);
            btnNoFilter.setEnabled(true);
            btnEmailExtern.setEnabled(true);
            btnEmailIntern.setEnabled(true);
        } else {
            fldName.setText("");
            fldTel.setText("");
            fldEmail.setText("");
            btnSaveContact.setEnabled(false);
            btnFilterAllTasks.setEnabled(false);
            btnFilterOpenTasks.setEnabled(false);
            btnEmailExtern.setEnabled(false);
            btnEmailIntern.setEnabled(false);
        }
    }

    /**
     * Prepares the form for a new contact: dropping the reference makes the next applyChange
     * create a fresh company element instead of overwriting the one last shown. The list selection
     * is left unchanged.
     */
    private void clearContact() {
        if (contact != null) {
            contact = null;
        }
        fldName.setText("");
        fldEmail.setText("");
        fldTel.setText("");
    }

    /**
     * Stores the three fields into the current contact (createNew false) or as a new company
     * (createNew true), logs the action, reloads the list with the stored contact reselected and
     * announces COMPANY_SAVED. Example: with a contact still shown and createNew true, that
     * object's tasks relation is cleared and it is stored through saveCopy rather than save,
     * logged as contact_create.
     */
    private void applyChange(boolean createNew) {

        // Nothing is stored without an open project; the user gets the localised no-project
        // warning.
        if (!project.isOpen()) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
        }

        // A null contact means clearContact ran or nothing was ever shown; the element is created
        // here so both the save and the copy path have an object to fill.
        if (contact == null) {
            contact = (CmsCompany) project.createElement("company");
        }
        contact.setAttributeValue("name", fldName.getText());
        contact.setAttributeValue("tel", fldTel.getText());
        contact.setAttributeValue("email", fldEmail.getText());
        if (createNew) {
            // remove task relations if we enter a new contact
            contact.getRelationAttribute("tasks").clear();
            contact.saveCopy();
            project.createActionLog("contact_create", contact.getId(), "");
        } else {
            contact.save();
            project.createActionLog("contact_edit", contact.getId(), "");
        }

        // Read after storing so updateLists can reselect the stored element's row.
        selectedContactId = contact.getAttributeValue("meta_id");
        contactChanged = false;
        updateLists();
        // Sent without naming this window as sender, unlike the COMPANY_SAVED in changeContact.
        ThemisActionProvider.getInstance().invokeAction(ThemisAction.COMPANY_SAVED);
    }

    /**
     * Writes the toggle state into the shared filter for the current contact: no-filter clears the
     * company ids with status 0, all-tasks sets the contact's id with status 0, open-tasks sets it
     * with status 1, and no selected toggle clears with status 0. Triggers are off during the
     * writes and one FILTER_CHANGED from this window follows. Example: contact id 12 with
     * open-tasks selected sets company 12 and status 1.
     */
    private void setAsFilter() {
        if (!project.isOpen()) {
            return;
        }
        if (contact != null) {
            filter.setTriggerEnabled(false);
            if (btnNoFilter.getModel().isSelected()) {
                filter.getCompanyId().clear(this);
                filter.setStatus(0, this);
            } else if (btnFilterAllTasks.getModel().isSelected()) {
                filter.getCompanyId().setItem(contact.getId(), this);
                filter.setStatus(0, this);
            } else if (btnFilterOpenTasks.getModel().isSelected()) {
                filter.getCompanyId().setItem(contact.getId(), this);
                filter.setStatus(1, this);
            } else {
                filter.getCompanyId().clear(this);
                filter.setStatus(0, this);
            }
            filter.setTriggerEnabled(true, this, false);
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.FILTER_CHANGED.from(this, "contact set as filter"));
        }
    }

    /**
     * Runs when the window is reopened with a filled list. It aligns the toggles with the filter
     * status unless no-filter is already selected, then, when the filter names exactly one company
     * other than contact, selects that company's row. Example: contact id 7, filter with the
     * single id 42 found at row 3, so row 3 is selected and lstContactValueChanged runs; an id not
     * in the list leaves the selection alone.
     */
    private void updateFilterButtons() {
        if (contact != null) {
            // The local variable shadows the field and reads the filter from the application
            // again.
            ThemisFilter filter = app.getFilter();
            if (btnNoFilter.getModel().isSelected()) {
                btnNoFilter.getModel().setSelected(true);
            } else if (filter.getStatus() == 0) {
                btnFilterAllTasks.getModel().setSelected(true);
            } else if (filter.getStatus() == 1) {
                btnFilterOpenTasks.getModel().setSelected(true);
            }
            if (filter.getCompanyId().isSizeOne()) {
                if (filter.getCompanyId().getFirstItem() != contact.getId()) {
                    //check if the filter object is in the list and select it
                    for (int ii = 0; ii < contactModel.size(); ii++) {
                        if (contactModel.get(ii).getId() == filter.getCompanyId().getFirstItem()) {
                            lstContact.setSelectedIndex(ii);
                            // Stops at the first matching row.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the EmailPanel dialog for the selected contact, with its email as recipient and the
     * last selected observation, and sends on confirmation; with no selected row nothing happens.
     * Exceptions from sendEmail go to the NetBeans exception handler and do not stop the info
     * dialog that follows.
     */
    private void showEmail() {
        if (!project.isOpen()) {
            Dialogs.getInstance().showWarningDialog(app.getProject().getResourceText("app.core.text.noproject", app.getLocale()));
            return;
        }

        CmsElementSummary ele = lstContact.getSelectedValue();
        if (ele != null) {
            CmsElement e = ele.getElement();
            EmailPanel panel = new EmailPanel(app.getProject());
            panel.setRecipient(e.getAttributeValue("email"));
            panel.setObservation(obs);
            if (Dialogs.getInstance().showDialog(panel, ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.sendEmail.text"))) {
                try {
                    panel.sendEmail();
                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                }
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.emailSent.text"));
            }
        }
    }

    /**
     * Enables or disables the direct children of jPanel2, jPanel1 and jPanel3.
     * Component.setEnabled does not cascade, so components nested further, such as the clear and
     * remove buttons inside jPanel4, keep their own state and are set by enableComponents,
     * showInfo and initialiseTopComponent.
     */
    private void enableTopComponent(boolean enabled) {
        for (java.awt.Component c : jPanel2.getComponents()) {
            c.setEnabled(enabled);
        }
        for (java.awt.Component c : jPanel1.getComponents()) {
            c.setEnabled(enabled);
        }
        for (java.awt.Component c : jPanel3.getComponents()) {
            c.setEnabled(enabled);
        }
    }
    
    // URL-encodes a string and restores the characters that URI components may keep unescaped
    private String uriEncode(String s) throws UnsupportedEncodingException {
        // URLEncoder produces form encoding, so spaces become plus signs; the chain turns them
        // into %20 and undoes the escapes of ! ' ( ) and ~. Example: "a b (x)" encodes to
        // "a+b+%28x%29" and ends as "a%20b%20(x)". The replace targets are regular expressions,
        // hence the backslashes.
        return URLEncoder.encode(s, "UTF-8")
            .replaceAll("\\+", "%20")
            .replaceAll("\\%21", "!")
            .replaceAll("\\%27", "'")
            .replaceAll("\\%28", "(")
            .replaceAll("\\%29", ")")
            .replaceAll("\\%7E", "~");
    }
    
    private void openEmail() throws URISyntaxException, UnsupportedEncodingException {
        String uriaddress = "someone@mail.example?"
                + "subject=" + uriEncode("Dies ist meine Nachricht")
                + "&body=" + uriEncode("Testnachricht, dies ist der \n Nachrichtentext")
                + "&attach=" + uriEncode("c:\\temp\\20130212_164809.jpg");
        uri = new URI("mailto:c:/temp/testmessage.eml");
        try {
            Desktop dt = Desktop.getDesktop();
            dt.open(new File("c:/temp/TestMail.eml"));
            
        } catch (IOException ex) {
        }
    }

    /**
     * Selects the first row whose company meta_id equals selectedContactId and stops; with no
     * match the current selection stays. Each row's element is fetched through getElement during
     * the scan, and setSelectedIndex runs lstContactValueChanged while triggerEnabled is true.
     */
    private void selectListEntry() {
        //select the previously selected entry
        for (int ii = 0; ii < contactModel.getSize(); ii++) {
            CmsElementSummary ele = contactModel.getElementAt(ii);
            CmsCompany temp = (CmsCompany) ele.getElement();
            if (selectedContactId.equals(temp.getAttributeValue("meta_id"))) {
                lstContact.setSelectedIndex(ii);
                break;
            }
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

        // The group lets at most one of the three filter toggles be selected, which the if-else
        // chains in setAsFilter and updateFilterButtons rely on.
        buttonGroup1 = new javax.swing.ButtonGroup();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        fldName = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        fldEmail = new javax.swing.JTextField();
        fldTel = new javax.swing.JTextField();
        btnFilterAllTasks = new javax.swing.JToggleButton();
        btnEmailExtern = new javax.swing.JButton();
        jScrollPane3 = new javax.swing.JScrollPane();
        lstContact = new javax.swing.JList<CmsElementSummary>();
        btnEmailIntern = new javax.swing.JButton();
        btnFilterOpenTasks = new javax.swing.JToggleButton();
        btnNoFilter = new javax.swing.JToggleButton();
        jLabel2 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        btnSaveContact = new javax.swing.JButton();
        btnAddContact = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        btnClearContact = new javax.swing.JButton();
        btnRemoveContact = new javax.swing.JButton();

        setMaximumSize(new java.awt.Dimension(600, 32767));
        setMinimumSize(new java.awt.Dimension(10, 0));
        setPreferredSize(new java.awt.Dimension(300, 598));
        // Calls formComponentShown, whose body is empty.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jScrollPane1.setBorder(null);
        jScrollPane1.setMinimumSize(new java.awt.Dimension(10, 23));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(2, 2));

        // Sixteen pixels per scroll step for the tall inner panel.
        jScrollPane1.getVerticalScrollBar().setUnitIncrement(16);

        // A fixed 600-pixel height on the inner panel makes jScrollPane1 scroll when the window is
        // shorter.
        jPanel2.setMinimumSize(new java.awt.Dimension(0, 600));
        jPanel2.setPreferredSize(new java.awt.Dimension(0, 600));

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(""));

        jLabel3.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel3.text")); // NOI18N

        jLabel4.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel4.text")); // NOI18N

        fldName.setFont(THEMIS.fontTextfield);
        fldName.setText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.fldName.text")); // NOI18N
        fldName.setMinimumSize(new java.awt.Dimension(5, 24));
        // Releasing a key enables save; typing a character marks the contact as changed.
        fldName.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldNameKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                fldNameKeyTyped(evt);
            }
        });

        jLabel6.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel6.text")); // NOI18N

        fldEmail.setFont(THEMIS.fontTextfield);
        fldEmail.setText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.fldEmail.text")); // NOI18N
        fldEmail.setMinimumSize(new java.awt.Dimension(5, 24));
        // Email and tel only mark the contact as changed; only the name field enables save.
        fldEmail.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                fldEmailKeyTyped(evt);
            }
        });

        fldTel.setFont(THEMIS.fontTextfield);
        fldTel.setText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.fldTel.text")); // NOI18N
        fldTel.setMinimumSize(new java.awt.Dimension(5, 24));
        fldTel.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                fldTelKeyTyped(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel3, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(fldName, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel4, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(fldTel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel6, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(fldEmail, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(fldName, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel6)
                    .addComponent(fldEmail, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(fldTel, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Joins the group together with the open-tasks and no-filter toggles.
        buttonGroup1.add(btnFilterAllTasks);
        btnFilterAllTasks.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnFilterAllTasks, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnFilterAllTasks.text")); // NOI18N
        btnFilterAllTasks.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFilterAllTasks.setMinimumSize(new java.awt.Dimension(3, 22));
        btnFilterAllTasks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFilterAllTasksActionPerformed(evt);
            }
        });

        btnEmailExtern.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnEmailExtern, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnEmailExtern.text")); // NOI18N
        btnEmailExtern.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEmailExtern.setMinimumSize(new java.awt.Dimension(10, 22));
        // Routes to btnEmailExternActionPerformed; the constructor hides this button.
        btnEmailExtern.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEmailExternActionPerformed(evt);
            }
        });

        jScrollPane3.setMinimumSize(new java.awt.Dimension(10, 20));
        jScrollPane3.setPreferredSize(new java.awt.Dimension(100, 100));

        lstContact.setFont(THEMIS.fontList);
        lstContact.setModel(contactModel);
        // Every selection change, whether by the user or by code, goes through
        // lstContactValueChanged, which checks triggerEnabled.
        lstContact.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                lstContactValueChanged(evt);
            }
        });
        jScrollPane3.setViewportView(lstContact);

        btnEmailIntern.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnEmailIntern, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnEmailIntern.text")); // NOI18N
        btnEmailIntern.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEmailIntern.setMinimumSize(new java.awt.Dimension(10, 22));
        btnEmailIntern.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEmailInternActionPerformed(evt);
            }
        });

        buttonGroup1.add(btnFilterOpenTasks);
        btnFilterOpenTasks.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnFilterOpenTasks, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnFilterOpenTasks.text")); // NOI18N
        btnFilterOpenTasks.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnFilterOpenTasks.setMinimumSize(new java.awt.Dimension(3, 22));
        btnFilterOpenTasks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnFilterOpenTasksActionPerformed(evt);
            }
        });

        buttonGroup1.add(btnNoFilter);
        btnNoFilter.setFont(THEMIS.fontButton);
        org.openide.awt.Mnemonics.setLocalizedText(btnNoFilter, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnNoFilter.text")); // NOI18N
        btnNoFilter.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNoFilter.setMinimumSize(new java.awt.Dimension(3, 22));
        // The no-filter handler also re-selects the button after setAsFilter.
        btnNoFilter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNoFilterActionPerformed(evt);
            }
        });

        jLabel2.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel2.text")); // NOI18N

        jLabel5.setFont(THEMIS.fontInfo);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel5.text")); // NOI18N

        jLabel1.setFont(THEMIS.fontSubheading);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.jLabel1.text")); // NOI18N

        btnSaveContact.setFont(THEMIS.fontButton);
        // Icons are loaded as classpath resources under at/grid/themis/media.
        btnSaveContact.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSaveContact, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnSaveContact.text")); // NOI18N
        btnSaveContact.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnSaveContact.toolTipText")); // NOI18N
        btnSaveContact.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSaveContact.setMinimumSize(new java.awt.Dimension(5, 30));
        btnSaveContact.setPreferredSize(new java.awt.Dimension(215, 35));
        btnSaveContact.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveContactActionPerformed(evt);
            }
        });

        btnAddContact.setFont(THEMIS.fontButton);
        btnAddContact.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnAddContact, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnAddContact.text")); // NOI18N
        btnAddContact.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnAddContact.toolTipText")); // NOI18N
        btnAddContact.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnAddContact.setMaximumSize(new java.awt.Dimension(49, 40));
        btnAddContact.setMinimumSize(new java.awt.Dimension(5, 40));
        btnAddContact.setPreferredSize(new java.awt.Dimension(215, 35));
        btnAddContact.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddContactActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // Add and save share one row; both may shrink to 1 pixel and grow without limit.
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addComponent(btnAddContact, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnSaveContact, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSaveContact, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnAddContact, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                )
        );

        btnClearContact.setFont(THEMIS.fontButton);
        btnClearContact.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/add24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnClearContact, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnClearContact.text")); // NOI18N
        btnClearContact.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnClearContact.toolTipText")); // NOI18N
        btnClearContact.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnClearContact.setMinimumSize(new java.awt.Dimension(5, 30));
        btnClearContact.setPreferredSize(new java.awt.Dimension(215, 35));
        btnClearContact.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnClearContactActionPerformed(evt);
            }
        });

        btnRemoveContact.setFont(THEMIS.fontButton);
        btnRemoveContact.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/media/remove24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnRemoveContact, org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnRemoveContact.text")); // NOI18N
        btnRemoveContact.setToolTipText(org.openide.util.NbBundle.getMessage(CommunicationTopComponent.class, "CommunicationTopComponent.btnRemoveContact.toolTipText")); // NOI18N
        btnRemoveContact.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnRemoveContact.setMaximumSize(new java.awt.Dimension(49, 40));
        btnRemoveContact.setMinimumSize(new java.awt.Dimension(5, 40));
        btnRemoveContact.setPreferredSize(new java.awt.Dimension(215, 35));
        btnRemoveContact.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveContactActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(btnClearContact, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnRemoveContact, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                .addGap(0, 0, 0))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnClearContact, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnRemoveContact, javax.swing.GroupLayout.PREFERRED_SIZE, 35, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Each row of jPanel2 spans the full width; the vertical group below fixes the
        // top-to-bottom order.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)

            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(12, 12, 12))
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(btnFilterAllTasks, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnFilterOpenTasks, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnNoFilter, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(13, 13, 13))
            .addComponent(jPanel3, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabel5, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(btnEmailIntern, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(btnEmailExtern, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                 
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel4, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(12, 12, 12)
            )

        );
        // Top to bottom: heading, list of 131 pixels, clear/remove row, field panel, add/save row,
        // two labels, filter toggles, then the two e-mail buttons with a 91-pixel gap at the end.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(jLabel1)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane3, javax.swing.GroupLayout.PREFERRED_SIZE, 131, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jPanel4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE) 
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE) 
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
            .addComponent(jLabel2)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jLabel5)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(btnFilterAllTasks, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnFilterOpenTasks, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(btnNoFilter, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(15, 15, 15)
                .addComponent(btnEmailExtern, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnEmailIntern, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addGap(91, 91, 91))

        );

        jScrollPane3.getAccessibleContext().setAccessibleParent(this);

        // jPanel2 becomes the scrolling view of jScrollPane1, which fills the window after a
        // 9-pixel left gap.
        jScrollPane1.setViewportView(jPanel2);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(9, 9, 9)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 391, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 678, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Hands the two checked exceptions declared by openEmail to the NetBeans exception handler.
     */
    private void btnEmailExternActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            openEmail();
        } catch (URISyntaxException ex) {
            Exceptions.printStackTrace(ex);
        } catch (UnsupportedEncodingException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Opens the in-application e-mail dialog.
     */
    private void btnEmailInternActionPerformed(java.awt.event.ActionEvent evt) {
        showEmail();
    }

    /**
     * Viewer licenses return without effect, and an empty name shows a message and stops, so no
     * company is stored without a name. Otherwise the fields go into the current contact, or a new
     * element when contact is null, and any exception is handed to the NetBeans exception handler.
     */
    private void btnSaveContactActionPerformed(java.awt.event.ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        try {
            if (fldName.getText().equals("")) {
                Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.nameIsMandatory.text"));
                return;
            }
            contactChanged = false;
            applyChange(false);
            // Repeats the reselection that updateLists already made inside applyChange.
            selectListEntry();
        } catch (Exception e) {
            Exceptions.printStackTrace(e);
        }
    }

    /**
     * Writes the current contact with status 0 into the filter.
     */
    private void btnFilterAllTasksActionPerformed(java.awt.event.ActionEvent evt) {
        setAsFilter();
    }

    /**
     * Clearing contactChanged first keeps the selection changes during removal from asking whether
     * to store edits of the contact being deleted.
     */
    private void btnRemoveContactActionPerformed(java.awt.event.ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        contactChanged = false;
        removeSelectedContact();
    }

    /**
     * Same viewer and name checks as save. Selecting no-filter first means the selection events
     * during the reload show the new contact without making it the company filter.
     */
    private void btnAddContactActionPerformed(java.awt.event.ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
       	if (fldName.getText().equals("")) {
            Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle("at/grid/themis/communication/Bundle").getString("CommunicationTopComponent.nameIsMandatory.text"));
            return;
        }
        btnNoFilter.setSelected(true);
        applyChange(true);
    }

    /**
     * Central selection handler. While triggerEnabled is true it offers to store pending edits,
     * shows the selected contact and, if no-filter is not selected, writes it into the filter.
     * Example: all-tasks selected and the user clicks contact 5, so the fields show contact 5 and
     * the filter gets company 5 with status 0.
     */
    private void lstContactValueChanged(javax.swing.event.ListSelectionEvent evt) {
        if (triggerEnabled) {
            if (contactChanged) {
                changeContact();
            }
            // A selected no-filter toggle means a click only shows the contact and leaves the
            // filter untouched.
            boolean isSelected = !btnNoFilter.getModel().isSelected();
            showInfo();
            if (isSelected) {
                setAsFilter();
            }
        }
    }

    /**
     * Writes the current contact with status 1 into the filter.
     */
    private void btnFilterOpenTasksActionPerformed(java.awt.event.ActionEvent evt) {
        setAsFilter();
    }

    /**
     * Writes the cleared filter only while triggerEnabled is true, then selects the button in
     * either case.
     */
    private void btnNoFilterActionPerformed(java.awt.event.ActionEvent evt) {
        if (triggerEnabled) {
            setAsFilter();
        }
        btnNoFilter.setSelected(true);
    }

    private void formComponentShown(java.awt.event.ComponentEvent evt) {

    }

    /**
     * Any typed character marks the shown contact as edited, so the next selection change asks
     * whether to store it.
     */
    private void fldTelKeyTyped(KeyEvent evt) {
        contactChanged = true;
    }

    /**
     * Same marking as for the tel field.
     */
    private void fldEmailKeyTyped(KeyEvent evt) {
        contactChanged = true;
    }

    /**
     * Same marking as for the tel field; save is enabled separately on key release.
     */
    private void fldNameKeyTyped(KeyEvent evt) {
        contactChanged = true;
    }

    /**
     * Viewer licenses cannot clear. Blanks the form for a new entry and discards pending edits, so
     * the next selection change does not prompt.
     */
    private void btnClearContactActionPerformed(ActionEvent evt) {
        if (ThemisLicense.isActionDeniedForViewer(app)) {
            return;
        }
        clearContact();
        contactChanged = false;
    }

    /**
     * Any key released in the name field enables save, even where enableComponents disabled it for
     * an empty list.
     */
    private void fldNameKeyReleased(KeyEvent evt) {
        btnSaveContact.setEnabled(true);
    }


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAddContact;
    private javax.swing.JButton btnClearContact;
    private javax.swing.JButton btnEmailExtern;
    private javax.swing.JButton btnEmailIntern;
    private javax.swing.JToggleButton btnFilterAllTasks;
    private javax.swing.JToggleButton btnFilterOpenTasks;
    private javax.swing.JToggleButton btnNoFilter;
    private javax.swing.JButton btnRemoveContact;
    private javax.swing.JButton btnSaveContact;
    /**
     * Holds the three filter toggles.
     */
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JTextField fldEmail;
    private javax.swing.JTextField fldName;
    private javax.swing.JTextField fldTel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    /**
     * Contact list backed by contactModel; its selection drives showInfo and setAsFilter.
     */
    private javax.swing.JList<CmsElementSummary> lstContact;
    // End of variables declaration//GEN-END:variables

    @Override
    public void componentOpened() {
        // With an open project, an empty list is loaded while a filled one only has its toggles
        // and row synced to the filter. enableComponents runs last and, with entries present,
        // selects the first row, replacing any row updateFilterButtons picked. Without an open
        // project the controls are disabled.
        if (app.getProject() != null && app.getProject().isOpen()) {
            enableTopComponent(true);
            if (contactModel.isEmpty()) {
                updateLists();
            } else {
                updateFilterButtons();
            }
            enableComponents();
        } else {
            enableTopComponent(false);
        }
    }

    /**
     * Nothing is released on close; the registration with ThemisActionProvider stays in place.
     */
    @Override
    public void componentClosed() {
    }

    /**
     * NetBeans settings hook that stores a fixed version marker.
     */
    void writeProperties(java.util.Properties p) {
        p.setProperty("version", "1.0");
    }

    /**
     * Reads back the version marker written by writeProperties.
     */
    void readProperties(java.util.Properties p) {
        String version = p.getProperty("version");
    }
}
