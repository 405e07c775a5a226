/*
 * Builds the label and editor for one attribute of a CMS element and adds them as a row of a
 * GridPane. addToGridPane first checks a few attribute ids on observation and location targets,
 * which get composite views. Any other attribute falls back to a control chosen by its type and
 * seeded from the element's current value. The document and upload views let the user attach files
 * by drag-and-drop or a file chooser. Info elements created that way collect in newDocuments for
 * the caller to read, while the searched document list is cached in docs and reused by every
 * filter pass.
 */
package at.grid.themis.fx.attributepanel;

import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.attribute.KeyAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.search.CmsSqlSearch;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.themis.ontology.element.CmsInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Each instance serves one attribute of one element; label and content are filled by
 * addToGridPane, so the getters return null until it has run.
 */
public class ThemisSingleAttributeFxPane {
	
	/**
	 * Read once when the pane is constructed; every keytable lookup, search, element load and
	 * element creation below goes through this project.
	 */
	ThemisProject project = ThemisApplication.getInstance().getProject();

	ThemisAttribute att;
	CmsElement ele;
	Label label;
	Node content;

	/**
	 * Cache of 20x20 icon images keyed by icon element id, filled by the icon combo's cells so
	 * each icon file is read once per pane; ids whose file is missing are not cached and are
	 * retried on the next render.
	 */
	HashMap<Long, Image> icons = new HashMap<>();

	/**
	 * Result of the info-element search; null until loadDocuments first runs, after which every
	 * caller gets a copy of it.
	 */
	List<CmsBasicElement> docs;
	
	/**
	 * Info elements created from dropped or chosen files, keyed by their id; the remove button
	 * deletes entries and the view button opens files from here instead of loading the element
	 * from the project.
	 */
	HashMap<Long, CmsInfo> newDocuments = new HashMap<>();
	
	public ThemisSingleAttributeFxPane(ThemisAttribute att, CmsElement ele) {
		this.att = att;
		this.ele = ele;
	}

	public Label getLabel() {
		return label;
	}

	public Node getContent() {
		return content;
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller are seen by the
	 * pane's buttons.
	 */
	public HashMap<Long, CmsInfo> getNewDocuments() {
		return newDocuments;
	}

	public void addToGridPane(GridPane gridPane, int row) {
		double minHeight = 30.0;

		label = new Label(att.getLabel());
		label.setMinHeight(minHeight);
	    label.setStyle("-fx-font-weight: bold;");
		content = null;
		// Set when an id-specific view was built so the type switch below is skipped; an id not
		// listed here still falls through to the type switch.
		boolean foundSpecial = false;

		if (att.getTarget() == ThemisAttribute.Target.OBSERVATION) {
			switch(att.getId()) {
			case "repeat":
				foundSpecial = true;
				content = getRepeatView();
				break;
			case "repeatunit":
			case "duedate":
			case "donedate":
				// Returns before anything is added to the grid, so no row appears at this index;
				// the label is already built but content stays null. The duedate value is shown
				// inside the repeat view instead.
				return;
			case "responsible":
				foundSpecial = true;
				content = getContactsView(att);
				break;
			case "documents":
				foundSpecial = true;
				content = getDocumentsView(att);
				break;
			}
		} else if (att.getTarget() == ThemisAttribute.Target.LOCATION) {
			switch(att.getId()) {
			case "group":
				foundSpecial = true;
				content = getGroupView(att);
				break;
			case "icon":
				foundSpecial = true;
				content = getIconView(att);
				break;
			case "size":
				foundSpecial = true;
				content = getMeasureView();
				break;
			case "documents":
				foundSpecial = true;
				content = getDocumentsView(att);
				break;
			}
		}

		if (! foundSpecial) {
			switch(att.getTypeId()) {
			case BOOLEAN:
				content = new CheckBox();
				((CheckBox)content).setSelected(ele.getBooleanAttribute(att.getCmsCode()).isSet());
				((CheckBox)content).setMinHeight(minHeight);
				break;
			case DATE:
				content = new DatePicker();
				((DatePicker)content).setMaxWidth(Double.MAX_VALUE);
				((DatePicker)content).setMinHeight(minHeight);
				DateAttribute da = ele.getDateAttribute(att.getCmsCode());
				if (da != null) {
					Date dt = da.getDate();
					if (dt != null) {
						// The stored instant is read in the system default zone, so a date stored
						// as 23:30 UTC shows as the following day on a machine running at UTC+1.
						LocalDate ldt = dt.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
						((DatePicker)content).setValue(ldt);
					}
				}
				break;
			case NONE:
				content = new Label("");
				((Label)content).setMinHeight(minHeight);
				break;
			case NUMBER:
			case TEXT:
				// NUMBER and TEXT share a plain text field; a null element gives an empty field
				// instead of a lookup.
				content = new TextField(ele == null ? "" :  ele.getAttributeValue(att.getCmsCode()));
				((TextField)content).setMinHeight(minHeight);
				break;
			case LONGTEXT:
				TextArea ta = new TextArea(ele == null ? "" :  ele.getAttributeValue(att.getCmsCode()));
				ta.setMinHeight(100.0);
				ta.setWrapText(true);
				content = ta;
				break;
			case RELATION:
				content = new Label("");
				((Label)content).setMinHeight(minHeight);
				break;
			case LIST:
				// If the element has no key attribute for this code, content stays null and the
				// row is skipped entirely.
				KeyAttribute cmsatt = ele.getKeyAttribute(att.getCmsCode());
				if (cmsatt != null) {
					// The table code comes from the attribute itself, and its current key id is
					// passed so the matching record is preselected.
					content = getComboBox(cmsatt.getTableCode(), true, cmsatt.getId());
					((ComboBox<KeytableRecord>)content).setMinHeight(minHeight);
					((ComboBox<KeytableRecord>)content).setMaxWidth(Double.MAX_VALUE);
				}
				break;
			case UPLOAD:
				content = getUploadView(att);
				break;
			case COMPLEX:
				content = new Label("");
				((Label)content).setMinHeight(minHeight);
				break;
			}
		}
		
		// A null content means no row is added at all, leaving this grid index unused.
		if (content != null) {
			RowConstraints rc = new RowConstraints();
			rc.setMinHeight(Region.USE_COMPUTED_SIZE);
			rc.setPrefHeight(Region.USE_COMPUTED_SIZE);
			rc.setMaxHeight(Region.USE_COMPUTED_SIZE);
			rc.setPercentHeight(-1.0);
			rc.setVgrow(Priority.NEVER);
			rc.setValignment(VPos.TOP);
			// Label and content are both top-aligned, so the label stays at the top of the row
			// next to tall editors such as the text area or the list views.
			GridPane.setValignment(content, VPos.TOP);
			GridPane.setHalignment(content, HPos.LEFT);
			GridPane.setHgrow(content, Priority.ALWAYS);
			GridPane.setMargin(content, new Insets(5.0));
			GridPane.setValignment(label, VPos.TOP);
			GridPane.setHalignment(label, HPos.LEFT);
			GridPane.setHgrow(label, Priority.NEVER);
			GridPane.setMargin(label, new Insets(5.0));
			
			// The label goes into column 0 and the editor into column 1 of the given row.
			gridPane.addRow(row, label, content);
		}
	}
	
	/**
	 * Combines a text field seeded from the element's duedate value with a combo over the repeat
	 * keytable, preselected with the element's current repeat key id; the combo is left out when
	 * the element has no repeat key attribute.
	 */
	private HBox getRepeatView() {
		HBox result = new HBox();
		result.setSpacing(8.0);
		result.setAlignment(Pos.CENTER_LEFT);

		TextField repeatFld = new TextField(ele.getAttributeValue("duedate"));
		repeatFld.setMinHeight(30.0);
		result.getChildren().add(repeatFld);

		KeyAttribute keyAttribute = ele.getKeyAttribute("repeat");
		if (keyAttribute != null) {
			ComboBox<KeytableRecord> repeatCombo = getComboBox("repeat", true, keyAttribute.getId());
			HBox.setHgrow(repeatCombo, Priority.ALWAYS);
			result.getChildren().add(repeatCombo);
		}
		
		return result;
	}
	
	/**
	 * Lays out three columns: an info text field, a fixed bold label and an area text field. The
	 * two fields start empty and are not read from the element. Only the outer columns grow, so
	 * the middle label keeps its computed width.
	 */
	private GridPane getMeasureView() {
		GridPane result = new GridPane();
		result.setHgap(8.0);
		result.setVgap(8.0);
		HBox.setHgrow(result, Priority.ALWAYS);
		ColumnConstraints cc1 = new ColumnConstraints();
		cc1.setFillWidth(true);
		cc1.setHgrow(Priority.ALWAYS);
		cc1.setHalignment(HPos.LEFT);
		cc1.setMinWidth(Region.USE_COMPUTED_SIZE);
		cc1.setPrefWidth(Region.USE_COMPUTED_SIZE);
		cc1.setMaxWidth(Region.USE_COMPUTED_SIZE);
		cc1.setPercentWidth(-1.0);
		result.getColumnConstraints().add(cc1);
		ColumnConstraints cc2 = new ColumnConstraints();
		cc2.setFillWidth(false);
		cc2.setHgrow(Priority.NEVER);
		cc2.setHalignment(HPos.LEFT);
		cc2.setMinWidth(Region.USE_COMPUTED_SIZE);
		cc2.setPrefWidth(Region.USE_COMPUTED_SIZE);
		cc2.setMaxWidth(Region.USE_COMPUTED_SIZE);
		cc2.setPercentWidth(0.0);
		result.getColumnConstraints().add(cc2);
		ColumnConstraints cc3 = new ColumnConstraints();
		cc3.setFillWidth(true);
		cc3.setHgrow(Priority.ALWAYS);
		cc3.setHalignment(HPos.LEFT);
		cc3.setMinWidth(Region.USE_COMPUTED_SIZE);
		cc3.setPrefWidth(Region.USE_COMPUTED_SIZE);
		cc3.setMaxWidth(Region.USE_COMPUTED_SIZE);
		cc3.setPercentWidth(-1.0);
		result.getColumnConstraints().add(cc3);
				
		TextField infoFld = new TextField();
		infoFld.setMinHeight(30.0);		
		Label areaLabel = new Label("Fl\u00e4che");
	    areaLabel.setStyle("-fx-font-weight: bold;");
		TextField areaFld = new TextField();
		areaFld.setMinHeight(30.0);		
		result.addRow(0, infoFld, areaLabel, areaFld);
		
		return result;
	}

	/**
	 * Lists the project's contacts plus an empty entry for no selection. The relation's first
	 * element id picks the selection: with id 42 the contact whose id is 42 is selected, while an
	 * id of 0 or below leaves nothing selected.
	 */
	private ComboBox<CmsBasicElement> getContactsView(ThemisAttribute att) {
		ComboBox<CmsBasicElement> result = new ComboBox<>();
		result.setMaxWidth(Double.MAX_VALUE);
		result.setMinHeight(30.0);
		
		ArrayList<CmsBasicElement> contacts = project.getContacts();
		result.getItems().addAll(contacts);
		// Insert an empty entry as first entry:
		result.getItems().add(0, null);

		long selected = ele.getRelationAttribute(att.getCmsCode()).getFirstElementId();
		if (selected > 0) {
			// The selected object comes from the same list that filled the items, so select finds
			// it in the combo.
			contacts.forEach(contact -> {
				if (contact.getId() == selected) {
					result.getSelectionModel().select(contact);
				}
			});
		}

		return result;
	}
	
	/**
	 * Row 0 holds a document-type filter and a combo of selectable documents at 50% width each,
	 * and row 1 holds the list of attached documents spanning both columns. A button column on the
	 * right adds, removes, imports and opens documents. Documents already related to the element
	 * start in the list and are taken out of the combo.
	 */
	private HBox getDocumentsView(ThemisAttribute att) {
		HBox result = new HBox();
		result.setSpacing(8.0);
		result.setAlignment(Pos.CENTER_LEFT);

		GridPane grid = new GridPane();
		grid.setHgap(8.0);
		grid.setVgap(8.0);
		grid.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(grid, Priority.ALWAYS);

		ColumnConstraints cc1 = new ColumnConstraints();
		cc1.setPercentWidth(50);
		grid.getColumnConstraints().add(cc1);
		ColumnConstraints cc2 = new ColumnConstraints();
		cc2.setPercentWidth(50);
		grid.getColumnConstraints().add(cc2);
		
		// loadDocuments returns a fresh copy, so the removals below do not change the cache.
		List<CmsBasicElement> documents = loadDocuments();
		
		// -1 is the id to match, so a type is only preselected if a record carries that id;
		// otherwise no type is selected and the document combo starts unfiltered.
		ComboBox<KeytableRecord> typeCombo = getComboBox("documenttype", true, -1L);
		typeCombo.setMinHeight(30.0);
		typeCombo.setMaxWidth(Double.MAX_VALUE);
		
		ComboBox<CmsBasicElement> docCombo = new ComboBox<>();
		docCombo.setMinHeight(30.0);		
		docCombo.setMaxWidth(Double.MAX_VALUE);
		docCombo.getItems().addAll(documents);
		
		ListView<CmsBasicElement> docList = new ListView<>();
		docList.setMinHeight(120.0);		
		docList.setPrefHeight(120.0);		
		// Only drags that carry files are accepted; consuming the event keeps parent nodes from
		// handling it too.
		docList.setOnDragOver(event -> {
			if (event.getDragboard().hasFiles()) {
				event.acceptTransferModes( TransferMode.COPY_OR_MOVE );
			}
			event.consume();
		});
		// Each dropped file becomes a new info element through addNewDocument. The drop is
		// reported complete even when the dragboard held no files.
		docList.setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			if (db.hasFiles()) {
				for (File file : db.getFiles()) {
					docList.getItems().add(addNewDocument(file));
				}
			}
			event.setDropCompleted(true);
			event.consume();
		});
		GridPane.setColumnSpan(docList, 2);
		grid.addRow(1, docList);
		
		// Matches the relation's element ids against the search results, so a related document
		// missing from the search result is not shown in the list.
		RelationAttribute infosAttribute = ele.getRelationAttribute(att.getCmsCode());
		for (CmsElementSummary doc : infosAttribute.getElements()) {
			for (CmsBasicElement document : documents) {
				if (doc.getId() == document.getId()) {
					docList.getItems().add(document);
					docCombo.getItems().remove(document);
				}
			}
		}
		
		// Rebuilds the document combo from a fresh copy of the search result, minus documents
		// already listed and filtered by the chosen type. A null type, the empty entry, keeps
		// every remaining document. Selecting the first entry gives the add button a target
		// straight away.
		typeCombo.getSelectionModel().selectedItemProperty().addListener(
			(ov, oldValue, newValue) -> {
				List<CmsBasicElement> filteredDocs = filterDocuments(newValue, docList.getItems());
				docCombo.getItems().clear();
				docCombo.getItems().addAll(filteredDocs);
				docCombo.getSelectionModel().selectFirst();
			}
        );
		
		grid.addRow(0, typeCombo, docCombo);
		result.getChildren().add(grid);

		VBox btnBox = new VBox();
		btnBox.setSpacing(8.0);
		btnBox.setAlignment(Pos.TOP_CENTER);
		
		Button addBtn = new Button();
		addBtn.setGraphic(new ImageView(new Image(ThemisSingleAttributeFxPane.class.getResourceAsStream("media/add.png"), 20.0, 20.0, true, true)));
		addBtn.setPrefHeight(30.0);
		addBtn.setPrefWidth(30.0);
		addBtn.setMinHeight(30.0);
		addBtn.setMinWidth(30.0);
		// Moves the chosen document from the combo into the attached list; nothing is written to
		// the element here.
		addBtn.setOnAction(ev -> {
			CmsBasicElement selectedDoc = docCombo.getSelectionModel().getSelectedItem();
			if (selectedDoc != null) {
				docList.getItems().add(selectedDoc);
				docCombo.getItems().remove(selectedDoc);
			}
		});
		btnBox.getChildren().add(addBtn);
		
		Button removeBtn = new Button();
		removeBtn.setGraphic(new ImageView(new Image(ThemisSingleAttributeFxPane.class.getResourceAsStream("media/remove.png"), 20.0, 20.0, true, true)));
		removeBtn.setPrefHeight(30.0);
		removeBtn.setPrefWidth(30.0);
		removeBtn.setMinHeight(30.0);
		removeBtn.setMinWidth(30.0);
		// A newly created document is only dropped from newDocuments, since it never appears in
		// the search result. An existing one is returned by rebuilding the combo, which shows it
		// again if it matches the current type filter.
		removeBtn.setOnAction(ev -> {
			CmsBasicElement selectedDoc = docList.getSelectionModel().getSelectedItem();
			if (selectedDoc != null) {
				docList.getItems().remove(selectedDoc);
				if (newDocuments.containsKey(selectedDoc.getId())) {
					newDocuments.remove(selectedDoc.getId());
				} else {
					List<CmsBasicElement> filtered = filterDocuments(typeCombo.getSelectionModel().getSelectedItem(), docList.getItems());
					docCombo.getItems().clear();
					docCombo.getItems().addAll(filtered);
				}
			}
		});
		btnBox.getChildren().add(removeBtn);
		
		Button chooseBtn = new Button();
		chooseBtn.setGraphic(new ImageView(new Image(ThemisSingleAttributeFxPane.class.getResourceAsStream("media/folder.png"), 20.0, 20.0, true, true)));
		chooseBtn.setPrefHeight(30.0);
		chooseBtn.setPrefWidth(30.0);
		chooseBtn.setMinHeight(30.0);
		chooseBtn.setMinWidth(30.0);
		chooseBtn.setOnAction(ev -> {
			FileChooser fileChooser = new FileChooser();
			List<File> files = fileChooser.showOpenMultipleDialog(null);
			if (null != files) {
				for (File file : files) {
					docList.getItems().add(addNewDocument(file));
				}
		    }
		});
		btnBox.getChildren().add(chooseBtn);
		
		Button viewBtn = new Button();
		viewBtn.setGraphic(new ImageView(new Image(ThemisSingleAttributeFxPane.class.getResourceAsStream("media/open.png"), 20.0, 20.0, true, true)));
		viewBtn.setPrefHeight(30.0);
		viewBtn.setPrefWidth(30.0);
		viewBtn.setMinHeight(30.0);
		viewBtn.setMinWidth(30.0);
		// New documents are taken from newDocuments and existing ones are loaded from the project.
		// The first item of the info's files upload is opened with the desktop's default
		// application, and an IOException is logged with its stack trace.
		viewBtn.setOnAction(ev -> {
			CmsBasicElement element = docList.getSelectionModel().getSelectedItem();
			if (null != element) {
				CmsInfo info;
				if (newDocuments.containsKey(element.getId())) {
					info = newDocuments.get(element.getId());
				} else {
					info = (CmsInfo) project.loadElement(element.getId(), project.getUser());
				}
				if (info != null) {
					UploadAttribute upload = info.getUploadAttribute("files");
					UploadItem item = upload.getUploadItem(0);
					if (null != item) {
						try {
							Desktop.getDesktop().open(item.getFile());
						} catch (IOException ex) {
							ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
						}
					}
				}
			}
		});
		btnBox.getChildren().add(viewBtn);

		result.getChildren().add(btnBox);

		return result;
	}

	/**
	 * Starts from a copy of every searched info document, removes those already chosen, and loads
	 * each remaining one to compare its documenttype key id with the chosen record. With a type id
	 * of 3 and documents A of type 3 and B of type 5, only A is returned. Every filter change
	 * costs one element load per remaining document.
	 */
	private List<CmsBasicElement> filterDocuments(KeytableRecord docType, List<CmsBasicElement> chosenDocs) {
		List<CmsBasicElement> result = new ArrayList<>();
		List<CmsBasicElement> documents = loadDocuments();
		documents.removeAll(chosenDocs);
		if (docType != null) {
			documents.forEach(document -> {
				if (document != null) {
					CmsInfo doc = (CmsInfo) project.loadElement(document.getId(), project.getUser());
					if (doc != null) {
						if (docType.id == doc.getKeyAttribute("documenttype").getId()) {
							result.add(document);
						}
					}
				}
			});
		} else {
			result.addAll(documents);
		}
		return result;
	}
	
	/**
	 * Runs the search for info elements with meta data and all info attributes, sorted by title,
	 * only on the first call and keeps the result in docs. Each call returns a new list, so
	 * callers may remove entries; documents made by addNewDocument are not in it.
	 */
	private List<CmsBasicElement> loadDocuments() {
		List<CmsBasicElement> result = new ArrayList<>();
		if (docs == null) {
			CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
			s.setElementtypes("info");
			s.addSelectMeta();
			s.addSelectAllAttributes("info");
			s.setSort("el.title");
			docs = s.search().getResultAsBasicElements();
		}
		result.addAll(docs);
		return result;
	}
	
	/**
	 * Lists every upload item of the attribute's CMS attribute. Dropped or chosen files are passed
	 * to addUpload on that attribute, and the returned item is shown in the list. The view button
	 * opens the selected file with the desktop's default application.
	 */
	private HBox getUploadView(ThemisAttribute att) {
		HBox result = new HBox();
		result.setSpacing(8.0);
		result.setAlignment(Pos.CENTER_LEFT);

		ListView<UploadItem> fileList = new ListView<>();
		fileList.setMinHeight(120.0);		
		fileList.setPrefHeight(120.0);		
		fileList.setOnDragOver(event -> {
			if (event.getDragboard().hasFiles()) {
				event.acceptTransferModes( TransferMode.COPY_OR_MOVE );
			}
			event.consume();
		});
		fileList.setOnDragDropped(event -> {
			Dragboard db = event.getDragboard();
			if (db.hasFiles()) {
				// The attribute's CMS attribute must be an UploadAttribute, otherwise this cast
				// throws ClassCastException.
				UploadAttribute cmsatt = (UploadAttribute) att.getCmsAttribute();
				for (File file : db.getFiles()) {
					fileList.getItems().add(cmsatt.addUpload(file));
				}
			}
			event.setDropCompleted(true);
			event.consume();
		});
		UploadAttribute cmsatt = (UploadAttribute) att.getCmsAttribute();
		for (UploadItem item : cmsatt.getAllUploadItems()) {
			fileList.getItems().add(item);
		}

		VBox btnBox = new VBox();
		btnBox.setSpacing(8.0);
		btnBox.setAlignment(Pos.TOP_CENTER);
		
		Button addBtn = new Button();
		addBtn.setGraphic(new ImageView(new Image(ThemisSingleAttributeFxPane.class.getResourceAsStream("media/add.png"), 20.0, 20.0, true, true)));
		addBtn.setPrefHeight(30.0);
		addBtn.setPrefWidth(30.0);
		addBtn.setMinHeight(30.0);
		addBtn.setMinWidth(30.0);
		addBtn.setOnAction(ev -> {
			FileChooser fileChooser = new FileChooser();
			List<File> files = fileChooser.showOpenMultipleDialog(null);
			if (null != files) {
				for (File file : files) {
					fileList.getItems().add(((UploadAttribute) att.getCmsAttribute()).addUpload(file));
				}
		    }
		});
		btnBox.getChildren().add(addBtn);
		
		Button removeBtn = new Button();
		removeBtn.setGraphic(new ImageView(new Image(ThemisSingleAttributeFxPane.class.getResourceAsStream("media/remove.png"), 20.0, 20.0, true, true)));
		removeBtn.setPrefHeight(30.0);
		removeBtn.setPrefWidth(30.0);
		removeBtn.setMinHeight(30.0);
		removeBtn.setMinWidth(30.0);
		removeBtn.setOnAction(ev -> {
		});
		btnBox.getChildren().add(removeBtn);
		
		Button viewBtn = new Button();
		viewBtn.setGraphic(new ImageView(new Image(ThemisSingleAttributeFxPane.class.getResourceAsStream("media/open.png"), 20.0, 20.0, true, true)));
		viewBtn.setPrefHeight(30.0);
		viewBtn.setPrefWidth(30.0);
		viewBtn.setMinHeight(30.0);
		viewBtn.setMinWidth(30.0);
		viewBtn.setOnAction(ev -> {
			UploadItem item = fileList.getSelectionModel().getSelectedItem();
			if (null != item) {
					try {
						Desktop.getDesktop().open(item.getFile());
					} catch (IOException ex) {
						ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
					}
				}
		});
		btnBox.getChildren().add(viewBtn);

		HBox.setHgrow(fileList, Priority.ALWAYS);
		result.getChildren().add(fileList);
		result.getChildren().add(btnBox);

		return result;
	}
	
	/**
	 * Searches all locationgroup elements sorted by title and offers them with an empty first
	 * entry. The group whose id equals the relation's first element id is preselected when that id
	 * is above 0.
	 */
	private ComboBox<CmsBasicElement> getGroupView(ThemisAttribute att) {
		
		RelationAttribute groupAttribute = ele.getRelationAttribute(att.getCmsCode());
		long currentGroupId = groupAttribute.getFirstElementId();
		
		CmsSqlSearch s = new CmsSqlSearch(project, project.getUser(), false);
		s.setElementtypes("locationgroup");
		s.setSort("el.title");
		s.addSelectMeta();
		List<CmsBasicElement> groupRecords = s.search().getResultAsBasicElements();
		
		ComboBox<CmsBasicElement> groupCombo = new ComboBox<>();
		groupCombo.setMaxWidth(Double.MAX_VALUE);
		groupCombo.setMinHeight(30.0);
		HBox.setHgrow(groupCombo, Priority.ALWAYS);
		groupCombo.getItems().addAll(groupRecords);
		groupCombo.getItems().add(0, null);
		
		if (currentGroupId > 0) {
			long cid = currentGroupId;
			groupRecords.forEach(record -> {
				if (cid == record.getId()) {
					groupCombo.getSelectionModel().select(record);
				}
			});
		}
		
		return groupCombo;
	}
	
	/**
	 * Puts an icon preview at child index 0 and the icon combo after it. The selection listener
	 * depends on that order, because it always replaces child 0.
	 */
	private HBox getIconView(ThemisAttribute att) {
		
		HBox result = new HBox();
		result.setSpacing(8.0);
		result.setAlignment(Pos.CENTER_LEFT);
		result.setMaxWidth(Double.MAX_VALUE);
		
		RelationAttribute iconAttribute = ele.getRelationAttribute(att.getCmsCode());
		long currentIconId = iconAttribute.getFirstElementId();
		result.getChildren().add(getIconDisplay(currentIconId));
		
		ArrayList<CmsBasicElement> iconRecords = project.getIcons();
		
		ComboBox<CmsBasicElement> iconCombo = new ComboBox<>();
		iconCombo.setMaxWidth(Double.MAX_VALUE);
		iconCombo.setMinHeight(30.0);
		HBox.setHgrow(iconCombo, Priority.ALWAYS);

		// Each drop-down cell shows the icon's title and, once loaded, its image scaled to 20
		// pixels from the icon element's file upload. The image is cached in icons. A missing file
		// or FileNotFoundException leaves the cell without a new graphic. Only the popup list uses
		// these cells; the closed combo keeps its default button cell.
		iconCombo.setCellFactory(listView -> new ListCell<CmsBasicElement>() {
	        @Override
	        protected void updateItem(CmsBasicElement item, boolean empty) {
	            super.updateItem(item, empty);
	            if (!empty && item != null) {
	                setText(item.getTitle());
					Image iconImage = icons.get(item.getId());
					if (iconImage == null) {
						try {
							CmsIcon icon = (CmsIcon) project.loadElement(item.getId(), project.getUser());
							File iconFile = icon.getUploadAttribute("file").getFirstUploadItemFile();
							if (iconFile != null) {
								iconImage = new Image(new FileInputStream(iconFile), 20.0, 20.0, true, true);
								icons.put(item.getId(), iconImage);
							}
						} catch (FileNotFoundException e) {
						}
					}
					if (iconImage != null) {
						setGraphic(new ImageView(iconImage));
					}								
	            } else {
	                setText(null);
	                setGraphic(null);
	            }
	        }
	    });

		iconCombo.getItems().addAll(iconRecords);
		iconCombo.getItems().add(0, null);
		result.getChildren().add(iconCombo);
		
		// The preselection runs before the listener is attached, so it does not replace the
		// preview already built for the same id.
		if (currentIconId > 0) {
			long cid = currentIconId;
			iconRecords.forEach(record -> {
				if (cid == record.getId()) {
					iconCombo.getSelectionModel().select(record);
				}
			});
		}
		
		// Replace the icon preview (first child) whenever the selection changes
		iconCombo.getSelectionModel().selectedItemProperty().addListener(
			(ov, oldElement, newElement) -> {
				// Removing index 0 assumes the preview is still the first child, as set up above.
				result.getChildren().remove(0);
				Node newIcon;
				if (newElement != null) {
					newIcon = getIconDisplay(newElement.getId());
				} else {
					// An id of -1 makes getIconDisplay return the empty bordered placeholder.
					newIcon = getIconDisplay(-1);
				}
				result.getChildren().add(0, newIcon);
			}
		);

		return result;
	}

	/**
	 * Starts with an empty 30x30 bordered Region and swaps it for an ImageView scaled to 30
	 * pixels, keeping the aspect ratio. The swap happens only when the id is above 0, the element
	 * loads and its file upload has a file; in every other case, including FileNotFoundException,
	 * the placeholder is returned.
	 */
	private Node getIconDisplay(long currentIconId) {
		Node result = new Region();
		((Region) result).setPrefHeight(30.0);
		((Region) result).setPrefWidth(30.0);
		((Region) result).setStyle("-fx-border-color: #cccccc;");
		try {
			if (currentIconId > 0) {
				CmsElement iconElement = project.loadElement(currentIconId, project.getUser());
				if (iconElement != null) {
					File iconFile = iconElement.getUploadAttribute("file").getFirstUploadItemFile();
					if (iconFile != null) {
						result = new ImageView(new Image(new FileInputStream(iconFile), 30.0, 30.0, true, true));
					}
				}
			}
		} catch (FileNotFoundException e) {
		}
		return result;
	}

	/**
	 * Fills the combo with the keytable's records for the user's current language, optionally
	 * preceded by a null entry, and selects the record whose id equals id. If several records
	 * share that id, the last one stays selected. A missing keytable or language list yields an
	 * empty combo without the null entry.
	 */
	private ComboBox<KeytableRecord> getComboBox(String tableCode, boolean withNone, long id) {
		ComboBox<KeytableRecord> result = new ComboBox<>();
		result.setMinHeight(30.0);		
		result.setMaxWidth(Double.MAX_VALUE);
		Keytable keytable = project.getKeytable(tableCode);
		if (keytable != null) {
			ArrayList<KeytableRecord> recs = keytable.getTable().get(project.getUser().getCurrentLanguage());
			if (recs != null) {
				if (withNone) {
					result.getItems().add(0, null);
				}
				for (KeytableRecord rec : recs) {
					result.getItems().add(rec);
					if (rec.id == id) {
						result.getSelectionModel().select(rec);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates a new info element through the project, attaches the file to its files upload and
	 * titles it with the file name. The element is registered in newDocuments, and a separate
	 * lightweight element with the same id and name is returned, so later lookups must go by id
	 * rather than by object.
	 */
	private CmsBasicElement addNewDocument(File file) {
		CmsInfo info = (CmsInfo) project.createElement("info");
		UploadAttribute att = info.getUploadAttribute("files");
		att.addUpload(file);
		info.setTitle(file.getName());
		newDocuments.put(info.getId(), info);
		return new CmsBasicElement(info.getId(), file.getName());
	}
}
