/*
 * Lets the user move a set of locations onto another plan or remove their plan reference. The
 * combo holds a removal entry with id -1 followed by each plan from getPlansWithBuildings, and the
 * checkbox asks for a copy to be saved instead of changing the location itself. applyChange reads
 * both controls, updates each location's "plan" relation, refreshes the search result and reports
 * the outcome in a single dialog. The constructor must call initComponents before populateComboBox
 * because the combo being filled is created there.
 */
package at.grid.themis.application.observation;

import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.data.grid.GridGeometry;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

public class MapReferencePanel extends JPanel {

	/**
	 * The same model instance is set on the combo in initComponents and again after it has been
	 * filled.
	 */
	DefaultComboBoxModel<CmsElementSummary> planModel = new DefaultComboBoxModel();
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject();
	ArrayList<CmsLocation> locationList;

	/**
	 * The location list is stored after the combo is filled; applyChange iterates it and needs it
	 * non-null.
	 */
	public MapReferencePanel(ArrayList<CmsLocation> locationIDs) {
		initComponents();
		populateComboBox("plan", planModel, planCombo);
		locationList = locationIDs;
	}

	private void populateComboBox(String elementtype,
			@SuppressWarnings("rawtypes") DefaultComboBoxModel model, @SuppressWarnings("rawtypes") JComboBox combo){
		// Without an open project the combo keeps its empty model.
		if (project != null && project.isOpen()) {
			ArrayList<CmsBasicElement> plansWithBuildings = project.getPlansWithBuildings();
			// The combo already uses planModel, which is mutable, so this empties the model before
			// it is refilled.
			combo.removeAllItems();
			// Id -1 marks the removal entry; applyChange tests for exactly this id.
			model.addElement(new CmsElementSummary(-1, ResourceBundle.getBundle("at/grid/themis/application/observation/Bundle")
					.getString("MapReferencePanel.removeMapRef.text"),
					app.getSystemLanguage(), this.project, this.project.getUser()));

			for (CmsBasicElement be : plansWithBuildings) {
				model.addElement(new CmsElementSummary(be.getId(), be.getTitle(),
						app.getSystemLanguage(),
						project, project.getUser()));
			}
			combo.setModel(model);

		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void initComponents() {

		lblTitle = new JLabel();
		planCombo = new JComboBox<CmsElementSummary>();
		chkCopy = new JCheckBox();

		setLayout(new GridBagLayout());

		lblTitle.setFont(THEMIS.fontSubheading);
		Mnemonics.setLocalizedText(lblTitle, NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.lblTitle.text")); // NOI18N
		lblTitle.setToolTipText(NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.lblTitle.toolTipText")); // NOI18N
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(lblTitle, gridBagConstraints);

		planCombo.setFont(THEMIS.fontList);
		planCombo.setModel(planModel);
		planCombo.setPreferredSize(new Dimension(220, 30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(planCombo, gridBagConstraints);

		Mnemonics.setLocalizedText(chkCopy, NbBundle.getMessage(MapReferencePanel.class, "MapReferencePanel.chkCopy.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(5, 5, 5, 5);
		add(chkCopy, gridBagConstraints);
	}

	public void applyChange() {
		boolean removeMapRef = false;
		boolean removeMapRefAsked = false;
		boolean createCopy = chkCopy.isSelected();

		CmsElementSummary selMap = (CmsElementSummary) planCombo.getSelectedItem();
		Long selMapId = selMap.getId();
		CmsPlan destPlan = null;
		GridGeometry planExtent = null;
		// A plan and its extent are loaded only for a real plan; the removal branch never reads
		// planExtent.
		if (selMapId >= 0) {
			destPlan = (CmsPlan) project.loadElement(selMapId, project.getUser());
			planExtent = destPlan.getPlanExtent();
		}

		boolean outOfBounds = false;
		boolean changed = false;

		try {
			for (CmsLocation location : locationList) {
				long currentMapId = location.getRelationAttribute("plan").getFirstElementId();
				//don't change map if map already selected
				if ((selMapId == currentMapId) && (locationList.size() == 1)) {
					Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle(
							"at/grid/themis/application/observation/Bundle")
							.getString("MapReferencePanel.sameMap.text"));
					// Returning here skips the search refresh and the saved notification below.
					return;
				}

				if (selMapId == -1) {
					// The confirmation is shown at most once per call because removeMapRefAsked is
					// set whatever the answer; a "no" therefore leaves every location in the batch
					// untouched.
					if (!removeMapRefAsked && Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle(
							"at/grid/themis/application/observation/Bundle")
							.getString("MapReferencePanel.deleteMapReference.text"))) {
						removeMapRef = true;
						removeMapRefAsked = true;
					} else {
						removeMapRefAsked = true;
					}
					if (removeMapRef) {
						location.getRelationAttribute("plan").clear();
						location.save();
						changed = true;
					}
				} else {

					long zoomToId = location.getId();
					SimpleGeometry pos = location.getPosition();
					Point pt = pos == null ? null : pos.getFirstPoint();
					// A location moves only when the plan has an extent, the location has a
					// position and its first point lies inside; otherwise it stays unchanged and
					// is reported as out of bounds, e.g. of three locations, one without a
					// position gives two moves and the out-of-bounds message.
					if ((planExtent != null) && (pt != null) && planExtent.contains(pt.getX(), pt.getY())) {
						location.getRelationAttribute("plan").clear();
						location.getRelationAttribute("plan").add(selMapId);
						if (createCopy) {
							// saveCopy returns the copy's id, so the zoom below goes to the new
							// copy rather than to the original.
							zoomToId = location.saveCopy();
						} else {
							location.save();
						}
						changed = true;


						// For a single location the view selects the new plan first and then zooms
						// to the location.
						if (locationList.size() == 1) {
							ThemisActionProvider.getInstance().invokeAction(
									ThemisAction.PLAN_SELECTED.setId(selMapId));
							ThemisActionProvider.getInstance().invokeAction(
									ThemisAction.PLAN_ZOOM_TO.setId(zoomToId));
						}
					} else {
						outOfBounds = true;
					}
				}
			}

			// This refresh runs even when nothing changed, for example after the user declined the
			// removal.
			app.getFilter().resetSearchResult();
			ThemisActionProvider.getInstance().invokeAction(ThemisAction.LOCATION_OBSERVATION_SAVED);

			// The out-of-bounds message takes precedence over the success message even when some
			// locations were moved.
			if (outOfBounds) {
				Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle(
						"at/grid/themis/application/observation/Bundle")
						.getString("MapReferencePanel.outOfBounds.text"));
				return;

			} else if (changed) {
				Dialogs.getInstance().showInfoDialog(ResourceBundle.getBundle(
						"at/grid/themis/application/observation/Bundle")
						.getString("MapReferencePanel.successChangeMapRef.text"));
				return;
			}
		} catch (Exception ex) {
			// Any exception in the loop ends up here; locations saved before it stay saved, and
			// the refresh above is skipped.
			Dialogs.getInstance().showWarningDialog(ResourceBundle.getBundle(
					"at/grid/themis/application/observation/Bundle")
					.getString("MapReferencePanel.errorChangeMapRef.text"));
		}
	}

	private JCheckBox chkCopy;
	private JLabel lblTitle;
	private JComboBox<CmsElementSummary> planCombo;
}
