/*
 * Shows the editable attributes of one CmsElement and writes edited values back into it. populate
 * asks the attribute manager for the element's code, creates one ThemisSingleAttributeFxPane per
 * used attribute, places each on its own row of a two-column grid inside this scroll pane, and
 * records it by attribute id. apply walks the same used attributes, looks up each pane by id and
 * converts its editor node back into attribute values. Special cases chosen by target and id are
 * handled before a generic switch on the attribute type. populate must run before apply, because
 * attributes without a recorded pane are skipped.
 */
package at.grid.themis.fx.attributepanel;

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
import javafx.scene.layout.Region;

public class ThemisAttributeFxPanel extends ScrollPane {

    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ThemisSettings settings = app.getSettings();

    CmsElement ele = null;
    GridPane gridPane = new GridPane();

    int row = 0;

    /**
     * Filled by populate and keyed by ThemisAttribute id; a later populate overwrites entries that
     * have the same id.
     */
    HashMap<String, ThemisSingleAttributeFxPane> components = new HashMap<>();

    public ThemisAttributeFxPanel(CmsElement ele) {
        super();
        this.ele = ele;
        setFitToHeight(true);
        setFitToWidth(true);
    }

    public ThemisAttributeFxPanel populate(CmsElement element) {
        this.ele = element;
        return populate();
    }

    public ThemisAttributeFxPanel populate() {
        // A fresh grid on every call keeps rebuilt rows from stacking on top of the old ones;
        // setContent at the end swaps it in.
        this.gridPane = new GridPane();

        // The label column neither grows nor fills, so it stays as wide as its widest label.
        ColumnConstraints ccLabel = new ColumnConstraints();
        ccLabel.setFillWidth(false);
        ccLabel.setHgrow(Priority.NEVER);
        ccLabel.setHalignment(HPos.LEFT);
        // A percent width of 0 or below is ignored, so the column is sized by its content.
        ccLabel.setMinWidth(Region.USE_COMPUTED_SIZE);
        ccLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
        ccLabel.setMaxWidth(Region.USE_COMPUTED_SIZE);
        ccLabel.setPercentWidth(0.0);
        gridPane.getColumnConstraints().add(ccLabel);

        // The editor column takes all remaining width; a negative percent width is ignored in the
        // same way as the zero one above.
        ColumnConstraints ccNode = new ColumnConstraints();
        ccNode.setFillWidth(true);
        ccNode.setHgrow(Priority.ALWAYS);
        ccNode.setHalignment(HPos.LEFT);
        ccNode.setMinWidth(Region.USE_COMPUTED_SIZE);
        ccNode.setPrefWidth(Region.USE_COMPUTED_SIZE);
        ccNode.setMaxWidth(Region.USE_COMPUTED_SIZE);
        ccNode.setPercentWidth(-1);
        gridPane.getColumnConstraints().add(ccNode);

        ThemisAttributeManager tam = settings.getAttributeManager(this.ele.getElementcode());
        ArrayList<ThemisAttribute> atts = tam.getAttributes();
        row = 0;
        for (ThemisAttribute att : atts) {
            if (att.isUsed()) {
                ThemisSingleAttributeFxPane attPane = new ThemisSingleAttributeFxPane(att, ele);
                // Post-increment gives each used attribute its own row: the first goes to row 0
                // and the second to row 1, while unused attributes take no row.
                attPane.addToGridPane(gridPane, row++);
                components.put(att.getId(), attPane);
            }
        }
        setContent(gridPane);
        return this;
    }

    private void applyToAttribute(ThemisAttribute att) {
        ThemisSingleAttributeFxPane attPane = components.get(att.getId());
        // No pane means the attribute was not used when populate ran, so nothing is written for
        // it.
        if (attPane == null)
            return;
        Node n = attPane.getContent();
        if (n == null)
            return;
        // When a special case handles the attribute, the generic type switch below is skipped.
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
            }
        } else if (att.getTarget() == ThemisAttribute.Target.LOCATION) {
            switch (att.getId()) {
                case "group":
                    foundSpecial = true;
                    applyRelationAttribute((ComboBox<CmsBasicElement>) n, att);
                    break;
                case "icon":
                    foundSpecial = true;
                    // For icon, the content is an HBox whose second child is the selection combo
                    // box.
                    applyRelationAttribute((ComboBox<CmsBasicElement>) ((HBox) n).getChildren().get(1), att);
                    break;
                case "size":
                    foundSpecial = true;
                    applyMeasureAttribute((GridPane) n);
                    break;
                case "documents":
                    foundSpecial = true;
                    applyDocumentsAttribute(attPane);
                    break;
            }
        }

        if (!foundSpecial) {
            switch (att.getTypeId()) {
                case BOOLEAN:
                    ele.getBooleanAttribute(att.getCmsCode()).setValue(((CheckBox) n).isSelected());
                    break;
                case DATE:
                    LocalDate ldt = ((DatePicker) n).getValue();
                    // A picked date is stored as a java.sql.Date through Date.valueOf, and an
                    // empty picker clears the attribute; a missing attribute is skipped in both
                    // branches.
                    if (ldt != null) {
                        DateAttribute attribute = ele.getDateAttribute(att.getCmsCode());
                        if (null != attribute) attribute.setDate(Date.valueOf(ldt));
                    } else {
                        CmsAttribute attribute = ele.getAttribute(att.getCmsCode());
                        if (null != attribute) attribute.clear();
                    }
                    break;
                case LIST:
                    Object sel = ((ComboBox) n).getSelectionModel().getSelectedItem();
                    // Only a KeytableRecord selection stores its id; no selection, or any other
                    // kind of item, clears the key attribute.
                    if (sel != null && sel instanceof KeytableRecord) {
                        ele.getKeyAttribute(att.getCmsCode()).setValue(((KeytableRecord) sel).id);
                    } else {
                        ele.getAttribute(att.getCmsCode()).clear();
                    }
                    break;
                case LONGTEXT:
                    ele.setAttributeValue(att.getCmsCode(), ((TextArea) n).getText());
                    break;
                // NUMBER shares the text branch, so the field's raw text goes to setAttributeValue
                // without being parsed here.
                case NUMBER:
                case TEXT:
                    ele.setAttributeValue(att.getCmsCode(), ((TextField) n).getText());
                    break;
                case RELATION:
                    @SuppressWarnings("unchecked") ComboBox<CmsBasicElement> relationCombo = (ComboBox<CmsBasicElement>) n;
                    applyRelationAttribute(relationCombo, att);
                    break;
                case UPLOAD:
                    CmsAttribute ca = ele.getAttribute(att.getCmsCode());
                    int debug = 0;
                    break;
            }
        }
    }

    private void applyRepeatAttribute(HBox repeatBox) {
        TextField text = (TextField) repeatBox.getChildren().get(0);
        int v = Util.parseInt(text.getText(), 0);
        @SuppressWarnings("rawtypes") ComboBox repeatCombo = (ComboBox) repeatBox.getChildren().get(1);
        Object sel = repeatCombo.getSelectionModel().getSelectedItem();
        // Both values are written together or both are cleared. Text "3" with a record selected
        // stores 3 in duedate and the record id in repeat, while a count of 0 or below, or no
        // selection, clears both.
        if (sel != null && sel instanceof KeytableRecord && v > 0) {
            ele.getIntegerAttribute("duedate").setValue(v);
            ele.getKeyAttribute("repeat").setValue(((KeytableRecord) sel).id);
        } else {
            ele.getAttribute("duedate").clear();
            ele.getAttribute("repeat").clear();
        }
    }

    private void applyDocumentsAttribute(ThemisSingleAttributeFxPane attPane) {
        HBox documentBox = (HBox) attPane.getContent();
        HashMap<Long, CmsInfo> newDocs = attPane.getNewDocuments();
        GridPane documentGrid = (GridPane) documentBox.getChildren().get(0);
        // Clearing first and then rebuilding from the lists means that documents removed from a
        // list lose their link.
        ele.getRelationAttribute("infos").clear();

        for (Node child : documentGrid.getChildren()) {
            if (child instanceof ListView) {
                @SuppressWarnings("unchecked") ListView<CmsBasicElement> documentList = (ListView<CmsBasicElement>) child;
                for (CmsBasicElement info : documentList.getItems()) {
                    // Entries found in the pane's new-document map are saved first, and then every
                    // listed id is added to infos in list order.
                    if (newDocs.containsKey(info.getId()))
                        newDocs.get(info.getId()).save();
                    ele.getRelationAttribute("infos").add(info.getId());
                }
            }
        }
    }

    private void applyRelationAttribute(ComboBox<CmsBasicElement> relationCombo, ThemisAttribute att) {
        CmsBasicElement selected = relationCombo.getSelectionModel().getSelectedItem();
        // A selection stores its element id; no selection clears the relation.
        if (selected != null) {
            ele.getRelationAttribute(att.getCmsCode()).set(selected.getId());
        } else {
            ele.getRelationAttribute(att.getCmsCode()).clear();
        }
    }

    private void applyMeasureAttribute(GridPane n) {
    }

    /**
     * The element is returned whether or not doSave is set, so a caller can apply without saving
     * and save later.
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

        if(doSave){
            ele.save();

            // Only the event element code triggers extra steps after saving: an event_edit action
            // log entry for its id, then the EVENT_SAVED action.
            switch(ele.getElementcode()){
                case "event":
                    ThemisApplication.getInstance().getProject().createActionLog("event_edit", ele.getId(), "");
                    ThemisApplication.getInstance().getActionProvider().invokeAction(ThemisAction.EVENT_SAVED);
                    break;
            }
        }
        return ele;
    }


}
