/*
 * Edits the attributes of one CMS element as a scrollable two-column grid with a label and an
 * editor per row. populate asks the settings' attribute manager for the element's attribute list,
 * adds a pane for each used attribute and remembers each pane by attribute id. apply walks the
 * same list and writes each pane's control value back into the element. For some target and id
 * pairs it uses dedicated logic, and otherwise it decides by attribute type. It can then save the
 * element, with extra logging for events. Because apply silently skips ids that have no stored
 * pane, populate must run before apply.
 */
package at.grid.themis.ontology.javafx.attributepanel;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.DateAttribute;
import at.grid.cms.content.KeytableRecord;
import at.grid.cms.element.CmsElement;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.attribute.manager.ThemisAttributeManager;
import at.grid.themis.ontology.element.CmsInfo;
import at.grid.themis.ontology.settings.ThemisSettings;
import at.grid.util.Util;
import at.grid.themis.fx.attributepanel.ThemisSingleAttributeFxPane;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * JavaFX displays of arbitrary attributes of THEMIS. This class produces a single scrollable GridPane where the elements are listed one below the other.
 *
 */
public class ThemisAttributeFxPanel extends ScrollPane {

  ThemisApplication app = ThemisApplication.getInstance();
  ThemisProject project = app.getProject();
  ThemisSettings settings = app.getSettings();

  CmsElement ele = null;

  javafx.scene.layout.GridPane gridPane = new javafx.scene.layout.GridPane();

  /**
   * Next free grid row. populate resets it to 0 and increments it once per added pane.
   */
  int row = 0;

  /**
   * Maps attribute id to its editor pane. populate fills it and applyToAttribute reads it.
   */
  HashMap<String, ThemisSingleAttributeFxPane> components = new HashMap<>();

  /**
   * The constructor only stores the element and sets the fit flags. No content exists until
   * populate is called.
   */
  public ThemisAttributeFxPanel(CmsElement ele) {
    this.ele = ele;
    setFitToHeight(true);
    setFitToWidth(true);
  }

  public ThemisAttributeFxPanel populate(CmsElement element) {
    this.ele = element;
    return populate();
  }

  public ThemisAttributeFxPanel populate() {

    // Each call builds a new grid and installs it with setContent, so rows from an earlier call
    // are not shown again.
    gridPane  = new GridPane();
    ColumnConstraints ccLabel = new ColumnConstraints();
    {
      ccLabel.setFillWidth(false);
      ccLabel.setHgrow(Priority.NEVER);
      ccLabel.setHalignment(HPos.LEFT);
      ccLabel.setMinWidth(GridPane.USE_COMPUTED_SIZE);
      ccLabel.setPrefWidth(GridPane.USE_COMPUTED_SIZE);
      ccLabel.setMaxWidth(GridPane.USE_COMPUTED_SIZE);
      ccLabel.setPercentWidth(0.0);
    }
    gridPane.getColumnConstraints().add(ccLabel);

    ColumnConstraints ccNode = new ColumnConstraints();
    {
      ccNode.setFillWidth(true);
      ccNode.setHgrow(Priority.ALWAYS);
      ccNode.setHalignment(HPos.LEFT);
      ccNode.setMinWidth(GridPane.USE_COMPUTED_SIZE);
      ccNode.setPrefWidth(GridPane.USE_COMPUTED_SIZE);
      ccNode.setMaxWidth(GridPane.USE_COMPUTED_SIZE);
      ccNode.setPercentWidth(-1.0);
    }
    gridPane.getColumnConstraints().add(ccNode);

    // CREATE THE PANELS.
    {
      ThemisAttributeManager tam = settings.getAttributeManager(ele.getElementcode());
      ArrayList<ThemisAttribute> atts = tam.getAttributes();
      row = 0;

      // Only used attributes get a row. For example, if the list holds three attributes and the
      // second is unused, the other two land in rows 0 and 1.
      for (ThemisAttribute att : atts) {
        if (att.isUsed()) {
          ThemisSingleAttributeFxPane attPane = new ThemisSingleAttributeFxPane(att, ele);
          attPane.addToGridPane(gridPane, row++);
          // put the components into a map for later retrieval
          components.put(att.getId(), attPane);
        }
      }
    }
    setContent(gridPane);
    return this;
  }

  /**
   * Writes one attribute back into the element. If no pane exists, or the pane has no content
   * node, the method returns without writing anything. The casts below assume a content node of
   * the matching kind, and any other node throws ClassCastException.
   */
  private void applyToAttribute(ThemisAttribute att) {
    ThemisSingleAttributeFxPane attPane = components.get(att.getId());
    if (attPane == null)
      return;
    Node n = attPane.getContent();
    if (n == null)
      return;
    boolean foundSpecial = false;
    if (att.getTarget() == ThemisAttribute.Target.OBSERVATION) {
      switch (att.getId()) {
      case "repeat":
        foundSpecial = true;
        applyRepeatAttribute((HBox) n);
        break;
      case "documents":
        foundSpecial = true;
        applyDocumentsAttribute(attPane);
        break;
      default:
        break;
      }
    } else if (att.getTarget() == ThemisAttribute.Target.LOCATION) {
      switch (att.getId()) {
      case "group":
        foundSpecial = true;
        applyRelationAttribute((ComboBox) n, att);
        break;
      case "icon":
        foundSpecial = true;
        // For the icon attribute the combo box is the second child of the content box.
        applyRelationAttribute((ComboBox) ((HBox) n).getChildren().get(1), att);
        break;
      case "size":
        foundSpecial = true;
        applyMeasureAttribute((GridPane) n);
        break;
      case "documents":
        foundSpecial = true;
        applyDocumentsAttribute(attPane);
        break;
      default:
        break;
      }
    }
    // The type-based writes below run only when no target and id combination above has handled the
    // attribute.
    if (!foundSpecial) {
      switch (att.getTypeId()) {
      case BOOLEAN:
        ele.getBooleanAttribute(att.getCmsCode()).setValue(((CheckBox) n).isSelected());
        break;
      case DATE: {
        // A chosen date is stored as a java.sql.Date. An empty picker clears the attribute
        // instead. If the element has no attribute for the code, nothing is written.
        LocalDate ldt = ((DatePicker) n).getValue();
        if (ldt != null) {
          DateAttribute attribute = ele.getDateAttribute(att.getCmsCode());
          if (null != attribute) {
            attribute.setDate(java.sql.Date.valueOf(ldt));
          }
        } else {
          CmsAttribute attribute = ele.getAttribute(att.getCmsCode());
          if (null != attribute) {
            attribute.clear();
          }
        }
        break;
      }
      case LIST: {
        // Only a KeytableRecord selection stores its id. An empty selection or any other item
        // clears the attribute.
        Object sel = ((ComboBox) n).getSelectionModel().getSelectedItem();
        if (sel != null && sel instanceof KeytableRecord)
          ele.getKeyAttribute(att.getCmsCode()).setValue(((KeytableRecord) sel).id);
        else
          ele.getAttribute(att.getCmsCode()).clear();
        break;
      }
      case LONGTEXT:
        // Text is stored unchanged. NUMBER shares the TEXT branch, so numbers are also written as
        // the raw field text.
        ele.setAttributeValue(att.getCmsCode(), ((TextArea) n).getText());
        break;
      case NUMBER:
      case TEXT:
        ele.setAttributeValue(att.getCmsCode(), ((TextField) n).getText());
        break;
      case RELATION: {
        ComboBox<CmsBasicElement> relationCombo = (ComboBox) n;
        applyRelationAttribute(relationCombo, att);
        break;
      }
      case UPLOAD: {
        ele.getAttribute(att.getCmsCode());
        int debug = 0;
        break;
      }
      default:
        break;
      }
    }
  }

  /**
   * Expects a text field at child 0 and a combo box at child 1. Both "duedate" and "repeat" are
   * written only when the parsed count is above 0 and a KeytableRecord is selected. For example,
   * "3" with a record selected stores 3 and the record id, while "0", or no selection, clears both
   * attributes.
   */
  private void applyRepeatAttribute(HBox repeatBox) {
    TextField text = (TextField) repeatBox.getChildren().get(0);
    int v = Util.parseInt(text.getText(), 0);
    ComboBox repeatCombo = (ComboBox) repeatBox.getChildren().get(1);
    Object sel = repeatCombo.getSelectionModel().getSelectedItem();
    if ((sel != null) && (sel instanceof KeytableRecord) && (v > 0)) {
      ele.getIntegerAttribute("duedate").setValue(v);
      ele.getKeyAttribute("repeat").setValue(((KeytableRecord) sel).id);
    } else {
      ele.getAttribute("duedate").clear();
      ele.getAttribute("repeat").clear();
    }
  }

  /**
   * The document list sits in a grid that is the first child of the box. "infos" is cleared and
   * then filled with the ids of the listed documents.
   */
  private void applyDocumentsAttribute(ThemisSingleAttributeFxPane attPane) {
    HBox documentBox = ((HBox) attPane.getContent());
    HashMap<Long, CmsInfo> newDocs = attPane.getNewDocuments();
    GridPane documentGrid = (GridPane) documentBox.getChildren().get(0);
    // Clearing first means the relation ends up holding only the listed ids, in list order.
    // Documents in the new-documents map are saved before they are linked, and only ListView
    // children of the grid are read.
    ele.getRelationAttribute("infos").clear();
    for (Node child : documentGrid.getChildren()) {
      if (child instanceof ListView) {
        ListView<CmsBasicElement> documentList = (ListView) child;
        for (CmsBasicElement info : documentList.getItems()) {
          if (newDocs.containsKey(info.getId())) {
            newDocs.get(info.getId()).save(); 
          }
          ele.getRelationAttribute("infos").add(info.getId());
        }
      }
    }
  }

  /**
   * The selected element's id replaces the relation value, and an empty selection clears the
   * relation.
   */
  private void applyRelationAttribute(ComboBox<CmsBasicElement> relationCombo, ThemisAttribute att) {
    CmsBasicElement selected = relationCombo.getSelectionModel().getSelectedItem();
    if (selected != null) {
      ele.getRelationAttribute(att.getCmsCode()).set(selected.getId());
    } else {
      ele.getRelationAttribute(att.getCmsCode()).clear();
    }
  }

  /**
   * Applies every used attribute and returns the same element instance. Nothing is persisted
   * unless doSave is true.
   */
  public CmsElement apply(boolean doSave) {
    ThemisAttributeManager tam = settings.getAttributeManager(ele.getElementcode());
    ArrayList<ThemisAttribute> atts = tam.getAttributes();
    row = 0;

    for (ThemisAttribute att : atts) {
      if (att.isUsed()) {
        applyToAttribute(att);
      }
    }
    if (doSave) {
      ele.save();
      // After saving, an element with code "event" also gets an "event_edit" action log entry and
      // fires EVENT_SAVED. Other element codes are only saved.
      switch (ele.getElementcode()) {
      case "event":
        ThemisApplication.getInstance().getProject().createActionLog("event_edit", ele.getId(), ""); // create action log
        ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.EVENT_SAVED);
        break;
      default:
        break;
      }

    }
    return ele;
  }

  private void applyMeasureAttribute(GridPane n) {
  }

}
