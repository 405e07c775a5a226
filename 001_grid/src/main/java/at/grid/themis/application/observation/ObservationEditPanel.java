/*
 * Shows one observation at a time and lets the user step through it, mark it controlled or done,
 * and edit it. Application events arrive through onAction, which decides which observation to show
 * and calls loadObservation. That method fetches or reloads the CmsObservation, recomputes its
 * previous/next neighbours from the filtered id list, and hands off to populateObservationDisplay.
 * The display step rebuilds the HTML summary, the attribute editors, the type badge, the status
 * and due-date colours and the new-observation choices. Values typed into those editors are held
 * through attributeMap and copied back by updateObservation, which the handlers that save or
 * navigate call before changing what is shown.
 */
package at.grid.themis.application.observation;

import at.grid.cms.storage.DataRecord;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.ontology.swing.ui.PDControlScrollPane;
import at.grid.themis.application.LocationObservationDialog;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.DragScrollHandler;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsObservationTemplate;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.util.Util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Keeps its display in step with the project's selected observation by reacting to application
 * actions, and fires save and selection actions of its own from its button handlers.
 */
public final class ObservationEditPanel extends JPanel implements ThemisActionListener {
    
     /**
      * Step values for loadNextObservation: PREVIOUS follows previousObservationId, NEXT follows
      * nextObservationId, and any other value loads nothing but still writes the project
      * selection.
      */
     static final int PREVIOUS = 1;
     static final int NEXT = 2;
    
    /**
     * Application, project and settings are looked up once when the panel is created and reused by
     * every method below.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();
    
    /**
     * Lets an administrator set done even on a write-protected done attribute (see allowSetDone);
     * it starts false and is refreshed only when onAction receives action 1100 or 1102.
     */
    boolean userAdministrator = false;
    /**
     * Neighbours of the shown observation in the filtered list, maintained by updatePreviousNext;
     * -1 means there is none, and loadNextObservation follows only positive ids.
     */
    long previousObservationId = -1;
    long nextObservationId = -1;
    
    /**
     * The observation on screen, or null when nothing is shown; clear and
     * populateObservationDisplay treat null as the empty state, and most handlers test it before
     * acting.
     */
    CmsObservation observation = null;
    CmsHistory selectedHistory = null;
    /**
     * Location of the shown observation, loaded in populateObservationDisplay from its location
     * relation; it is null when that relation has no id above zero, and btnEdit and btnEditLoc
     * then open no dialog.
     */
    CmsLocation location = null;
    /**
     * Maps each attribute code to the editor component built for it in panelMain; it is rebuilt on
     * every display and read by updateObservation to copy the user's edits back into the
     * observation.
     */
    HashMap<String, JComponent> attributeMap = new HashMap<>();
    
    /**
     * Supplies the localized no-selection placeholder, the done/undone status words and the
     * defect-from-inspection combo entry.
     */
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/simpleeditor/Bundle");
    
    private boolean ignoreFldHistoriesItemChange = false;
    
    /**
     * Creates new form ObservationEditPanel
     */
    public ObservationEditPanel() {
        ThemisApplication.getInstance().getProject().getLogger().info("initialising " + this.getClass().getName() + " ...");
        THEMIS.getLicense();
        
        // initComponents creates every component field, so every component call below depends on
        // it having run first.
        initComponents();
        
        // register component   
        ThemisActionProvider.getInstance().registerEditor(this);
        // A JLabel paints its background only when opaque, and populateObservationDisplay colours
        // lblType by observation type.
        lblType.setOpaque(true);
        // The new-observation row and the history row start hidden; populateObservationDisplay
        // shows panelMain's sibling panelMangel only for observations of type 2.
        panelMangel.setVisible(false);
        panelHistories.setVisible(false);
        // Applies license-based enabling of the editing buttons before any observation is loaded.
        setComponentVisibility();
        
        // Attaches drag scrolling to the read-only HTML summary; the handler object is not stored.
        new DragScrollHandler(fldObservation);
        
        ThemisApplication.getInstance().getProject().getLogger().info("... done initialising " + this.getClass().getName() + " - Version " + ThemisProject.VERSION);
    }

    /**
     * Reacts to application actions by reloading, clearing or re-pointing the display. Codes 1100
     * and 1102 first refresh the administrator flag and then fall through into the reload for 302
     * and 1101, so a role change is reflected in allowSetDone on that same redisplay. Actions
     * whose source is this panel, codes above 4000 and codes missing from the switch are ignored.
     */
    @Override
    public void onAction(ThemisAction action) {
        if (action.getSource() == this)
            return;
        if (action.getAction() > 4000)
            return; 
        
        switch (action.getAction()) {
            case 1100:
            case 1102:
                userAdministrator = app.isUserAdministrator();
            case 302:
            case 1101:
                // reload currently selected element
                populate();
                break; 
            // Re-reads the same observation from storage and redisplays it, leaving the project
            // selection alone; with nothing shown this does nothing.
            case 500:
            case 609:
                // reload currently selected element
                if (observation != null)
                    loadObservation(observation.getId(), false);
                break;
            case 501: 
                populate();
                break; 
            // If the shown observation is still among the selected ids it stays on screen.
            // Otherwise its pending edits are saved and announced, and the first selected id is
            // shown. Example: with 42 shown, selection [17, 42] keeps 42, while selection [17, 23]
            // saves 42 and loads 17.
            case 502:
            case 1001:
            case 1002:
                // load the first selected observation unless the current one is still selected
                ArrayList<Long> selObsIds = project.getSelectedObservationIds();
                if (selObsIds.isEmpty())
                    clear();
                else if (observation == null || !selObsIds.contains(observation.getId())) {
                    selectedHistory = null;
                    
                    // The outgoing observation must be saved before loadObservation replaces the
                    // observation field, otherwise edits still in the editors would be lost.
                    updateObservation(true, true);
                    loadObservation(selObsIds.get(0), false);
                } 
                break;
            // The action's reference is treated as the list of deleted observation ids; the panel
            // is cleared only when the shown observation is among them.
            case 601:
                ArrayList<Long> deletedObservations = (ArrayList<Long>)action.getReference();
                if (deletedObservations != null && observation != null && deletedObservations.contains(observation.getId()))
                    clear();
                break;
            // Recomputes only the neighbour ids after the filtered list changes; nothing is
            // redrawn.
            case 1110:
                updatePreviousNext();
                break;
            case 1300:  // update component visibility according to the license type
                setComponentVisibility();
                break;
        }
    }
    
    /**
     * Recomputes neighbours for the shown observation, or resets both to -1 when none is shown.
     */
    private void updatePreviousNext() {
        if (observation != null)
            updatePreviousNext(observation.getId());
        else {
            nextObservationId = -1;
            previousObservationId = -1;
        }
    }
    
    /**
     * Finds obsId in the filtered list and takes its cyclic neighbours, wrapping at both ends.
     * Example with filter [10, 20, 30]: obsId 30 gives next 10 and previous 20, and obsId 10 gives
     * next 20 and previous 30. With filter [10] both become 10. A negative obsId resets both to
     * -1.
     */
    private void updatePreviousNext(long obsId) {
        if (obsId >= 0) {
            // reset old next and/or previous if they point to the given id
            if (nextObservationId == obsId)
                nextObservationId = -1;
            if (previousObservationId == obsId)
                previousObservationId = -1;
            
            // set new next  and previous id
            ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
            int idx = filterIds.indexOf(Long.valueOf(obsId));
            if (idx >= 0) {   // found the current element
                // update next id
                int idxnext = idx == filterIds.size()-1 ? 0 : idx+1;
                nextObservationId = filterIds.get(idxnext);
                
                // update previous id
                int idxprevious = idx == 0 ? filterIds.size()-1 : idx-1;
                previousObservationId = filterIds.get(idxprevious);
            } else {  // current element not found, reset previous & next to the first filtered element if they are no longer filtered
                // When obsId is not in the filter, a neighbour still in the list is kept. Any
                // other neighbour, including an unset -1 that is normally absent from the list,
                // becomes the first filtered id, or -1 if the list is empty.
                if (filterIds.indexOf(nextObservationId) < 0)
                    nextObservationId = filterIds.isEmpty() ? -1 : filterIds.get(0);
                if (filterIds.indexOf(previousObservationId) < 0)
                    previousObservationId = filterIds.isEmpty() ? -1 : filterIds.get(0);
            }
        } else {  // no element at all, initialise previous & next with -1
            nextObservationId = -1;
            previousObservationId = -1;
        }
    }
    
    /**
     * Shows the first selected observation, or clears the panel when the project has no selection.
     */
    private void populate() {
        ArrayList<Long> ids = project.getSelectedObservationIds();
        if (ids.isEmpty())
            this.clear();
        else 
            loadObservation(ids.get(0), false);
    }
    
    /**
     * Returns the panel to its no-observation state: it empties texts, colours and the combo,
     * disables the per-observation buttons, removes the attribute editors, and drops the shared
     * observation and location references.
     */
    private void clear() {
        // general clean up
        fldMangel.removeAllItems();
        fldObservation.setText("");
        panelMangel.setVisible(false);
        fldMangel.setEnabled(false);
        
        // clean up panelInformational
        fldLocation.setText(bundle.getString("ObservationControlTopComponent.noObservationSelected"));
        fldObservationTitle.setText("");
        lblType.setText("-");
        lblIcon.setIcon(null);
        lblIcon.setText(null);
        lblIcon.setVisible(false);
        lblStatus.setText("");
        lblDuedate.setText("");
        panelDuedate.setBackground(THEMIS.white);
        panelStatus.setBackground(THEMIS.white);
        lblType.setBackground(THEMIS.gray);
        
        // These buttons are disabled regardless of license here; populateObservationDisplay
        // enables them again once an observation is shown.
        btnDone.setEnabled(false);
        btnNext.setEnabled(false);
        btnPrev.setEnabled(false);
        btnChecked.setEnabled(false);
        btnNewMangel.setEnabled(false);
        btnEdit.setEnabled(false);
        
        clearPanelMain();
        panelAttributes.removeAll();
        panelAttributes.revalidate();
        panelAttributes.repaint();
        
        // clean up global variables
        observation = null;
        selectedHistory = null;
        location = null;
    }
    
    /**
     * revalidate and repaint are needed after removeAll so the GridBag layout drops the old rows
     * and the freed area is redrawn.
     */
    private void clearPanelMain() {
        panelMain.removeAll();
        panelMain.revalidate();
        panelMain.repaint();
    }
    
    /**
     * Done may be set only if the settings define a done attribute, and then either by an
     * administrator or when that attribute is not write-protected. Example: a write-protected done
     * attribute and a non-admin user give false.
     */
    private boolean allowSetDone() {
        ThemisAttribute ta = app.getSettings().getObservationAttribute("done");
        return ta != null && (userAdministrator || !ta.isWriteprotected());
    } 
    
    /**
     * Enables the editing buttons only when the license is not below the special-application
     * level, and btnDone additionally needs allowSetDone; the navigation buttons are not touched.
     */
    private void setComponentVisibility() {
        boolean insufficientLicense = ThemisLicense.isLessThanSpecialApplication(app);
        
        btnChecked.setEnabled(!insufficientLicense);
        btnDone.setEnabled(!insufficientLicense && allowSetDone());
        btnEdit.setEnabled(!insufficientLicense);
        btnNewMangel.setEnabled(!insufficientLicense);
    }
    
    // update the info of the current observation from the selected information in the informational panel
    private boolean updateObservation(boolean trigger, boolean dosave) {
        // Detects a change by comparing getMD5 before and after the editor values are applied, and
        // returns true when the values differ, whether or not they were saved. With dosave false
        // the new values stay in memory only. Example: the user ticks a checkbox, the digest
        // changes, dosave true saves it, and trigger announces OBSERVATION_SAVED.
        if (observation == null)
            return false; 
        
        // The digest must be taken before applyAttribute writes the editor values in, or every
        // call would report no change.
        String md5 = observation.getMD5();
        
        // update the changed values in the value object of observation
        THEMIS.applyAttribute(attributeMap, observation);
        
        boolean nochange = md5.equals(observation.getMD5());
        if (!nochange && dosave) {
            observation.save();
            if (trigger)
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SAVED.setId(observation.getId()), true);
        }
        
        return !nochange;
    }

    /**
     * Without an open project nothing can be loaded, so the panel is cleared. Neighbours are
     * updated first from the filter. The same id is reloaded into the existing object, while a
     * different id is loaded fresh for the current user and replaces the observation field.
     */
    private void loadObservation(long obsId, boolean trigger) {
        if (!project.isOpen()) {
            clear();
            return;
        }

        updatePreviousNext(obsId);
        if (observation != null && observation.getId() == obsId)
            observation.reload();
        else
            observation = (CmsObservation) project.loadElement(obsId, project.getUser());

        // If loadElement yields null, populateObservationDisplay clears the panel.
        populateObservationDisplay();
    }
    
    /**
     * Rebuilds every part of the panel from the current observation, or clears it when there is
     * none. The steps run in this order: status colour and button enabling, HTML summary,
     * attribute editors with a filler row, type badge and done button, new-observation combo,
     * location block, due-date colour.
     */
    public void populateObservationDisplay() {
        if (observation == null) {
            clear();
            return;
        }

        // Status colour rule: a done observation of type 1 or 4 is green if controlled in the
        // current event and white otherwise, and every other observation is green if controlled
        // and light red if not. Example: an open type 1 not yet controlled shows light red.
        boolean isControlled = observation.isControlledInCurrentEvent();
        String controlInfo = isControlled ? "kontrolliert" : "nicht kontrolliert";
        // determine panel color
        if (observation.isDone() && (observation.isOfType(1) || observation.isOfType(4)))  // done defects or tasks are white or green
            panelStatus.setBackground(isControlled ? THEMIS.green : THEMIS.white);
        else 
            panelStatus.setBackground(isControlled ? THEMIS.green : THEMIS.lightred);
        
        // Every per-observation button is enabled here; the type switch below narrows btnDone
        // again.
        btnDone.setEnabled(true);
        btnNext.setEnabled(true);
        btnPrev.setEnabled(true);
        btnChecked.setEnabled(true);
        btnNewMangel.setEnabled(true);
        btnEdit.setEnabled(true);
        
        // populate panelMain
        //update observation display
        StringBuilder infotext = new StringBuilder();
        // The summary pane shows HTML, so the text is wrapped in html and body tags that carry the
        // label font family.
        infotext.append("<html>");
        infotext.append("<body style=\"font-family: " + THEMIS.fontLabel.getFamily() + "\">");
        // The summary takes attributes that are used, not edited through the checklist and shown
        // for this observation's type id. Title and type are left out because fldObservationTitle
        // and lblType show them, and repeat and repeatunit are left out entirely.
        ArrayList<ThemisAttribute> textAtts = new ArrayList<ThemisAttribute>();
        for (ThemisAttribute att : settings.getObservationAttributes()) {
            if (att.isUsed() && !att.isChecklistedit() && !"title".equals(att.getId()) && !"type".equals(att.getId()) && !"repeatunit".equals(att.getId()) && !"repeat".equals(att.getId()))
            	if (att.doShow(observation.getKeyAttribute("type").getId()))
            		textAtts.add(att);
        } 
        // obsString holds the text without the HTML wrapper, so the emptiness test further down
        // sees only attribute content.
        String obsString = ThemisUtil.toString(observation, "", "\n", false, textAtts, true);
        infotext.append(obsString);
        infotext.append("</body></html>");
        fldObservation.setText(infotext.toString());
        fldObservation.setCaretPosition(0);
        
        // Without a current event (an id below zero) the editors are still built but disabled, so
        // values can be read but not changed.
        boolean hasCurrentEvent = project.getCurrentEventId() >= 0;
        int panelRow = 0;
        int inset = 2;
        clearPanelMain();
        attributeMap.clear();
        // Each editor gets its own GridBag row in panelMain through THEMIS.addAttributeToPanel.
        // Only components actually returned are counted and registered in attributeMap, so
        // panelRow equals the number of editors placed.
        for (ThemisAttribute att : settings.getObservationAttributes()) {
            if (att.isUsed() && !att.isUserdefined() && !att.isVirtual() && att.isChecklistedit()) {
            	if (att.doShow(observation.getKeyAttribute("type").getId())) {
                    JComponent comp = THEMIS.addAttributeToPanel(inset, panelRow, att, observation, panelMain);
                    if (comp != null) {
                        if (!hasCurrentEvent)
                            comp.setEnabled(false);
                        attributeMap.put(att.getCode(), comp);
                        panelRow++;
                    }
            	}
            }
        }
        // A final row with weighty 1 and gridwidth REMAINDER fills the height left below the
        // editors, keeping them at the top; gridx -1 is GridBagConstraints.RELATIVE.
        GridBagConstraints gridBagConstraintsPanel = new GridBagConstraints();
        gridBagConstraintsPanel.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraintsPanel.insets = new Insets(inset, inset, inset, inset);
        gridBagConstraintsPanel.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraintsPanel.weightx = 1d;
        gridBagConstraintsPanel.weighty = 1d;
        gridBagConstraintsPanel.gridx = -1;
        gridBagConstraintsPanel.gridy = panelRow++;         
        gridBagConstraintsPanel.gridwidth = GridBagConstraints.REMAINDER;
        // The summary pane goes into that row only when the trimmed text is non-empty;
        // whitespace-only text counts as empty and gets an empty label instead.
        if (!"".equals(obsString.trim())) {
            panelMain.add(fldObservationScroll, gridBagConstraintsPanel);
            panelRow++;
        } else
            panelMain.add(new JLabel(""), gridBagConstraintsPanel);
            
        
        // update panel informational
        int observationType = (int) observation.getKeyAttribute("type").getId();
        // btnDone is hidden entirely when the done attribute is not in use.
        btnDone.setVisible(settings.getObservationAttribute("done").isUsed());
        // For each type the badge shows the first character of the configured term on a type
        // colour. Types 1 and 4 add done/undone to the status text and offer btnDone only while
        // not done, and types 2 and 3 never allow done. A type id outside 1 to 4 leaves the badge
        // text and colour from the previous display.
        switch (observationType) {
            case 1:
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                
                btnDone.setEnabled(allowSetDone());
                // substring(0, 1) throws if the configured term is empty, so each type term must
                // have at least one character.
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypMangel).substring(0, 1));
                lblStatus.setText(controlInfo + ", " + (observation.getBooleanAttribute("done").isSet()
                        ? bundle.getString("ObservationControlTopComponent.Done.text")
                        : bundle.getString("ObservationControlTopComponent.Undone.text")));
                lblType.setBackground(THEMIS.COLOR_DEFECT);
                
                // A done observation gets another icon on a disabled btnDone, so even though
                // btnDoneActionPerformed toggles, it cannot be set back to undone from this panel.
                if (observation.getBooleanAttribute("done").isSet()) {   
                    btnDone.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showMangel24.gif")));
                    btnDone.setEnabled(false);
                } else {
                    btnDone.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif")));
                    btnDone.setEnabled(allowSetDone());
                    btnDone.setText(settings.getTerm(ThemisSettings.Term.StatusErledigt));
                }
                break;
                
            case 2:
                // Only type 2 shows the new-observation row; types 3 and 4 hide it.
                panelMangel.setVisible(true);
                
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                
                btnDone.setEnabled(false);
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypKontrolle).substring(0, 1));
                lblStatus.setText(controlInfo);
                lblType.setBackground(THEMIS.COLOR_CHECK);
                break;
            
            case 3:
                panelMangel.setVisible(false);
                
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                
                btnDone.setEnabled(false);
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypInformation).substring(0, 1));
                lblStatus.setText(controlInfo);
                lblType.setBackground(THEMIS.COLOR_INFO);
                break;       
                
            case 4:
                panelMangel.setVisible(false);
                
                btnNewMangel.setEnabled(true);
                fldMangel.setEnabled(true);
                
                btnDone.setEnabled(allowSetDone());
                lblType.setText(app.getSettings().getTerm(ThemisSettings.Term.TypAufgabe).substring(0, 1));
                lblStatus.setText(controlInfo + ", " + (observation.getBooleanAttribute("done").isSet()
                        ? bundle.getString("ObservationControlTopComponent.Done.text")
                        : bundle.getString("ObservationControlTopComponent.Undone.text")));
                lblType.setBackground(THEMIS.COLOR_TASK);
                
                if (observation.getBooleanAttribute("done").isSet()) {
                    btnDone.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_showMangel24.gif")));
                    btnDone.setEnabled(false);
                } else {
                    btnDone.setIcon(new ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif")));
                    btnDone.setEnabled(allowSetDone());
                    btnDone.setText(settings.getTerm(ThemisSettings.Term.StatusErledigt));
                }
                break;       
        }
        
        lblType.setOpaque(true);
        
        ((DefaultComboBoxModel)fldMangel.getModel()).removeAllElements();
        ((DefaultComboBoxModel)fldMangel.getModel()).addElement("-");   // placeholder for a new observation without template
        // The combo always starts with the "-" string, and type 2 adds a second string entry.
        // btnNewMangelActionPerformed treats any String as a choice without a template, while
        // template records below are added as CmsBasicElement through the raw model casts.
        if (observation.getKeyAttribute("type").getId() == 2L)
            ((DefaultComboBoxModel)fldMangel.getModel()).addElement(bundle.getString("ObservationControlTopComponent.DefectFromInspection.text"));

        // Only an id above zero counts as a location; 0 or -1 take the else branch, which blanks
        // the location fields and sets location to null.
        long locationid =  observation.getRelationAttribute("location").getFirstElementId();
        if (locationid > 0) {
            location = (CmsLocation) project.loadElement(locationid, project.getUser());
        
            // The icon label stays hidden unless an icon file name is found and its 35-pixel image
            // loads; buildings always use the built-in house icon.
            lblIcon.setVisible(false);
            String iconfile = null;
            if (location.isBuilding())
                iconfile = "/at/grid/themis/application/media/house32.gif";
            else
                iconfile = location.getAttributeValue("iconfile");
            if (iconfile != null) {
                BufferedImage bi = ThemisProject.getIconImage35px(iconfile);
                if (bi != null) {
                    lblIcon.setIcon(new ImageIcon(bi));
                    lblIcon.setVisible(true);
                }
            }
            
            fldLocation.setText(location.getFullNumber() + "  " + location.getAttributeValue("title"));
             
            // The title joins the location's full number, the observation number and the title,
            // e.g. full number 3.1 and number 7 give "3.1.7  Title".
            fldObservationTitle.setText(
                    location.getFullNumber() + "." + observation.getAttributeValue("number") + "  " + observation.getAttributeValue("title"));
            
            // Templates are offered only when the location has a template id above zero, and they
            // are looked up together with the location's group id. Templates whose observation
            // type is 2 are skipped.
            long templateId = location.getLongAttribute("templateid").getLong();
            long groupId = location.getRelationAttribute("locationgroup").getFirstElementId();
            if (templateId > 0) {
                List<DataRecord> observationTemplates = project.getTemplateManager().getObservationTemplates(groupId, templateId);
                for (DataRecord rec : observationTemplates) {
                  if (rec.getLong("observationtype").longValue() != 2L)
                    ((DefaultComboBoxModel)fldMangel.getModel()).addElement(new CmsBasicElement(rec));
                }
            }
        } else {
            // Without a location no template entries are added, so only the string entries remain
            // in the combo.
            location = null;
            fldLocation.setText("-");
            fldObservationTitle.setText("");
            lblIcon.setIcon(null);
        }
        
        // Due dates are compared with reminderDate, which applyPeriodToDate computes from the
        // current time and the two appointment-info values; both values must parse as integers.
        // Done observations of type 1 or 4 stay white with no suffix. Otherwise, with reminderDate
        // seven days ahead, a due date in ten days is white and not yet due, one in three days is
        // yellow and due, and yesterday's is red and overdue.
        Date duedate = observation.getDateAttribute("duedate").getDate();
        if (duedate != null) {
            String datetext = Util.formatDate(duedate, Util.DATE_READ, app.getTimeZone());  
            String[] reminder = app.getAppointmentInfo();
            Date reminderDate = ThemisApplication.applyPeriodToDate(new Date(), Integer.parseInt(reminder[1]), Integer.parseInt(reminder[0])); 

            if (observation.isDone() && (observation.isOfType(1) || observation.isOfType(4)))
                panelDuedate.setBackground(THEMIS.white);
            else if (duedate.after(reminderDate)) {  // noch nicht fällig
                panelDuedate.setBackground(THEMIS.white);
                datetext = datetext + " (" + project.getResourceText("ObservationControlTopComponent.duedate.nichtfaellig", app.getLocale()) + ")";
            } else if (duedate.before(reminderDate) && duedate.after(new Date())) {  // fällig, noch nich überfällig
                panelDuedate.setBackground(THEMIS.yellow);
                datetext = datetext + " (" + project.getResourceText("ObservationControlTopComponente.duedate.faellig", app.getLocale()) + ")";
            } else {   // überfällig
                panelDuedate.setBackground(THEMIS.red);
                datetext = datetext + " (" + project.getResourceText("ObservationControlTopComponente.duedate.ueberfaellig", app.getLocale()) + ")";
            }
                
            lblDuedate.setText(datetext);
        } else {   // keine Fälligkeit angegeben
            lblDuedate.setText(project.getResourceText("ObservationControlTopComponent.duedate.noduedate", app.getLocale()));
            panelDuedate.setBackground(THEMIS.white);
        }
    }
    
    /**
     * Saves pending edits of the shown observation, takes one step in the filtered list, and
     * writes the result into the project selection. With forcesave the observation is saved and
     * announced even when nothing changed. The step is taken only toward a positive neighbour id,
     * otherwise the current observation stays. Returns whether a save happened; a closed project
     * clears the panel and returns true.
     */
    private boolean loadNextObservation(boolean trigger, boolean forcesave, int step) {  // load the next observation or previous observation in the filtered list
        if (!project.isOpen()) {
            clear();
            return true;
        }
        
        // save any open changes in the old observation 
        boolean saved = updateObservation(trigger, true);
        
        if (!saved && forcesave) {
            observation.save();
            saved = true;
            if (trigger)
                ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SAVED.setId(observation.getId()));
        }
        
        // load new observation
        switch (step) {
            case PREVIOUS: if (previousObservationId > 0) 
                                loadObservation(previousObservationId, trigger);
                            break;    
            case NEXT: if (nextObservationId > 0) 
                                loadObservation(nextObservationId, trigger);
                            break; 
        }
        
        // trigger selection action
        long newObsId = -1;
        if (observation != null) {
            project.setSelectedObservationId(observation.getId());
            project.setSelectedLocationId(observation.getLocationId());
            
            newObsId = observation.getId();
        } else
            project.clearSelectedObservationIds();
        
        if (trigger)
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SELECTED.setId(newObsId));
        return saved;
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are created before any of them is configured or laid out.
        panelAttributesScroll = new javax.swing.JScrollPane();
        panelAttributes = new javax.swing.JPanel();
        fldObservationScroll = new PDControlScrollPane();
        fldObservation = new javax.swing.JEditorPane();
        panelTop = new javax.swing.JPanel();
        lblIcon = new javax.swing.JLabel();
        fldLocation = new javax.swing.JTextField();
        lblType = new javax.swing.JLabel();
        fldObservationTitle = new javax.swing.JTextField();
        panelHistories = new javax.swing.JPanel();
        btnPreviousHistory = new javax.swing.JButton();
        fldHistories = new javax.swing.JComboBox<CmsHistory>();
        btnNextHistory = new javax.swing.JButton();
        panelMainScroll = new javax.swing.JScrollPane();
        panelMain = new javax.swing.JPanel();
        panelStatus = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        lblStatus = new javax.swing.JLabel();
        panelDuedate = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        lblDuedate = new javax.swing.JLabel();
        panelButtons = new javax.swing.JPanel();
        btnPrev = new javax.swing.JButton();
        btnChecked = new javax.swing.JButton();
        btnDone = new javax.swing.JButton();
        btnNext = new javax.swing.JButton();
        btnEditLoc = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        panelMangel = new javax.swing.JPanel();
        fldMangel = new javax.swing.JComboBox<String>();
        btnNewMangel = new javax.swing.JButton();

        panelAttributesScroll.setBorder(null);
        panelAttributesScroll.setMaximumSize(new java.awt.Dimension(32767, 300));
        panelAttributesScroll.setMinimumSize(new java.awt.Dimension(23, 1));

        panelAttributes.setLayout(new java.awt.GridBagLayout());
        panelAttributesScroll.setViewportView(panelAttributes);

        // fldObservationScroll is configured here but not added to this panel;
        // populateObservationDisplay places it into panelMain at runtime.
        fldObservationScroll.setMinimumSize(new java.awt.Dimension(100, 100));
        fldObservationScroll.setPreferredSize(new java.awt.Dimension(200, 300));
        fldObservationScroll.setRequestFocusEnabled(false);

        // Read-only HTML view that receives the summary built in populateObservationDisplay.
        fldObservation.setEditable(false);
        fldObservation.setContentType("text/html"); // NOI18N
        fldObservation.setFont(THEMIS.fontTextfield);
        fldObservationScroll.setViewportView(fldObservation);

        // The panel stacks its sections vertically: each top-level add uses gridx 0 with the
        // default relative gridy, so each section lands in the next row in the order it is added.
        setPreferredSize(new java.awt.Dimension(460, 592));
        setLayout(new java.awt.GridBagLayout());

        panelTop.setLayout(new java.awt.GridBagLayout());

        lblIcon.setFont(THEMIS.fontLabelBigBold);
        lblIcon.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblIcon, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblIcon.text")); // NOI18N
        lblIcon.setFocusable(false);
        lblIcon.setIconTextGap(0);
        lblIcon.setMinimumSize(new java.awt.Dimension(50, 50));
        lblIcon.setOpaque(true);
        lblIcon.setPreferredSize(new java.awt.Dimension(50, 50));
        // Top block grid: the icon in column 0 and the type badge in column 2 span both rows, the
        // location text sits in row 0 and the observation title in row 1 of column 1, and only
        // column 1 takes spare width.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(lblIcon, gridBagConstraints);

        fldLocation.setEditable(false);
        fldLocation.setFont(THEMIS.fontLabelBold);
        fldLocation.setText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.fldLocation.text")); // NOI18N
        fldLocation.setBorder(null);
        fldLocation.setFocusable(false);
        fldLocation.setMinimumSize(new java.awt.Dimension(100, 25));
        fldLocation.setOpaque(false);
        fldLocation.setPreferredSize(new java.awt.Dimension(100, 25));
        fldLocation.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(fldLocation, gridBagConstraints);

        lblType.setFont(THEMIS.fontLabelBigBold);
        lblType.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        org.openide.awt.Mnemonics.setLocalizedText(lblType, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblType.text")); // NOI18N
        lblType.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        lblType.setMinimumSize(new java.awt.Dimension(40, 40));
        lblType.setPreferredSize(new java.awt.Dimension(40, 40));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(lblType, gridBagConstraints);

        fldObservationTitle.setEditable(false);
        fldObservationTitle.setFont(THEMIS.fontLabelBold);
        fldObservationTitle.setText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.fldObservationTitle.text")); // NOI18N
        fldObservationTitle.setBorder(null);
        fldObservationTitle.setFocusable(false);
        fldObservationTitle.setMinimumSize(new java.awt.Dimension(100, 25));
        fldObservationTitle.setOpaque(false);
        fldObservationTitle.setPreferredSize(new java.awt.Dimension(100, 25));
        fldObservationTitle.setRequestFocusEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelTop.add(fldObservationTitle, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelTop, gridBagConstraints);

        // History row: arrow buttons on both sides of a combo whose weightx of 100 gives it nearly
        // all spare width.
        panelHistories.setLayout(new java.awt.GridBagLayout());

        btnPreviousHistory.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft24.gif"))); // NOI18N
        btnPreviousHistory.setMaximumSize(new java.awt.Dimension(50, 30));
        btnPreviousHistory.setMinimumSize(new java.awt.Dimension(50, 30));
        btnPreviousHistory.setPreferredSize(new java.awt.Dimension(50, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(btnPreviousHistory, gridBagConstraints);

        fldHistories.setFont(THEMIS.fontList);
        fldHistories.setModel(new DefaultComboBoxModel<CmsHistory>());
        fldHistories.setMaximumSize(new java.awt.Dimension(32767, 30));
        fldHistories.setMinimumSize(new java.awt.Dimension(56, 30));
        fldHistories.setPreferredSize(new java.awt.Dimension(56, 30));
        fldHistories.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldHistoriesItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 100.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(fldHistories, gridBagConstraints);

        btnNextHistory.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif"))); // NOI18N
        btnNextHistory.setMaximumSize(new java.awt.Dimension(50, 30));
        btnNextHistory.setMinimumSize(new java.awt.Dimension(50, 30));
        btnNextHistory.setPreferredSize(new java.awt.Dimension(50, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        panelHistories.add(btnNextHistory, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelHistories, gridBagConstraints);

        // Sets scrolling of the editor area to 16 pixels per unit.
        panelMainScroll.getVerticalScrollBar().setUnitIncrement(16);

        panelMain.setLayout(new java.awt.GridBagLayout());
        panelMainScroll.setViewportView(panelMain);

        // panelMainScroll is the only top-level section with weighty, so it absorbs all extra
        // height when the panel grows.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(panelMainScroll, gridBagConstraints);

        // Status and due-date panels start white; populateObservationDisplay recolours them for
        // each observation.
        panelStatus.setBackground(new java.awt.Color(255, 255, 255));
        panelStatus.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        panelStatus.setPreferredSize(new java.awt.Dimension(159, 30));
        panelStatus.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.jLabel1.text")); // NOI18N
        jLabel1.setMinimumSize(new java.awt.Dimension(120, 30));
        jLabel1.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelStatus.add(jLabel1, gridBagConstraints);

        lblStatus.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblStatus, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblStatus.text")); // NOI18N
        lblStatus.setMinimumSize(new java.awt.Dimension(120, 30));
        lblStatus.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelStatus.add(lblStatus, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // Bottom inset 0 here and top inset 0 on panelDuedate join the two framed panels without a
        // gap.
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(panelStatus, gridBagConstraints);

        panelDuedate.setBackground(new java.awt.Color(255, 255, 255));
        panelDuedate.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        panelDuedate.setPreferredSize(new java.awt.Dimension(159, 30));
        panelDuedate.setLayout(new java.awt.GridBagLayout());

        jLabel2.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.jLabel2.text")); // NOI18N
        jLabel2.setMinimumSize(new java.awt.Dimension(120, 30));
        jLabel2.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelDuedate.add(jLabel2, gridBagConstraints);

        lblDuedate.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(lblDuedate, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.lblDuedate.text")); // NOI18N
        lblDuedate.setMinimumSize(new java.awt.Dimension(120, 30));
        lblDuedate.setPreferredSize(new java.awt.Dimension(120, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelDuedate.add(lblDuedate, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
        add(panelDuedate, gridBagConstraints);

        // Button grid: prev, checked, done and next fill the first row, with next ending it
        // through REMAINDER; edit-location and edit each span two columns in the second row.
        panelButtons.setLayout(new java.awt.GridBagLayout());

        btnPrev.setFont(THEMIS.fontButton);
        btnPrev.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnPrev, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnPrev.text")); // NOI18N
        btnPrev.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnPrev.toolTipText")); // NOI18N
        btnPrev.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnPrev.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrevActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnPrev, gridBagConstraints);

        btnChecked.setFont(THEMIS.fontButton);
        btnChecked.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/controlled24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnChecked, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnChecked.text")); // NOI18N
        btnChecked.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnChecked.toolTipText")); // NOI18N
        btnChecked.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnChecked.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCheckedActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnChecked, gridBagConstraints);

        btnDone.setFont(THEMIS.fontButton);
        btnDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDone, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnDone.text")); // NOI18N
        btnDone.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnDone.toolTipText")); // NOI18N
        btnDone.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDone.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDoneActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnDone, gridBagConstraints);

        btnNext.setFont(THEMIS.fontButton);
        btnNext.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNext, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnNext.text")); // NOI18N
        btnNext.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnNext.toolTipText")); // NOI18N
        btnNext.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Puts btnNext's text left of its icon, mirroring btnPrev, whose text follows the icon by
        // default.
        btnNext.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        btnNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnNext, gridBagConstraints);

        btnEditLoc.setFont(THEMIS.fontButton);
        btnEditLoc.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEditLoc, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEditLoc.text")); // NOI18N
        btnEditLoc.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEditLoc.toolTipText")); // NOI18N
        btnEditLoc.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEditLoc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditLocActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnEditLoc, gridBagConstraints);

        btnEdit.setFont(THEMIS.fontButton);
        btnEdit.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_editObs24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnEdit, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEdit.text")); // NOI18N
        btnEdit.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnEdit.toolTipText")); // NOI18N
        btnEdit.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnEditActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnEdit, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(panelButtons, gridBagConstraints);

        // New-observation row: the combo takes the spare width and the add button keeps its own
        // size.
        panelMangel.setLayout(new java.awt.GridBagLayout());

        fldMangel.setFont(THEMIS.fontList);
        fldMangel.setMinimumSize(new java.awt.Dimension(5, 26));
        fldMangel.setPreferredSize(new java.awt.Dimension(150, 30));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelMangel.add(fldMangel, gridBagConstraints);

        btnNewMangel.setFont(THEMIS.fontButton);
        btnNewMangel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/add2_24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNewMangel, org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnNewMangel.text")); // NOI18N
        btnNewMangel.setToolTipText(org.openide.util.NbBundle.getMessage(ObservationEditPanel.class, "ObservationEditPanel.btnNewMangel.toolTipText")); // NOI18N
        btnNewMangel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNewMangel.setMinimumSize(new java.awt.Dimension(50, 40));
        btnNewMangel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNewMangelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.ipady = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelMangel.add(btnNewMangel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(panelMangel, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Next and previous pass forcesave false, so only real edits are saved before stepping.
     */
    private void btnNextActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextActionPerformed
        loadNextObservation(true, false, NEXT);
    }//GEN-LAST:event_btnNextActionPerformed

    /**
     * Viewer licenses stop here, and checkAndCreateEvent must succeed before anything changes. The
     * filter position is taken before the change because controlling may move the observation out
     * of the filter. Editor values are applied in memory first, so setControlled works on the
     * user's latest values.
     */
    private void btnCheckedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCheckedActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;  // not allowed for viewer license
        
        if (observation != null && THEMIS.checkAndCreateEvent()) {
            ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
            
            int currentIndex = filterIds.indexOf(observation.getId());   // remember position of observation in filteredIds

            updateObservation(false, false);
            
            observation.setControlled();
            
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SAVED.setId(observation.getId()));

            updateDisplayAfterFilterChange(currentIndex);
        }
    }//GEN-LAST:event_btnCheckedActionPerformed

    /**
     * Toggles done, saves, announces the save, and then picks what to show at the same filter
     * position, following the same sequence as btnCheckedActionPerformed.
     */
    private void btnDoneActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDoneActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;  // not allowed for viewer license
        
        if (observation != null && THEMIS.checkAndCreateEvent()) {
            ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
            
            int currentIndex = filterIds.indexOf(observation.getId());   // remember position of observation in filteredIds

            updateObservation(false, false);
            
            // The flag is inverted from its stored value, and because the display disables btnDone
            // for done observations, this path in practice sets done.
            observation.setDone(!observation.getBooleanAttribute("done").isSet());
            observation.save();
            
            ThemisActionProvider.getInstance().invokeAction(ThemisAction.OBSERVATION_SAVED.setId(observation.getId()));
            
            updateDisplayAfterFilterChange(currentIndex);
        }
    }
    
    /**
     * Rebuilds the filter result and shows whatever now sits at the old position. Example: old
     * index 2 in [5, 8, 9]; once 9 leaves the filter the list is [5, 8], index 2 is past the end,
     * so the last id 8 is shown. An index of -1 falls back to the first id, an empty list clears
     * the panel, and the same id at that position causes no reload.
     */
    private void updateDisplayAfterFilterChange(int currentIndex) {
        long currentObsId = observation.getId();
        // The filter result is reset before the ids are read again, so the list read next comes
        // from a fresh result.
        app.getFilter().resetSearchResult();
        ArrayList<Long> filterIds = app.getFilter().getFilteredObservationIds();
        if (filterIds.isEmpty())
            clear();
        else {
            long newObsId = -1;
            if (currentIndex < 0)
                newObsId = filterIds.get(0);
            else if (currentIndex < filterIds.size())
                newObsId = filterIds.get(currentIndex);
            else
                newObsId = filterIds.get(filterIds.size() - 1);

            if (newObsId != currentObsId)
                loadObservation(newObsId, true);
        }
    }
    
    /**
     * Creates a new observation at the shown location from the combo choice. A String choice needs
     * a shown observation: "-" makes an empty observation linked to the same location, and the
     * other string copies the shown observation with title and description prefixed by a resource
     * text. A template choice builds the observation from the template, the location and the
     * location's first plan. If the dialog saves the new observation, the shown one is marked
     * controlled.
     */
    private void btnNewMangelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNewMangelActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;  // not allowed for viewer license
        
        Object sel = fldMangel.getSelectedItem();
        if (sel instanceof String) {  // "-" or the defect-from-inspection entry, no template

            if (observation != null) {
                updateObservation(false, false);
                
                CmsObservation copy;
                if ("-".equals(sel)) {
                    copy = (CmsObservation) project.createElement("observation");
                    copy.getRelationAttribute("location").add(observation.getRelationAttribute("location").getFirstElement());
                } else {
                    copy = (CmsObservation) observation.copy();
                    copy.setAttributeValue("description", project.getResourceText("info.mangel-aus-kontrolle.description", app.getLocale()) + ": " + copy.getAttributeValue("description"));
                    copy.setAttributeValue("title", project.getResourceText("info.mangel-aus-kontrolle.title", app.getLocale()) + ": " + copy.getAttributeValue("title"));
                }
                // Type 1 is set after copying, so a copy of a type 2 observation does not keep
                // type 2; the number is the next free one in the location.
                copy.getKeyAttribute("type").setValue(1L);
                copy.setNumber(location.getNextObservationNumber());
                            
                new LocationObservationDialog().editObservation(location, copy);

                if (copy.isSaved())
                    observation.setControlled();
            }
        } else {
            // The template id comes from the CmsBasicElement entry, and the template is loaded for
            // the current user.
            CmsObservationTemplate template = (CmsObservationTemplate)project.loadElement( ((CmsBasicElement)sel).getId(), project.getUser());
            CmsObservation obs = (CmsObservation)project.createElement("observation");
            template.applyTo(obs);
            
            obs.setLocation(location);
            obs.setNumber(location.getNextObservationNumber());
            // Only the location's first plan is linked to the new observation.
            obs.getRelationAttribute("plan").add( location.getRelationAttribute("plan").getFirstElement());   // set plan

            new LocationObservationDialog().editObservation(location, obs);

            if (obs.isSaved())
                observation.setControlled();
        }
    }//GEN-LAST:event_btnNewMangelActionPerformed

    /**
     * Pending edits are saved and announced first so the dialog works on stored data. Afterwards
     * the observation is reloaded so changes made in the dialog appear. Both the observation and
     * its location are required.
     */
    private void btnEditActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;  // not allowed for viewer license
        
        if (observation != null && location != null && THEMIS.checkAndCreateEvent()) {
            updateObservation(true, true);
            
            new LocationObservationDialog().editObservation(location, observation.getId());

            loadObservation(observation.getId(), true);
        }
    }//GEN-LAST:event_btnEditActionPerformed

    private void btnPrevActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPrevActionPerformed
        loadNextObservation(true, false, PREVIOUS);
    }//GEN-LAST:event_btnPrevActionPerformed

    /**
     * Follows the same save, dialog and reload sequence as btnEditActionPerformed, but opens the
     * shown observation's location.
     */
    private void btnEditLocActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEditLocActionPerformed
        if (ThemisLicense.isActionDeniedForViewer(app))
            return;  // not allowed for viewer license
        
        if (location != null) {
            updateObservation(true, true);
            new LocationObservationDialog().editLocation(location);
            loadObservation(observation.getId(), true);
        }
    }//GEN-LAST:event_btnEditLocActionPerformed

    private void fldHistoriesItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldHistoriesItemStateChanged
  
    }//GEN-LAST:event_fldHistoriesItemStateChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnChecked;
    /**
     * Its icon, text and enabling are rewritten for each observation in
     * populateObservationDisplay.
     */
    private javax.swing.JButton btnDone;
    private javax.swing.JButton btnEdit;
    private javax.swing.JButton btnEditLoc;
    private javax.swing.JButton btnNewMangel;
    private javax.swing.JButton btnNext;
    private javax.swing.JButton btnNextHistory;
    private javax.swing.JButton btnPrev;
    private javax.swing.JButton btnPreviousHistory;
    /**
     * History combo inside panelHistories, which the constructor hides.
     */
    private javax.swing.JComboBox<CmsHistory> fldHistories;
    private javax.swing.JTextField fldLocation;
    /**
     * Declared for String but also holds CmsBasicElement template entries, which are added through
     * raw model casts.
     */
    private javax.swing.JComboBox<String> fldMangel;
    private javax.swing.JEditorPane fldObservation;
    private javax.swing.JScrollPane fldObservationScroll;
    private javax.swing.JTextField fldObservationTitle;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel lblDuedate;
    private javax.swing.JLabel lblIcon;
    private javax.swing.JLabel lblStatus;
    private javax.swing.JLabel lblType;
    private javax.swing.JPanel panelAttributes;
    private javax.swing.JScrollPane panelAttributesScroll;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelDuedate;
    private javax.swing.JPanel panelHistories;
    /**
     * Rebuilt on every display: one row per attribute editor, followed by the summary or filler
     * row.
     */
    private javax.swing.JPanel panelMain;
    private javax.swing.JScrollPane panelMainScroll;
    private javax.swing.JPanel panelMangel;
    private javax.swing.JPanel panelStatus;
    private javax.swing.JPanel panelTop;
    // End of variables declaration//GEN-END:variables
}
