/*
 * Shows a list of ImageReference objects one at a time on an ImagePanel, with paging, zoom,
 * rotation, shape drawing, comment and detail editing and upload deletion, either inside a top
 * component or inside a dialog with its own save and cancel buttons. Loaders such as
 * updateImageForElement, updateImagesBasedOnSelection and createImageReferences fill images,
 * choose imageIndex and call displayImage. displayImage draws the image, fills the fields and ends
 * in updateComponents, which recomputes the enabled states from images, isDrawing,
 * showDrawComponents and the license level. Edits collect inside the ImageReference objects until
 * the save button or the checkForChanges prompt saves them. imageReference holds the element that
 * owns the images.
 */
package at.grid.themis.application;

import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.gui.ImagePanel;
import at.grid.gui.SimpleGeometry;
import at.grid.gui.event.Action;
import at.grid.gui.event.ActionListener;
import at.grid.gui.event.ActionProvider;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.application.api.ThemisPanelInterface;
import at.grid.themis.application.image.ImageReference;
import at.grid.themis.application.image.ImageRotateLeft;
import at.grid.themis.application.image.ImageRotateRight;
import at.grid.themis.application.util.ColorTracker;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.license.ThemisLicense;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JDialog;

import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Panel to show and manipulate images. Can also be used as a top component.
 */
public class PhotoViewerPanel extends javax.swing.JPanel implements ActionListener, ThemisPanelInterface, ThemisActionListener {

	/**
	 * Action registered on the image panel for move events; onAction(Action, Object) compares
	 * incoming actions with it and ignores matches.
	 */
	private Action MOVE_ACTION = new Action(100);
	/**
	 * Action registered on the image panel for selection events; a matching action makes onAction
	 * refresh the button states through updateComponents.
	 */
	private Action SELECTION_ACTION = new Action(200);
	/**
	 * Key under which closeDialog stores the dialog's last size through ThemisUtil.setWindowSize.
	 */
	public static final String DIALOGCODE = "photoviewerdialog";
	public static final int DIALOG_WIDTH = 800;
	public static final int DIALOG_HEIGHT = 600;
	/**
	 * Placeholder picture loaded from the classpath in the constructor and shown by displayImage
	 * when no current image exists; it stays null if that load throws.
	 */
	BufferedImage noImage = null;

	/**
	 * The application, its settings and its project are fetched once, when the panel is built, and
	 * every method below uses these fields.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisSettings settings = app.getSettings();
	ThemisProject project = app.getProject();

	/**
	 * Created in the constructor, not in initComponents, and put into mainPanel; it holds the
	 * background picture, the drawn geometries and the current draw or pan status.
	 */
	private ImagePanel imagePanel;
	/**
	 * Position of the shown image in images; -1 means none, and any value outside 0..size-1 makes
	 * getCurrentImageReference return null.
	 */
	private int imageIndex = -1;
	/**
	 * Filled only by updateImage, which appends a copy of each given reference on every call;
	 * btnCancelActionPerformed makes it the images list before it closes the dialog.
	 */
	private ArrayList<ImageReference> imagesOrig = new ArrayList<ImageReference>();
	/**
	 * The list being paged through; each loader clears and refills it, and getImages hands out
	 * this same list object.
	 */
	private ArrayList<ImageReference> images = new ArrayList<ImageReference>();
	/**
	 * Element whose uploads are shown. It is set by updateImageForElement or setImageReference,
	 * loaded lazily from an upload item by checkAndUpdateImageReference, and cleared by
	 * createImageReferences in top component mode. Each new ImageReference receives it.
	 */
	private CmsElement imageReference = null;
	/**
	 * Highest geometry id among the current image's drawings, recomputed by drawImage; -1 when the
	 * image has no drawings.
	 */
	private long lastIdGeometry;
	/**
	 * True from setDrawing(true) until saveDrawings or the drawing cancel button; while set,
	 * paging is disabled and setEnableChanges(ImageReference) turns all edit controls off.
	 */
	private boolean isDrawing = false;
	/**
	 * Cleared while components are changed in code; dropDownDrawItemStateChanged only reacts while
	 * it is true.
	 */
	private boolean listenerEnabled = true;
	/**
	 * Gates the drawing tool combo and the draw and remove buttons; loaders from upload items set
	 * it true, the single-file loader takes it from its allowDrawing argument.
	 */
	private boolean showDrawComponents;
	/**
	 * Dialog hosting this panel, set through setDialog; closeDialog uses it, so the dialog save
	 * and cancel buttons need it set first.
	 */
	JDialog dlg = null;
	/**
	 * Chooses between top component mode, with btnSave2 and the save prompt of checkForChanges,
	 * and dialog mode, with the btnSave/btnCancel row.
	 */
	boolean asTopComponent = false;
	/**
	 * Constraints that make the image panel fill cell 0,0 of mainPanel and take all spare space in
	 * both directions.
	 */
	GridBagConstraints imagePanelConstraints = new GridBagConstraints();
	/**
	 * Colour given to each new geometry in setDrawing; the constructor replaces this default with
	 * the colour from the settings.
	 */
	Color drawingColor = Color.RED;
	
	/**
	 * Whether the four control panels are visible; it starts as the inverse of the saved minimised
	 * flag and is flipped by a click on lblHideControls.
	 */
	private boolean controlVisibility;

	/**
	 * Creates new form PhotoViewerPanel
	 * 
	 * @param asTopComponent Whether this panel is used in the top component
	 */
	public PhotoViewerPanel(boolean asTopComponent) {

		// Runs first because every widget field is null until initComponents has created it, and
		// the lines below use those widgets.
		initComponents();
        this.asTopComponent = asTopComponent;
		// A saved minimised flag of true starts the panel with its controls hidden.
		controlVisibility = !app.getSettings().getWindowPhotoViewerMinimised();
		if (asTopComponent) {
			// In top component mode the dialog button row is hidden; btnSave2 is shown but stays
			// disabled until updateSaveButton finds a changed image.
			panelButtons.setVisible(false);
			btnSave2.setVisible(true);
			btnSave2.setEnabled(false);
			panelImageButtons.setVisible(controlVisibility);
			panelImageDetails.setVisible(controlVisibility);
			panelTopButtons.setVisible(controlVisibility);
			panelPrevNext.setVisible(controlVisibility);
		}
		else {
			// In dialog mode saving goes through btnSave in panelButtons, so btnSave2 and the
			// hide-controls label are not shown.
			btnSave2.setVisible(false);
			lblHideControls.setVisible(false);
		}
		// Fills the upload detail combo before any image is shown, because displayImage selects an
		// entry of it by index.
		populateUploadDetails();
		imagePanel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
		imagePanelConstraints.gridx = 0;
		imagePanelConstraints.gridy = 0;
		imagePanelConstraints.fill = GridBagConstraints.BOTH;
		imagePanelConstraints.weightx = 1.0d;
		imagePanelConstraints.weighty = 1.0d;
		this.mainPanel.add(imagePanel, imagePanelConstraints);
		imagePanel.setDraggable(false);
		// A provider with this panel registered is given to the image panel, so its move and
		// selection events arrive in onAction(Action, Object).
		ActionProvider prov = new ActionProvider();
		prov.register(this);
		imagePanel.setActionProvider(prov);
		imagePanel.setMoveAction(MOVE_ACTION);
		imagePanel.setSelectionAction(SELECTION_ACTION);
		// If the placeholder cannot be read, the stack trace is printed and noImage stays null;
		// construction goes on.
		try {
			noImage = ImageIO.read(this.getClass().getResource(
					"/at/grid/themis/application/image/no_image.jpg"));
		} catch (Exception e) {
            e.printStackTrace();
		}
		// The colour is stored in the settings as a string; the colour manager turns it into an
		// RGB int for the Color constructor.
		setDrawingColor(new Color(app.getColorManager().getColorFromString(settings.getDisplayDrawingColor())));
		int idx = settings.getDisplayDrawingTool();
		// The saved tool index is applied only when it lies inside the combo, 0 to 6 for its seven
		// items; otherwise the combo keeps index 0. The item event this fires does not start
		// drawing, because isDrawing is still false.
		if (idx >= 0 && idx < dropDownDraw.getItemCount()) {
			dropDownDraw.setSelectedIndex(idx);
		}
	}

	/**
	 * Called whenever the panel is involved in an action. Used to change status of the associated buttons.
	 */
	public void onAction(Action action, Object object) {
		// Move events are ignored; only the selection action recomputes the enabled states.
		if (!action.equals(MOVE_ACTION) && action.equals(SELECTION_ACTION)) {
			updateComponents();
		}
	}

	@Override
	public void onAction(ThemisAction action) {
		// Project closing first clears the panel, then falls through so that closing, opening and
		// settings changes all reload the upload detail entries and recompute the controls; any
		// other action is ignored.
		switch (action.getAction()) {
		case ThemisAction.PROJECT_CLOSED_ID:
			reset();
			// falls through
		case ThemisAction.PROJECT_OPENED_ID:
		case ThemisAction.SETTINGS_CHANGED_ID:
			populateUploadDetails();
			updateComponents();
			break;
		}
	}

	/**
	 * Updates the component status depending on given parameter and license type.
	 * @param flg Whether changes should be enabled or not 
	 * @see ThemisLicense
	 */
	public void setEnableChanges(boolean flg) {
		// Both checks test for one exact license level, so a level other than FULL or APP enables
		// none of the license-bound controls.
		boolean licenseFull = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL);
		boolean licenseSpecialApp = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.APP);

		// Rotation and the drawing controls need the FULL level; for example flg true with the APP
		// level leaves them disabled while delete and the comment field are enabled.
		btnCCW.setEnabled(flg && licenseFull);
		btnCW.setEnabled(flg && licenseFull);
		// The drawing controls also need showDrawComponents, which the single-file loader can turn
		// off.
		dropDownDraw.setEnabled(showDrawComponents && flg && licenseFull);
		btnDrawFree.setEnabled(showDrawComponents && flg && licenseFull);
		btnDrawingRemove.setEnabled(showDrawComponents && flg && licenseFull);
		// Deleting is allowed with either the APP or the FULL level.
		btnDelete.setEnabled(flg && (licenseSpecialApp||licenseFull));
		// The comment field follows flg alone, whatever the license level.
		fldFileInfo.setEnabled(flg);
	}

	/**
	 * Updates the component status depending on the given imagereference and license type.
	 * @param img Current image
	 * @see ThemisLicense
	 * @see ImageReference
	 */
	public void setEnableChanges(ImageReference img) {
		// Edits are refused for a missing image, an image without an upload item, an empty list,
		// or while a drawing is in progress.
		if (img == null || !img.hasUploadItem() || images.isEmpty() || isDrawing) {
			setEnableChanges(false);
		} else {
			// Resolves the owning element from the upload item if none is cached yet, because the
			// branch below depends on its type.
			if (imageReference == null) {
				checkAndUpdateImageReference(img.getUploadItem());
			}
			// No element means no edits; images of a location element are always editable; for any
			// other element the project decides per upload item.
			if (imageReference == null)
				setEnableChanges(false);
			else if (imageReference instanceof CmsLocation)
				setEnableChanges(true);
			else
				setEnableChanges(project.isUploadImageEditable(img.getUploadItem()));
		}
	}
	
	@Override
	public boolean preClose() {
		// This panel never vetoes closing.
		return true;
	}

	/**
	 * Used to set the dialog if used as a dialog
	 * @param dlg
	 */
	@Override
	public void setDialog(JDialog dlg) {
		this.dlg = dlg;
	}
	
	@Override
	public JDialog getDialog() {
		return dlg;
	}
	
	private void closeDialog() {
		// The size is stored under DIALOGCODE before dispose, while the dialog still reports it;
		// dlg must have been set through setDialog.
		ThemisUtil.setWindowSize(DIALOGCODE, dlg.getSize(), app);
		dlg.dispose();
	}

	private void saveChanges() {
		// Only the current image is saved, even when other images in the list also have changes.
		ImageReference img = getCurrentImageReference();
		if (img != null) {
			img.save();
			// Redraws from the saved reference so the panel shows the stored picture and drawings.
			drawImage(img);
			// Looks at all images, so the button stays enabled while another image in the list
			// still has unsaved changes.
			updateSaveButton();
		}
	}

	/**
	 * Updates the status of the save button depending on changes in the image references
	 * @see ImageReference
	 */
	public void updateSaveButton() {
		// The button is enabled when isChanged finds at least one changed image.
		btnSave2.setEnabled(isChanged());
	}

	/**
	 * Finds out whether any of the currently set imagereferences have changes.
	 * @return true if at least one image has changes
	 */
	public boolean isChanged() {
		// Stops at the first changed image; an empty list gives false.
		for (ImageReference img : images) {
			if (img.isChanged())
				return true;
		}
		return false;
	}

	/**
	 * Get all keytable entries for uploaddetail for current user language and add to combobox
	 */
	public void populateUploadDetails() {
		// Empties the combo first, so repeated calls on project open, settings change or reset do
		// not add the entries twice.
		if (fldUploadDetail.getItemCount() > 0)
			fldUploadDetail.removeAllItems();
		if (project.isOpen()) {
			// The keytable maps a language to its records; a language without records, or a closed
			// project, leaves the combo empty.
			ArrayList<KeytableRecord> recs = project.getKeytable("uploaddetail").getTable().getOrDefault(project.getUser().getCurrentLanguage(), new ArrayList<>());
			for (KeytableRecord rec : recs) {
				fldUploadDetail.addItem(rec);
			}
		}
	}

	/**
	 * Update all buttons/components depending on the content and/or the status.
	 * 
	 */
	public void updateComponents() {
		// The license check is done once here and used for the drawing buttons and for the upload
		// detail and delete override below.
		boolean licenseFull = ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.FULL);
		// Programmatic changes below must not start a drawing through the combo listener, so it is
		// muted until the end of the method.
		listenerEnabled = false;
		boolean enabled = !images.isEmpty();
		btnImageFullExt.setEnabled(enabled);
		btnZoomIn.setEnabled(enabled);
		btnZoomOut.setEnabled(enabled);
		// Finish and cancel only make sense during a drawing; remove needs no drawing in progress
		// and at least one geometry on the panel.
		btnDrawingDone.setEnabled(showDrawComponents && enabled && isDrawing && licenseFull);
		btnDrawingCancel.setEnabled(showDrawComponents && enabled && isDrawing && licenseFull);
		btnDrawingRemove.setEnabled(showDrawComponents && enabled && !isDrawing && licenseFull
				&& !imagePanel.getGeometries().isEmpty());
		fldUploadDetail.setEnabled(enabled);
		// With no images the counter, the background picture and the info text are cleared.
		if (!enabled) {
			lblCountImg.setText("");
			imagePanel.clearBackgroundImage();
			lblInfo.setText("");
		} else {
			// A non-empty list with no current image means imageIndex is out of range; reset then
			// empties the list, and its own updateComponents call takes the empty branch, which
			// ends the recursion.
			ImageReference img = getCurrentImageReference();
			if (img != null) {
				setEnableChanges(img);
				// Runs after setEnableChanges, so below the FULL level this turns delete off again
				// even where setEnableChanges enabled it for the APP level.
				if (img.getUploadItem() == null || !licenseFull) {
					fldUploadDetail.setEnabled(false);
					btnDelete.setEnabled(false);
				}
			} else
				reset();
		}
		// Paging is updated in every case, also after reset.
		updateSelectButtons();
		listenerEnabled = true;
	}

	/**
	 * Sets the status of buttons inside the panel
	 * 
	 */
	private void updateSelectButtons() {
		// Example: with 3 images and imageIndex 2, next is disabled and previous enabled; during a
		// drawing both are disabled.
		btnNextImage.setEnabled(!isDrawing && imageIndex < images.size() - 1);
		btnPrevImage.setEnabled(!isDrawing && imageIndex > 0);
	}

	/**
	 * Sets the color which is used for drawing in the panel. Also sets the color of the icon of the button.
	 * @param color
	 */
	private void setDrawingColor(Color color) {
		// Stored for setDrawing, which gives it to each new geometry; the button colours only show
		// the choice to the user.
		drawingColor = color;
		btnDrawingSettings.setForeground(color);
		btnDrawingSettings.setBackground(color);
		btnDrawingSettings.setOpaque(false);
	}

	/**
	 * Loads the element of the given upload item if no element reference is set yet.
	 * A history element is resolved to its observation.
	 * @param item
	 */
	private void checkAndUpdateImageReference(UploadItem item) {
		// The element is loaded only when none is cached, so inside createImageReferences every
		// image item reuses the element resolved from the first one.
		if (imageReference == null) {
			long idElement = item.getIdelement();
			imageReference = project.loadElement(idElement, project.getUser());
			// A history element is replaced by the observation it belongs to, loaded through its
			// observation id.
			if (imageReference instanceof CmsHistory) {
				idElement = ((CmsHistory) imageReference).getObservationId();
				imageReference = project.loadElement(idElement, project.getUser());
			}
		}
	}

	public ArrayList<ImageReference> getImages() {
		// The live list is returned, not a copy, so changes made by a caller affect the panel.
		return images;
	}

	/**
	 * Clears the current content, and adds images based on location.
	 * @param loc
	 */
	public void updateImageBasedOnLocation(CmsElement loc) {
		// A null location clears the panel.
		if (loc != null) {
			// With the image-for-observation setting, the images come from the location's
			// observations through the selection query; otherwise the location's own files are
			// shown, starting at the last image.
			if (settings.getImageForObservation()) {
				updateImagesBasedOnSelection(loc.getRelationAttribute("observations")
						.getElementIds(false));
			} else {
				createImageReferences(loc.getUploadAttribute("files").getUploadItems(),
						loc.getTitle(), false);
			}
		} else {
			reset();
		}
	}

	/**
	 * Clears the current content and adds images based on given element.
	 * @param ele
	 */
	public void updateImageForElement(CmsElement ele) {
		updateImageForElement(ele, null);
	}
	
	/**
	 * Clears the current content and adds images based on given element.
	 * Images are searched for by uploadItem and sel.
	 * @param ele
	 * @param sel
	 */
	public void updateImageForElement(CmsElement ele, UploadItem sel) {
		// A null element clears the panel.
		if (ele != null) {
			// Set before loading so the new references get this element; in top component mode
			// createImageReferences clears it again and resolves it from the first image item.
			imageReference = ele;
			showDrawComponents = true;
			ArrayList<UploadItem> items = null;
			// Observations give their uploads, locations the image items of their files attribute;
			// any other element type clears the panel instead.
			if (ele instanceof CmsObservation)
				items = ((CmsObservation) ele).getUploads(true);
			else if (ele instanceof CmsLocation)
				items = ele.getUploadAttribute("files").getImageUploadItems();
			else {
				reset();
				return;
			}
			// The title is passed as description, and the last image is shown unless sel matches
			// one of the items.
			createImageReferences(items, ele.getAttributeValue("title"), false, sel);
		} else {
			reset();
		}
	}

	/**
	 * Used to set the element references for the current image.
	 */
	public void setImageReference(CmsElement element) {
		// Used as owner for references created later and for the editability check in
		// setEnableChanges.
		imageReference = element;
	}
	
	/**
	 * Clears the current content and add images based on selection.
	 * @param ids List of ids to show images for.
	 */
	public void updateImagesBasedOnSelection(List<Long> ids) {
		// -1 means no image is preselected, since only values above 0 are looked up.
		updateImagesBasedOnSelection(ids, -1L);
	}

	/**
	 * Clears the current content and add images based on selection.
	 * @param ids List of ids to show images for.
	 * @param sel Select image equal to this uploaditem
	 * @see UploadItem
	 */
	public void updateImagesBasedOnSelection(List<Long> ids, long sel) {
		// A drawing in progress is committed to the current image before the list is replaced.
		if (isDrawing) {
			saveDrawings();
		}
		// No ids clears the panel instead of running a query.
		if (ids.isEmpty()) {
			reset();
			return;
		}
		String sql;
		// The setting decides whether history or location elements related to the given ids are
		// selected; getUploadItems then collects their uploads under the files attribute.
		if (settings.getImageForObservation()) {
			sql = "SELECT r.elementfrom AS idhistory "
					+ " FROM tdtaRelation AS r "
					+ " WHERE r.elementto IN " + Util.toSqlString(ids)
					+ " AND r.relationcode = 'historyobservation'";
		} else {
			// location
			sql = "SELECT r.elementfrom AS idlocation "
					+ " FROM tdtaRelation AS r "
					+ " WHERE r.elementto IN " + Util.toSqlString(ids)
					+ " AND r.relationcode = 'locationobservation'";
		}
		ArrayList<UploadItem> items = project.getDatastorage().getUploadItems(sql, "files");
		UploadItem selItem = null;
		// Only a positive sel is looked up; its related history ids are searched and the first
		// upload item whose element is one of them becomes the preselection.
		if (sel > 0) {
			ArrayList<Long> histIds = project.getDatastorage().getRelationIds(sel, "historyobservation", false);
			if (!histIds.isEmpty()) {
				for (UploadItem item : items) {
					if (histIds.contains(item.getIdelement())) {
						selItem = item;
						break;
					}
				}
			}
		}
		// Several ids start at the first image, a single id at the last, unless selItem matches.
		createImageReferences(items, "", (ids.size() > 1), selItem);
	}

	void updateImage(ArrayList<ImageReference> imageReferences, boolean showFirst, UploadItem sel) {
		// The prompt is shown without a cancel option, so the list is always replaced.
		checkForChanges(false);
		// images takes the given reference objects themselves, while imagesOrig receives copies of
		// them.
		images.clear();
		images.addAll(imageReferences);
		for (ImageReference ref : imageReferences) {
			imagesOrig.add(new ImageReference(ref));
		}
		showDrawComponents = true;
		int idx = -1;
		// When sel is given every reference must have an upload item; the loop does not stop
		// early, so the last match wins.
		if (sel != null) {
			for (ImageReference ref : images) {
				if (sel.getId() == ref.getUploadItem().getId()) {
					idx = images.indexOf(ref);
				}
			}
		}
		// Example: 4 images with showFirst false start at index 3; an empty list gives -1 or 0,
		// and displayImage then shows the placeholder.
		if (idx < 0) {
			imageIndex = showFirst ? 0 : images.size() - 1;
		} else {
			imageIndex = idx;
		}
		displayImage();
	}
	
	/**
	 * Adds imagereferences to the panel and immediately displays them in the panel. 
	 * @param imageReferences The list of images to be added to the panel.
	 * @param showFirst Whether to show the first image in the list or not.
	 * @see ImageReference
	 * 
	 */
	public void updateImage(ArrayList<ImageReference> imageReferences, boolean showFirst) {
		updateImage(imageReferences, showFirst, null);
	}

	private void createImageReferences(List<UploadItem> items, String description, boolean showFirst) {
		// Loads without a preselected upload item.
		createImageReferences(items, description, showFirst, null);
	}

	/**
	 * Create and add the given list of UploadItems to the panel. Only image items are stored as ImageReferences.
	 * 
	 * @param items
	 *            The list of items to display in the panel.
	 * @param description
	 *            Description of the items (not used).
	 * @param showFirst
	 *            Whether to show the first image in the list or not.
	 * @param sel 
	 * @see UploadItem
	 * @see ImageReference
	 */
	public void createImageReferences(List<UploadItem> items, String description,
			boolean showFirst, UploadItem sel) {
		// Unsaved changes of the image being left are saved or dropped before the list is cleared.
		checkForChanges(false);
		images.clear();
		// In top component mode the element is resolved again from the new items instead of
		// keeping the one from the previous load.
		if (asTopComponent)
			imageReference = null;
		// An empty item list clears the panel; a list without any image items leaves images empty
		// and displayImage shows the placeholder.
		if (items.isEmpty()) {
			reset();
			return;
		}
		showDrawComponents = true;
		int idx = -1;
		for (UploadItem item : items) {
			// Only image items become references, so positions in images can differ from positions
			// in items.
			if (item.isImage()) {
				checkAndUpdateImageReference(item);
				ImageReference imgref = new ImageReference(imageReference,
						item.getFile(),
						item.getFileComment(),
						item.getUploadDetail(),
						item.getFileInfo(),
						item.getIdelement());
				if (item.getFileInfo() == null || "".equals(item.getFileInfo())) {
					imgref.setImageInfo(item.getFileInfo());
				}
				// setUploadItem gives back the reference, which is then stored; displayImage and
				// drawImage use the upload item for the detail combo and the drawings.
				images.add(imgref.setUploadItem(item));
				// The index counts image items only; for example items [document, image, selected
				// image] give idx 1.
				if (sel != null && item.getId() == sel.getId()) {
					idx = images.size() - 1;
				}
			}
		}
		// Without a match, showFirst picks index 0, otherwise the last index, for example 2 for
		// three images.
		if (idx < 0) {
			imageIndex = showFirst ? 0 : images.size() - 1;
		} else {
			imageIndex = idx;
		}
		displayImage();
	}
	
	/**
	 * Shows a single image file which is not bound to an upload item.
	 */
	public void createImageReferences(File f, String description, boolean allowDrawing) {
		checkForChanges(false);
		images.clear();
		// A single reference with -1 ids and empty texts; setUploadItem is not called for it.
		images.add(new ImageReference(imageReference, f, "", -1L, "", -1L));
		imageIndex = images.size() - 1;
		// The caller decides whether the drawing controls may be used for this file.
		showDrawComponents = allowDrawing;
		displayImage();
	}

	/**
	 * Returns the current imagereference being displayed.
	 * @return ImageReference currently being displayed.
	 */
	public ImageReference getCurrentImageReference() {
		// The bounds check makes -1 and indexes left over after the list shrank return null.
		if (imageIndex >= 0 && imageIndex < images.size()) {
			return images.get(imageIndex);
		}
		return null;
	}

	/**
	 * Sets the current image to be displayed by the panel.
	 */
	public void displayImage() {
		ImageReference img = getCurrentImageReference();
		// Edits are disabled first, so an exception below leaves the controls disabled.
		setEnableChanges(false);
		if (img != null) {
			try {
				// drawImage shows its own error and returns when the picture is missing; the
				// labels below are still filled from the reference.
				drawImage(img);
				setLabelContent(img.getImageInfo());
				fldFileInfo.setText(img.getUploadItemComment());
				fldFileInfo.setText(img.getUploadItemComment());
				// One-based counter, for example "2 / 5" for imageIndex 1 of five images.
				lblCountImg.setText((imageIndex + 1) + " / " + images.size());
				if (img.hasUploadItem()) {
					// update comboboxdetail
					panelTop.setVisible(true);
					// The combo selection below is set in code, so the drawing-tool listener is
					// muted around it.
					listenerEnabled = false;
					long uploadDetail = img.getUploaditemDetail();
					// A detail id not found in the keytable falls back to index 0, and the first
					// combo record's id is written into the reference through
					// setUploadItemDetailNoChange.
					int idx = project.getKeytable("uploaddetail").getIndex(uploadDetail);
					if (idx < 0) {
						idx = 0;
						if (fldUploadDetail.getItemCount() > 0) {
							KeytableRecord detailrecord = fldUploadDetail.getItemAt(idx);
							if (detailrecord != null)
								img.setUploadItemDetailNoChange(detailrecord.id);
						}
					}
					fldUploadDetail.setSelectedIndex(idx);
					listenerEnabled = true;
					// Edits are enabled only now, once the detail combo matches the image.
					setEnableChanges(img);
				} else {
					setEnableChanges(false);
					// Images without an upload item have no comment or detail, so the detail panel
					// is hidden.
					panelTop.setVisible(false);
				}
			} catch (Exception ex) {
				ThemisLogger.logger.info("Error while opening image file '"
						+ img.getImageFile().getAbsolutePath() + "': " + ex.getMessage());
				Dialogs.getInstance().showErrorDialog(
						MessageFormat.format(ResourceBundle.getBundle("at/grid/themis/application/Bundle")
								.getString("PhotoViewerTopComponent.imageCannotBeOpened.text"), img
								.getImageFile().getAbsolutePath()), ex);
			}
		} else {
			// Without a current image the placeholder is shown with zoom turned off and no
			// geometries.
			imagePanel.setBackgroundImageObject(noImage);
			imagePanel.setAllowZoom(false);
			imagePanel.removeGeometries();
		}
		// Resets the view, the same call the full-extent button makes, so each shown image starts
		// unzoomed.
		imagePanel.reset();
		// Recomputes every enabled state for the new image.
		updateComponents();
		this.repaint();
	}

	/**
	 * Draws the given image in the panel. Checks if file for the image exists.
	 * @param img
	 */
	private void drawImage(ImageReference img) {
		if (img != null) {
			// A missing picture is logged and reported, and the method returns with the previously
			// set background left on the panel.
			if (img.getImage() == null) {
				ThemisLogger.logger.info("The image file '"
						+ img.getImageFile().getAbsolutePath()
						+ "' does not exist");
				Dialogs.getInstance().showErrorDialog(
						MessageFormat
								.format(ResourceBundle.getBundle(
										"at/grid/themis/application/Bundle")
										.getString(
												"PhotoViewerTopComponent.imageNotExisting.text"),
										img.getImageFile().getAbsolutePath()));
				return;
			}
			imagePanel.setBackgroundImageObject(img.getImage());
			imagePanel.setAllowZoom(true);
			// Drawings exist only for upload-backed images; the panel geometries are rebuilt from
			// the reference, so geometries never added to it are dropped.
			if (img.hasUploadItem()) {
				// draw eventual drawings
				imagePanel.removeGeometries();
				// Example: drawings with ids 3, 7 and 5 leave lastIdGeometry at 7; no drawings
				// leave it at -1.
				lastIdGeometry = -1;
				for (SimpleGeometry g : img.getDrawings()) {
					imagePanel.addGeometry(g);
					if (g.getId() > lastIdGeometry)
						lastIdGeometry = g.getId();
				}
			}
		} else {
			// With no image there is nothing to save, so the save button is turned off.
			btnSave2.setEnabled(false);
		}
	}

	/**
	 * Remove all images from panel and reset current content. Returns panel into virgin state.
	 */
	public void reset() {
		// imageIndex is kept, but getCurrentImageReference returns null for any index once the
		// list is empty; imageReference is also kept.
		images.clear();
		imagePanel.clearBackgroundImage();
		imagePanel.removeGeometries();
		lblCountImg.setText("");
		lblInfo.setText("");
		fldFileInfo.setText("");
		// Reloads the upload detail entries, which follow the project's open state and the user's
		// language.
		populateUploadDetails();
		// With an empty list this takes the empty branch, so it does not call reset again.
		updateComponents();
		this.repaint();
	}

	/**
	 * Remove all geometries of panel.
	 */
	public void removeGeometries() {
		imagePanel.removeGeometries();
	}

	/**
	 * Routine that is checking, whether the current image has changes. If yes, a window is opened and user can make choice.
	 * @return false if the user has cancelled, otherwise true.
	 */
	public boolean checkForChanges(boolean withCancel) {
		ImageReference img = getCurrentImageReference();
		// Only top component mode prompts, and only for the current image; other changed images in
		// the list are not checked.
		if (asTopComponent && img != null && img.isChanged()) {
			String[] options;
			// withCancel adds a third option, so the caller can stop the action that triggered the
			// prompt.
			if (withCancel) {
				options = new String[] {
					project.getResourceText("text.yes"),
					project.getResourceText("text.no"),
					project.getResourceText("text.cancel")
					};
			}
			else {
				options = new String[] {
						project.getResourceText("text.yes"),
						project.getResourceText("text.no")
						};
			}
			int choice = Dialogs.getInstance().showConfirmDialogWithOptions(
					"dialog.confirm-save.text",
					"dialog.confirm-save.title",
					options);
			// 0 saves, 1 drops the changes through reset, 2 returns false; any other value falls
			// through and returns true.
			switch(choice) {
			case 0:
				img.save();
				btnSave2.setEnabled(false);
				break;
			case 1:
				img.reset();
				btnSave2.setEnabled(false);
				break;
			case 2:
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the next image in the list.
	 */
	private void showNextImage() {
		// At the last image nothing happens and no prompt is shown.
		if (imageIndex < images.size() - 1) {
			// A cancelled prompt leaves the index unchanged.
			if (!checkForChanges(true))
				return;
			imageIndex++;
			updateSelectButtons();
			displayImage();
		}
	}
	
	/**
	 * Uses previous image in the list.
	 */
	private void showPreviousImage() {
		// Pages back without wrapping past the first image.
		showPreviousImage(false);
	}

	/**
	 * Shows the previous image in the list. If there were changes, a window is opened and the user can react. 
	 * @param roll Whether to browse back to the last image if called on first image.
	 */
	private void showPreviousImage(boolean roll) {
		// The prompt comes before the bounds check, so it can appear even on the first image when
		// nothing will change.
		if (!checkForChanges(true))
			return;
		// With roll, index 0 of 4 images is set to 4 and then decremented to 3, the last image.
		if (roll && imageIndex == 0)
			imageIndex = images.size();
		if (imageIndex > 0) {
			imageIndex--;
			updateSelectButtons();
			displayImage();
		}
	}

	/**
	 * Rotates current image by given angle.
	 * @param angle
	 */
	private void rotateImage(double angle) {
		// Below the FULL level rotation is ignored, even when called from code.
		if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
			return;
		ImageReference img = getCurrentImageReference();
		if (img != null) {
			// The angle is cast to int; -90 and 270 rotate left, 90 rotates right, 180 rotates
			// left twice, and any other value changes nothing but still redraws.
			switch ((int) angle) {
			case -90:
			case 270:
				img.applyImageCorrection(new ImageRotateLeft());
				break;
			case 90:
				img.applyImageCorrection(new ImageRotateRight());
				break;
			case 180:
				img.applyImageCorrection(new ImageRotateLeft());
				img.applyImageCorrection(new ImageRotateLeft());
				break;
			}
			// The changed picture is shown and the save button follows the reference's changed
			// state.
			drawImage(img);
			updateSaveButton();
		}
	}

	/**
	 * Sets the text of the info label.
	 */
	private void setLabelContent(String text) {
		lblInfo.setText(text);
	}

	/**
	 * Deletes the current image in the panel. 
	 */
	protected void deleteImage() {
		// No action with the NONE level.
		if (ThemisLicense.isLicenseLevelExact(ThemisLicense.LicenseLevel.NONE))
			return;
		ImageReference img = getCurrentImageReference();
		if (img != null) {
			// The image leaves the list before the element is updated; a locked event puts it back
			// at the same index.
			images.remove(img);
			UploadItem upload = img.getUploadItem();
			// Only upload-backed images touch an element; the upload is removed through the
			// element found by the reference's element id.
			if (upload != null) {
				CmsElement ele = project.loadElement(img.getIdElement(), project.getUser());
				if (ele != null) {
					// The element code picks the branch: observations drop the upload directly,
					// locations and histories delete it from their files attribute, and each
					// element is saved at once.
					if ("observation".equals(ele.getElementcode())) {
						((CmsObservation) ele).removeUpload(upload.getId());
						ele.save();
					} else if ("location".equals(ele.getElementcode())) {
						((CmsLocation) ele).getUploadAttribute("files").deleteUpload(upload.getId());
						ele.save();
					} else if ("history".equals(ele.getElementcode())) {
						CmsElement eve = ((CmsHistory) ele).getEvent();
						// An upload of a history whose event has the locked flag set is not
						// deleted; a warning is shown and the list is restored.
						if (eve != null && eve.getBooleanAttribute("locked").isSet()) {
							Dialogs.getInstance().showWarningDialog(
									ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString(
											"PhotoViewerTopComponent.eventLockedImagecantBeDeleted.text"));
							images.add(imageIndex, img);
							return;
						}
						((CmsHistory) ele).getUploadAttribute("files").deleteUpload(upload.getId());
						ele.save();
						// After the last image is gone, the history's first related observation is
						// saved, the search result is reset and a saved-observation action is sent
						// so other panels refresh.
						if (images.isEmpty()) {
							// inform location panel that last image has been deleted; switch for update
							CmsElement obs = ele.getRelationAttribute("observation")
									.getFirstElement().getElement();
							obs.save();
							app.getFilter().resetSearchResult();
							ThemisActionProvider.getInstance().invokeAction(
									ThemisAction.LOCATION_OBSERVATION_SAVED.setReference(obs));
						}
					}
				}
				// The cached element also drops the upload so its files attribute matches the
				// stored element.
				if (imageReference != null)
					imageReference.getUploadAttribute("files").deleteUpload(upload);
				// Example: deleting index 2 of 3 images leaves 2 images and index 1; deleting the
				// only image gives -1 and the placeholder.
				if (imageIndex > images.size() - 1)
					imageIndex--;
				displayImage();
			}
		}
	}
	
	private void setControlVisibility(boolean flg) {
		// The four control panels follow the new flag.
		controlVisibility = flg;
		panelImageButtons.setVisible(controlVisibility);
		panelImageDetails.setVisible(controlVisibility);
		panelTopButtons.setVisible(controlVisibility);
		panelPrevNext.setVisible(controlVisibility);
		// The window system is asked for the photo viewer top component and the editor mode.
		TopComponent tc = WindowManager.getDefault().findTopComponent("PhotoViewerTopComponent");
		Mode mode = WindowManager.getDefault().findMode("editor");
		
		// Showing the controls docks the top component into the editor mode unless it is already
		// one of that mode's components.
		if (controlVisibility) {
			// check if it is already in editor mode
			boolean alreadyDocked = false;
			TopComponent topComponents[] = mode.getTopComponents();
			// The check compares object identity with each component of the mode.
			for (TopComponent component: topComponents )
			{
				if (component == tc)
					alreadyDocked = true;
			}

			if (mode != null && mode.canDock(tc) && !alreadyDocked) {
				mode.dockInto(tc);
			}
		}
		// The setting stores the inverse, the minimised state, which the constructor reads back.
		app.getSettings().setWindowPhotoViewerMinimised(!controlVisibility);
	}

	/**
	 * Updates the currently displayed image with changed comment and uploaddetail
	 */
	private void updateFileInfo() {
		// Copies the comment field and the selected detail into the image being left; the paging
		// handlers call it before the index moves.
		ImageReference img = getCurrentImageReference();
		if (img != null) {
			img.setUploadItemComment(fldFileInfo.getText());
			if (fldUploadDetail.getSelectedItem() != null) {
				long uploadDetail = ((KeytableRecord) fldUploadDetail.getSelectedItem()).id;
				img.setUploadItemDetail(uploadDetail);
			}
		}
	}

	/**
	 * Routine that holds the management of checks before deleting or saving an image and storing it.
	 * May open dialog to check with user.
	 * @param saveOrDelete The value of the action to execute, either 'save' or 'delete'
	 * @see ImageReference
	 */
	private boolean checkModifyConditions(String saveOrDelete) {
		ImageReference img = getCurrentImageReference();
		// Without a current image an info dialog is shown and the action is refused.
		if (img == null) {
			Dialogs.getInstance().showInfoDialog(
					ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString(
							"PhotoViewerTopComponent.noImageSelected.text"));
			return false;
		}
		UploadItem upload = img.getUploadItem();
		// Both saving and deleting need an upload item and show a matching info text when it is
		// missing; any other string is refused.
		if ("save".equals(saveOrDelete)) {
			if (upload == null) {
				Dialogs.getInstance().showInfoDialog(
						ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString(
								"PhotoViewerTopComponent.noCommentPossible.text"));
				return false;
			}
			return true;
		} else if ("delete".equals(saveOrDelete)) {
			if (upload == null) {
				Dialogs.getInstance().showInfoDialog(
						ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString(
								"PhotoViewerTopComponent.imageCannotBeDeleted.text"));
				return false;
			}
			return true;
		}
		return false;
	}

	private void saveDrawingsToDatabase() {
		ImageReference img = getCurrentImageReference();
		if (img != null) {
			if (imagePanel.getStatus() == ImagePanel.DRAW_ARROW
					|| imagePanel.getStatus() == ImagePanel.DRAW_CIRCLE
					|| imagePanel.getStatus() == ImagePanel.DRAW_CLOUD
					|| imagePanel.getStatus() == ImagePanel.DRAW_STAR) {
				imagePanel.addGeometry(new SimpleGeometry(imagePanel.getCurrentGeometryObject(), false));
			}
			ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
			img.addNewDrawings(geometries);
			long idGeom = lastIdGeometry;
			long idFileUpload = getCurrentImageReference().getUploadItem().getId();
			for (SimpleGeometry geom : geometries) {
				int count = project.getDatastorage().executeUpdate(
						"UPDATE tdtaDrawing SET geometry = " + Util.toSqlString(geom.toWKT()) + ",geometrytype = "
								+ geom.getType() + " WHERE idFileUpload = " + idFileUpload + " AND idgeometry = "
								+ geom.getId(), true);
				if (count == 0) {
					project.getDatastorage().executeUpdate(
							"INSERT INTO tdtaDrawing (idFileUpload, idGeometry, geometry, geometrytype, color, linewidth) "
									+ "VALUES ("
									+ idFileUpload
									+ ","
									+ geom.getId()
									+ ",'"
									+ geom.toWKT()
									+ "'"
									+ ","
									+ geom.getType()
									+ ","
									+ geom.getDisplay().getColor().getRGB()
									+ "," + geom.getDisplay().getLinewidth() + ")", true);
					if (idGeom < geom.getId())
						idGeom = geom.getId();
				}
			}
			lastIdGeometry = idGeom;
			imagePanel.setStatus(ImagePanel.PAN);
			isDrawing = false;
			updateComponents();
			drawImage(img);
		}
	}

	private void saveDrawings() {
		// Without a current image nothing changes and the drawing state stays as it is.
		ImageReference img = getCurrentImageReference();
		if (img != null) {
			// For the arrow, circle, cloud and star statuses the geometry being drawn is copied
			// into a SimpleGeometry and added first, so it is part of the collected list; other
			// statuses add nothing here.
			if (imagePanel.getStatus() == ImagePanel.DRAW_ARROW
					|| imagePanel.getStatus() == ImagePanel.DRAW_CIRCLE
					|| imagePanel.getStatus() == ImagePanel.DRAW_CLOUD
					|| imagePanel.getStatus() == ImagePanel.DRAW_STAR)
				imagePanel.addGeometry(new SimpleGeometry(
					imagePanel.getCurrentGeometryObject(), false));
			ArrayList<SimpleGeometry> geometries = imagePanel.getGeometries();
			// The geometries go into the reference only; no database row is written here, and the
			// save button reflects the reference's changed state.
			img.addNewDrawings(geometries);
			// Back to pan mode with drawing ended, then controls and picture are refreshed from
			// the reference.
			imagePanel.setStatus(ImagePanel.PAN);
			isDrawing = false;
			updateComponents();
			drawImage(img);
			updateSaveButton();
		}
	}

	private void removeDrawings() {
		// Below the FULL level nothing is removed.
		if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
			return;
		ArrayList<Long> geomIds = new ArrayList<Long>();
		ArrayList<SimpleGeometry> geometries = new ArrayList<SimpleGeometry>();
		geometries = imagePanel.getGeometries();
		// Collects the ids of the geometries selected on the panel.
		for (SimpleGeometry geom : geometries) {
			if (geom.isSelected()) {
				geomIds.add(geom.getId());
			}
		}
		boolean geomSelected = geomIds.size() > 0;
		// No selection but some geometries: after confirmation all drawings are removed from the
		// panel, from the reference and from every drawing row of this upload at once, without
		// waiting for a save.
		if (!geomSelected && !geometries.isEmpty()) {
			// nothing selected => ask to delete all
			if (Dialogs.getInstance().showConfirmDialog(ResourceBundle.getBundle("at/grid/themis/application/Bundle").getString("PhotoViewerTopComponent.deleteAllDrawings.text"))) {
				// delete all
				imagePanel.removeGeometries();
				getCurrentImageReference().clearDrawings();
				project.getDatastorage().executeUpdate(
						"DELETE FROM tdtaDrawing "
								+ " WHERE idFileupload=" + getCurrentImageReference().getUploadItem().getId(), true);
			}
		} else {
			// Otherwise each selected geometry is removed from the panel, the reference and its
			// drawing row; with no geometries at all the loop has nothing to do.
			for (long id : geomIds) {
				imagePanel.removeGeometry(id);
				getCurrentImageReference().removeDrawing(id);
				project.getDatastorage().executeUpdate(
						"DELETE FROM tdtaDrawing "
								+ " WHERE idFileupload=" + getCurrentImageReference().getUploadItem().getId()
								+ " AND idgeometry=" + id, true);
			}
		}
		// Repaints so the removed shapes disappear immediately.
		imagePanel.repaint();
	}

	private void setDrawing(boolean flg) {
		// Below the FULL level the drawing state does not change.
		if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
			return;
		// The flag is set before updateComponents so the buttons already reflect drawing mode.
		isDrawing = flg;
		updateComponents();
		if (flg) {
			int sel = dropDownDraw.getSelectedIndex();
			// The combo index maps to a draw status in the order of its seven items, 0 to 6.
			switch (sel) {
			case 0:
				imagePanel.setStatus(ImagePanel.DRAW_FREE);
				break;
			case 1:
				imagePanel.setStatus(ImagePanel.DRAW_ARROW);
				break;
			case 2:
				imagePanel.setStatus(ImagePanel.DRAW_CIRCLE);
				break;
			case 3:
				imagePanel.setStatus(ImagePanel.DRAW_CLOUD);
				break;
			case 4:
				imagePanel.setStatus(ImagePanel.DRAW_STAR);
				break;
			case 5:
				imagePanel.setStatus(ImagePanel.DRAW_RECT);
				break;
			case 6:
				imagePanel.setStatus(ImagePanel.DRAW_BLACK);
				break;
			}
			// The chosen colour is applied to the geometry object the panel will draw next.
			imagePanel.getCurrentGeometryObject().getDisplay().setColor(drawingColor, true);
		}
	}

    /**
     * This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        panelPrevNext = new javax.swing.JPanel();
        btnPrevImage = new javax.swing.JButton();
        btnNextImage = new javax.swing.JButton();
        lblEmpty5 = new javax.swing.JLabel();
        panelTopButtons = new javax.swing.JPanel();
        btnCW = new javax.swing.JButton();
        btnCCW = new javax.swing.JButton();
        btnSave2 = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        dropDownDraw = new javax.swing.JComboBox<String>();
        btnDrawFree = new javax.swing.JButton();
        btnDrawingDone = new javax.swing.JButton();
        btnDrawingCancel = new javax.swing.JButton();
        btnDrawingRemove = new javax.swing.JButton();
        btnDrawingSettings = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        lblCountImg = new javax.swing.JLabel();
        panelImageButtons = new javax.swing.JPanel();
        btnImageFullExt = new javax.swing.JButton();
        btnZoomIn = new javax.swing.JButton();
        btnZoomOut = new javax.swing.JButton();
        btnDelete = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        panelTop = new javax.swing.JPanel();
        lblHideControls = new javax.swing.JLabel();
        lblInfo = new javax.swing.JTextField();
        panelImageDetails = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        fldFileInfo = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        fldUploadDetail = new javax.swing.JComboBox<KeytableRecord>();
        mainPanel = new javax.swing.JPanel();
        panelButtons = new javax.swing.JPanel();
        btnCancel = new javax.swing.JButton();
        btnSave = new javax.swing.JButton();

        setLayout(new java.awt.GridBagLayout());

        panelPrevNext.setLayout(new java.awt.GridBagLayout());

        // Each button is built the same way: icon, localised text and tooltip from the bundle,
        // raised border, 45 by 45 size and a listener forwarding to its handler method.
        btnPrevImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextLeft32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnPrevImage, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnPrevImage.text")); // NOI18N
        btnPrevImage.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnPrevImage.toolTipText")); // NOI18N
        btnPrevImage.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnPrevImage.setPreferredSize(new java.awt.Dimension(45, 45));
        btnPrevImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnPrevImageActionPerformed(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPrevNext.add(btnPrevImage, gridBagConstraints);

        btnNextImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/nextRight32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnNextImage, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnNextImage.text")); // NOI18N
        btnNextImage.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnNextImage.toolTipText")); // NOI18N
        btnNextImage.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnNextImage.setPreferredSize(new java.awt.Dimension(45, 45));
        btnNextImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnNextImageActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelPrevNext.add(btnNextImage, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(lblEmpty5, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.lblEmpty5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        panelPrevNext.add(lblEmpty5, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 10);
        // The paging panel sits at column 1, row 0, above the image area.
        add(panelPrevNext, gridBagConstraints);

        panelTopButtons.setLayout(new java.awt.GridBagLayout());

        btnCW.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/rotateCW32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCW, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnCW.text")); // NOI18N
        btnCW.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnCW.toolTipText")); // NOI18N
        btnCW.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        // Rotation starts disabled until setEnableChanges enables it for the FULL level.
        btnCW.setEnabled(false);
        btnCW.setPreferredSize(new java.awt.Dimension(45, 45));
        btnCW.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCWActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnCW, gridBagConstraints);

        btnCCW.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/rotateCCW32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnCCW, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnCCW.text")); // NOI18N
        btnCCW.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnCCW.toolTipText")); // NOI18N
        btnCCW.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnCCW.setEnabled(false);
        btnCCW.setPreferredSize(new java.awt.Dimension(45, 45));
        btnCCW.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCCWActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnCCW, gridBagConstraints);

        btnSave2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/save-red24.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnSave2, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnSave2.text")); // NOI18N
        btnSave2.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnSave2.toolTipText")); // NOI18N
        btnSave2.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnSave2.setPreferredSize(new java.awt.Dimension(45, 45));
        btnSave2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSave2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnSave2, gridBagConstraints);

        jLabel2.setFont(THEMIS.fontLabelBig);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(jLabel2, gridBagConstraints);

        dropDownDraw.setFont(THEMIS.fontList);
        // The order of these items must match the index-to-status switch in setDrawing and the
        // saved tool index.
        dropDownDraw.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Frei zeichnen", "Pfeil", "Kreis", "Wolke", "Stern", "Rechteck", "Schwärzen" }));
        dropDownDraw.setPreferredSize(new java.awt.Dimension(120, 35));
        dropDownDraw.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                dropDownDrawItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(dropDownDraw, gridBagConstraints);

        btnDrawFree.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/edit-32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDrawFree, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawFree.text")); // NOI18N
        btnDrawFree.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDrawFree.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDrawFree.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDrawFreeActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawFree, gridBagConstraints);

        btnDrawingDone.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/confirm32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDrawingDone, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawingDone.text")); // NOI18N
        btnDrawingDone.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDrawingDone.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDrawingDone.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDrawingDoneActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawingDone, gridBagConstraints);

        btnDrawingCancel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/cancel32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDrawingCancel, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawingCancel.text")); // NOI18N
        btnDrawingCancel.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawingCancel.toolTipText")); // NOI18N
        btnDrawingCancel.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDrawingCancel.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDrawingCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDrawingCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawingCancel, gridBagConstraints);

        btnDrawingRemove.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/clearEntries32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDrawingRemove, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawingRemove.text")); // NOI18N
        btnDrawingRemove.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawingRemove.toolTipText")); // NOI18N
        btnDrawingRemove.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDrawingRemove.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDrawingRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDrawingRemoveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawingRemove, gridBagConstraints);

        btnDrawingSettings.setFont(new java.awt.Font("Tahoma", 0, 36)); // NOI18N
        btnDrawingSettings.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/farbeimer32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDrawingSettings, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawingSettings.text")); // NOI18N
        btnDrawingSettings.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDrawingSettings.toolTipText")); // NOI18N
        btnDrawingSettings.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDrawingSettings.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDrawingSettings.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDrawingSettingsActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(btnDrawingSettings, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(jLabel3, gridBagConstraints);

        lblCountImg.setFont(THEMIS.fontLabel);
        lblCountImg.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        org.openide.awt.Mnemonics.setLocalizedText(lblCountImg, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.lblCountImg.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTopButtons.add(lblCountImg, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The top button row spans all remaining columns of row 0.
        add(panelTopButtons, gridBagConstraints);

        panelImageButtons.setMinimumSize(new java.awt.Dimension(60, 0));
        panelImageButtons.setLayout(new java.awt.GridBagLayout());

        btnImageFullExt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/fullscreen-10-32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnImageFullExt, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnImageFullExt.text")); // NOI18N
        btnImageFullExt.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnImageFullExt.toolTipText")); // NOI18N
        btnImageFullExt.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnImageFullExt.setPreferredSize(new java.awt.Dimension(45, 45));
        btnImageFullExt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnImageFullExtActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageButtons.add(btnImageFullExt, gridBagConstraints);

        btnZoomIn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomIn32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnZoomIn, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnZoomIn.text")); // NOI18N
        btnZoomIn.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnZoomIn.toolTipText")); // NOI18N
        btnZoomIn.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnZoomIn.setPreferredSize(new java.awt.Dimension(45, 45));
        btnZoomIn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnZoomInActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageButtons.add(btnZoomIn, gridBagConstraints);

        btnZoomOut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/zoomOut32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnZoomOut, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnZoomOut.text")); // NOI18N
        btnZoomOut.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnZoomOut.toolTipText")); // NOI18N
        btnZoomOut.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnZoomOut.setPreferredSize(new java.awt.Dimension(45, 45));
        btnZoomOut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnZoomOutActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageButtons.add(btnZoomOut, gridBagConstraints);

        btnDelete.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/removeImage32.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(btnDelete, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDelete.text")); // NOI18N
        btnDelete.setToolTipText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnDelete.toolTipText")); // NOI18N
        btnDelete.setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        btnDelete.setPreferredSize(new java.awt.Dimension(45, 45));
        btnDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDeleteActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageButtons.add(btnDelete, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.jLabel4.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageButtons.add(jLabel4, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        // The image buttons fill column 0 from row 1 down.
        add(panelImageButtons, gridBagConstraints);

        panelTop.setLayout(new java.awt.GridBagLayout());

        lblHideControls.setIcon(new javax.swing.ImageIcon(getClass().getResource("/at/grid/themis/application/media/action_resetWindows.gif"))); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(lblHideControls, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.lblHideControls.text")); // NOI18N
        lblHideControls.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblHideControlsMouseClicked(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelTop.add(lblHideControls, gridBagConstraints);

        // A text field without border and not editable is used as label; setLabelContent writes
        // the image info into it.
        lblInfo.setEditable(false);
        lblInfo.setFont(THEMIS.fontLabel);
        lblInfo.setText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.lblInfo.text")); // NOI18N
        lblInfo.setBorder(null);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 5);
        panelTop.add(lblInfo, gridBagConstraints);

        panelImageDetails.setLayout(new java.awt.GridBagLayout());

        jLabel1.setFont(THEMIS.fontLabel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageDetails.add(jLabel1, gridBagConstraints);

        fldFileInfo.setFont(THEMIS.fontTextfield);
        fldFileInfo.setText(org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.fldFileInfo.text")); // NOI18N
        fldFileInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                fldFileInfoActionPerformed(evt);
            }
        });
        // Every released key copies the field text into the current image, so the save button
        // updates while typing.
        fldFileInfo.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                fldFileInfoKeyReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageDetails.add(fldFileInfo, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.jLabel5.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageDetails.add(jLabel5, gridBagConstraints);

        // Starts empty; populateUploadDetails fills it with keytable records.
        fldUploadDetail.setModel(new javax.swing.DefaultComboBoxModel<KeytableRecord>());
        fldUploadDetail.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                fldUploadDetailItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelImageDetails.add(fldUploadDetail, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        panelTop.add(panelImageDetails, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The detail row sits above the image area in column 1, row 1.
        add(panelTop, gridBagConstraints);

        mainPanel.setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // mainPanel takes all spare space; the constructor adds the image panel into it.
        add(mainPanel, gridBagConstraints);

        panelButtons.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(btnCancel, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnCancel.text")); // NOI18N
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnCancel, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(btnSave, org.openide.util.NbBundle.getMessage(PhotoViewerPanel.class, "PhotoViewerPanel.btnSave.text")); // NOI18N
        btnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSaveActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        panelButtons.add(btnSave, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        // The dialog button row lies below everything, across all columns.
        add(panelButtons, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    private void btnImageFullExtActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnImageFullExtActionPerformed
        // Returns the view to full extent, the same reset displayImage makes for each new image.
        imagePanel.reset();
    }//GEN-LAST:event_btnImageFullExtActionPerformed

    private void btnZoomInActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnZoomInActionPerformed
        imagePanel.zoomIn();
    }//GEN-LAST:event_btnZoomInActionPerformed

    private void btnZoomOutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnZoomOutActionPerformed
        imagePanel.zoomOut();
    }//GEN-LAST:event_btnZoomOutActionPerformed

    private void btnCWActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCWActionPerformed
		// Both license predicates are checked here, and rotateImage checks the FULL level again.
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
        rotateImage(90);
    }//GEN-LAST:event_btnCWActionPerformed

    private void btnCCWActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCCWActionPerformed
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
        // -90 maps to a left rotation in rotateImage.
        rotateImage(-90);
    }//GEN-LAST:event_btnCCWActionPerformed

    private void btnDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDeleteActionPerformed
		// Only the viewer check applies here; checkModifyConditions then needs a current image
		// with an upload item, and the user must confirm.
		if (ThemisLicense.isActionDeniedForViewer(app)) {
			return;
		}
		if (checkModifyConditions("delete")) {
			if (Dialogs.getInstance().showConfirmDialog(
					ResourceBundle.getBundle(
							"at/grid/themis/application/Bundle").getString(
							"PhotoViewerTopComponent.deleteImage.text")))
				deleteImage();
		}
    }//GEN-LAST:event_btnDeleteActionPerformed

    private void btnPrevImageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnPrevImageActionPerformed
        // The field values are written into the image being left before paging back.
        updateFileInfo();
        showPreviousImage();
    }//GEN-LAST:event_btnPrevImageActionPerformed

    private void btnNextImageActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNextImageActionPerformed
        // Same order for paging forward.
        updateFileInfo();
        showNextImage();
    }//GEN-LAST:event_btnNextImageActionPerformed

    private void dropDownDrawItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_dropDownDrawItemStateChanged
		// A tool change only takes effect, and is only saved to the settings, while a drawing is
		// running in an open project; outside a drawing the new selection is used when the next
		// drawing starts.
		if (listenerEnabled) {
			if (ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL))
				return;
			try {
				if (project.isOpen() && isDrawing) {
					setDrawing(true);
					settings.setDisplayDrawingTool(dropDownDraw.getSelectedIndex());
				}
			} catch (Exception e) {
			}
		}
    }//GEN-LAST:event_dropDownDrawItemStateChanged

    /**
     * Below the draw button's license checks, drawImage first rebuilds the panel geometries from
     * the reference, then drawing starts with the selected tool.
     */
    private void btnDrawFreeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawFreeActionPerformed
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
        ImageReference img = getCurrentImageReference();
        if (img != null) {
        	drawImage(img);
        	setDrawing(true);
        }
    }//GEN-LAST:event_btnDrawFreeActionPerformed

    private void btnDrawingDoneActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawingDoneActionPerformed
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
        // Finishing a drawing commits the panel geometries to the current image.
        saveDrawings();
    }//GEN-LAST:event_btnDrawingDoneActionPerformed

    private void btnDrawingCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawingCancelActionPerformed
        // Drawing ends and the unfinished geometry is removed; drawImage then rebuilds the
        // geometries from the reference, dropping shapes of this drawing that were not committed.
        isDrawing = false;
        imagePanel.setStatus(ImagePanel.PAN);
        imagePanel.removeGeometry(imagePanel.getCurrentGeometryObject());
        updateComponents();
        drawImage(getCurrentImageReference());
    }//GEN-LAST:event_btnDrawingCancelActionPerformed

    private void btnDrawingRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawingRemoveActionPerformed
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
		// updateComponents follows so the remove button turns off once no geometries are left.
		removeDrawings();
		updateComponents();
    }//GEN-LAST:event_btnDrawingRemoveActionPerformed

    private void fldFileInfoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_fldFileInfoActionPerformed
		// Enter in the comment field stores the text just as a key release does.
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
        ImageReference img = getCurrentImageReference();
        if (img != null) {
            img.setUploadItemComment(fldFileInfo.getText());
            updateSaveButton();
        }
    }//GEN-LAST:event_fldFileInfoActionPerformed

    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
        // The dialog's list is replaced by the copies kept in imagesOrig before the dialog closes.
        images = imagesOrig;
		closeDialog();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void btnSaveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSaveActionPerformed
		// For a denied license the list is emptied, so a caller reading getImages finds no images
		// to take over.
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			images.clear();
		}
		// images contains all changes, so nothing else to do
        if (isDrawing)
        	saveDrawings();
        // A drawing still in progress is committed before the dialog closes.
        closeDialog();
    }//GEN-LAST:event_btnSaveActionPerformed

    private void btnSave2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSave2ActionPerformed
		if (ThemisLicense.isActionDeniedForViewer(app) || ThemisLicense.isActionDeniedForBSbuch(app)) {
			return;
		}
		// A drawing still in progress is committed first, so saveChanges stores it with the image.
		if (isDrawing)
			saveDrawings();
		saveChanges();
    }//GEN-LAST:event_btnSave2ActionPerformed

    private void fldUploadDetailItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_fldUploadDetailItemStateChanged
    	// A combo fires a deselect and a select event for one change; only the select event is
    	// handled, so the detail is set once.
    	if (evt.getStateChange() == ItemEvent.SELECTED) {
	        ImageReference img = getCurrentImageReference();
	        if (img != null) {
	            // uploaddetail has changed!
	            if (fldUploadDetail.getSelectedItem() != null) {
		            long uploadDetail = ((KeytableRecord) fldUploadDetail.getSelectedItem()).id;
		            img.setUploadItemDetail(uploadDetail);
		            updateSaveButton();
	            }
	        }
    	}
    }//GEN-LAST:event_fldUploadDetailItemStateChanged

    private void fldFileInfoKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_fldFileInfoKeyReleased
        ImageReference img = getCurrentImageReference();
        if (img != null) {
            img.setUploadItemComment(fldFileInfo.getText());
            updateSaveButton();
        }
    }//GEN-LAST:event_fldFileInfoKeyReleased

    private void btnDrawingSettingsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDrawingSettingsActionPerformed
		// The chooser starts at white; ColorTracker records the colour confirmed in the dialog.
		JColorChooser pane = new JColorChooser(Color.white);
		ColorTracker ct = new ColorTracker(pane);
		JDialog dialog = JColorChooser.createDialog(this, "Farbe wählen", true, pane, ct, null);
		// A hidden dialog is disposed, so each click builds a fresh dialog.
		dialog.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				Window w = (Window) e.getComponent();
				w.dispose();
			}
		});
		THEMIS.setDialogIcon(dialog);
		// The dialog is modal, so setVisible blocks until it closes and the colour is read
		// afterwards.
		dialog.setVisible(true);
		Color color = ct.getColor();
		// a cancelled chooser leaves no color; keep the current one then
		if (color != null) {
			// Saved in the settings as a string, the form the constructor converts back into a
			// Color.
			app.getSettings().setDisplayDrawingColor(ThemisUtil.getStringFromColor(color));
			setDrawingColor(color);
		}
	}//GEN-LAST:event_btnDrawingSettingsActionPerformed

    private void lblHideControlsMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_lblHideControlsMouseClicked
		lblInfo.getWidth();
		// Each click flips the visibility of the controls.
		setControlVisibility(!controlVisibility);
    }//GEN-LAST:event_lblHideControlsMouseClicked

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnCCW;
    private javax.swing.JButton btnCW;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnDelete;
    private javax.swing.JButton btnDrawFree;
    private javax.swing.JButton btnDrawingCancel;
    private javax.swing.JButton btnDrawingDone;
    private javax.swing.JButton btnDrawingRemove;
    private javax.swing.JButton btnDrawingSettings;
    private javax.swing.JButton btnImageFullExt;
    private javax.swing.JButton btnNextImage;
    private javax.swing.JButton btnPrevImage;
    private javax.swing.JButton btnSave;
    private javax.swing.JButton btnSave2;
    private javax.swing.JButton btnZoomIn;
    private javax.swing.JButton btnZoomOut;
    /**
     * Its selected index picks the draw status in setDrawing and is kept in the settings.
     */
    private javax.swing.JComboBox<String> dropDownDraw;
    private javax.swing.JTextField fldFileInfo;
    /**
     * Holds keytable records; the selected record's id becomes the image's upload detail.
     */
    private javax.swing.JComboBox<KeytableRecord> fldUploadDetail;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel lblCountImg;
    private javax.swing.JLabel lblEmpty5;
    private javax.swing.JLabel lblHideControls;
    /**
     * Shows the image info text; in spite of its name it is a text field.
     */
    private javax.swing.JTextField lblInfo;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel panelButtons;
    private javax.swing.JPanel panelImageButtons;
    private javax.swing.JPanel panelImageDetails;
    private javax.swing.JPanel panelPrevNext;
    private javax.swing.JPanel panelTop;
    private javax.swing.JPanel panelTopButtons;
    // End of variables declaration//GEN-END:variables

}
