/*
 * Edits a list of signatures: a colour-coded list with add and remove buttons on the left, and
 * name, function and drawing pad for the selected entry on the right. Selecting an entry makes it
 * current and loads its fields; typing a name or function writes straight into that object and
 * clears the pad. Every pad change copies the canvas image, or null, into it through the sign
 * action. List membership lives in a working copy that populate() loads into the view and apply()
 * writes back.
 */
package at.grid.themis.fx.signature;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.signature.ThemisSignature;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class SignatureManagerFxPanel extends ThemisFxPanel {

  private ListView<ThemisSignature> signatureList = new ListView<>();
  private TextField fldName = ThemisFxFactory.createTextField();
  private TextField fldFunction = ThemisFxFactory.createTextField();
  private SignFxPanel panelSignature = new SignFxPanel();
  private ThemisSignature currentSignature = null;
  /**
   * The constructor copies the caller's references, so entry objects are shared and edited in
   * place, while this list only changes on apply().
   */
  ArrayList<ThemisSignature> signatures = new ArrayList<>();

  public SignatureManagerFxPanel(ArrayList<ThemisSignature> signatures) {
    this.signatures.addAll(signatures);
  }

  @Override
  public ThemisFxPanel initialise() {

    signatureList.setCellFactory((list) -> {
      return new ListCell<>() {

        @Override
        public void updateItem(ThemisSignature item, boolean empty) {
          super.updateItem(item, empty);
          if (empty) {
            setText(null);
            setStyle(null);
          } else {
            // Compared by identity, so only the selected object itself gets the darker shade and
            // bold text.
            boolean selected = (signatureList.getSelectionModel().getSelectedItem() == item);
            setText(item.toString());
            // green for signed entries, red for unsigned ones; darker shade when selected
            String color = item.hasSignature() ? (selected ? "#b5d195" : "#c5e1a5") : (selected ? "#df8a8a" : "#ef9a9a");
            setStyle("-fx-text-fill: white; -fx-background-color: " + color + (selected ? "; -fx-font-weight: bold;" : ""));
          }
        }
      };
    });

    // With a null selection the details step clears the fields and the pad.
    signatureList.getSelectionModel().selectedItemProperty().addListener((o, sOld, sNew) -> {
      currentSignature = sNew;
      populateSignatureDetails();
    });

    // Renaming discards the drawn signature: clear() fires the sign action, which sets the current
    // signature's image to null; the refresh updates the cell text.
    fldName.textProperty().addListener((o, sOld, sNew) -> {
      if (currentSignature != null) {
        currentSignature.setName(sNew);
        panelSignature.clear();
      }
      signatureList.refresh();
    });
    fldFunction.textProperty().addListener((o, sOld, sNew) -> {
      if (currentSignature != null) {
        currentSignature.setFunction(sNew);
        panelSignature.clear();
      }
      signatureList.refresh();
    });

    HBox panelButtons = ThemisFxFactory.createHBox();
    panelButtons.setPadding(new Insets(2));
    panelButtons.getStyleClass().add("no-padding");

    Button btnAdd = ThemisFxFactory.createButton("", "/at/grid/themis/ontology/media/add2_24.gif", "Neue Unterschrift hinzufügen", (e) -> createNewSignature());
    Button btnDelete = ThemisFxFactory.createButton("", "/at/grid/themis/ontology/media/remove24.gif", "Aktuelle Unterschrift löschen", (e) -> removeSignature());

    panelButtons.getChildren().addAll(btnAdd, btnDelete);
    VBox panelList = ThemisFxFactory.createVBox(signatureList, panelButtons);
    VBox.setVgrow(signatureList, Priority.ALWAYS);

    GridPane panelDetail = ThemisFxFactory.createGridPane();
    panelDetail.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsLabel());
    panelDetail.getColumnConstraints().add(ThemisFxFactory.getColumnConstraintsField());

    int row = 0;
    int cols = 2;

    // Runs on every stroke segment and every clear, keeping the current signature's image in step
    // with the pad; the argument is ignored.
    panelSignature.setSignAction((ph) -> {
      setSignature();
    });
    ThemisFxFactory.setLayout(panelSignature);

    panelDetail.add(ThemisFxFactory.createLabelHeading("Unterschrift"), 0, row++, cols, 1);
    panelDetail.addRow(row++, ThemisFxFactory.createLabel("Name"), fldName);
    panelDetail.addRow(row++, ThemisFxFactory.createLabel("Funktion"), fldFunction);
    panelDetail.addRow(row++, ThemisFxFactory.createLabel("Unterschrift"), panelSignature);

    HBox root = ThemisFxFactory.createHBox(panelList, panelDetail);
    root.setId("container");
    HBox.setHgrow(panelDetail, Priority.ALWAYS);
    setContent(root);
    return this;
  }

  /**
   * Removes only from the view; the working copy changes on apply(). Deleting the last entry adds
   * a blank one so the list is not left empty.
   */
  private void removeSignature() {
    if (currentSignature != null) {
      signatureList.getSelectionModel().getSelectedIndex();
      signatureList.getItems().remove(currentSignature);
      if (signatureList.getItems().isEmpty()) {
        createNewSignature();
      }
    }
  }

  /**
   * Selecting the new entry triggers the selection listener, which loads its empty name and
   * function into the fields.
   */
  private void createNewSignature() {
    ThemisSignature sig = new ThemisSignature();
    sig.setName("");
    sig.setFunction("");
    signatureList.getItems().add(sig);
    signatureList.getSelectionModel().select(sig);
  }

  private void populateSignatureDetails() {
    if (currentSignature == null) {
      fldName.clear();
      fldFunction.clear();
      panelSignature.clear();
    } else {
      // setting the text fields clears the signature, so the image is restored afterwards
      BufferedImage bi = currentSignature.getSignature();
      fldName.setText(currentSignature.getName());
      fldFunction.setText(currentSignature.getFunction());
      currentSignature.setSignature(bi);
      // With no stored image this clears the pad, which again sets the image to null via the sign
      // action.
      panelSignature.setSignature(currentSignature);
    }
  }

  private void setSignature() {
    if (currentSignature != null) {
      if (panelSignature.hasSignature()) {
        // The snapshot includes the date text drawn on the canvas.
        currentSignature.setSignature(panelSignature.getImage());
      } else {
        currentSignature.setSignature(null);
      }
      signatureList.refresh();
    }
  }

  public ArrayList<ThemisSignature> getSignatures() {
    // A single entry for which isEmpty() holds, such as the blank entry added to an otherwise
    // empty list, is reported as no signatures; otherwise the working list itself is returned.
    if ((signatures.size() == 1) && signatures.get(0).isEmpty()) {
      return new ArrayList<>();
    }
    return signatures;
  }

  @Override
  public Dimension getPanelMinimumSize() {
    return new Dimension(800, 600);
  }

  @Override
  public ThemisFxPanel populate(ProgressHandler ph) {
    // Reloads the view from the working copy, so unapplied additions and removals are discarded;
    // the handler is not used.
    signatureList.getItems().clear();
    signatureList.getItems().addAll(signatures);
    if (!signatureList.getItems().isEmpty()) {
      signatureList.getSelectionModel().selectFirst();
    } else {
      createNewSignature();
    }
    return this;
  }

  @Override
  public boolean apply(ProgressHandler ph) {
    // Replaces the working copy with the view's items, blank entries included, and always reports
    // success.
    signatures.clear();
    signatures.addAll(signatureList.getItems());
    return true;
  }

  @Override
  public void addDialogButtons(ThemisFxDialog dlg) {
    dlg.addSaveButton("Übernehmen");
    dlg.setSaveAction(() -> apply(null));
    dlg.addCancelButton("Abbrechen");
  }

}
