/*
 * Edits a list of signature records in JavaFX: a fixed-width list with add and remove buttons on
 * the left, and a detail form for the selected record on the right. The HBox holds the list column
 * at child index 0 and, when something is selected, the detail panel at index 1; each selection
 * change swaps that second child for a freshly built panel. The form's fields, the draw dialog and
 * the delete button all write straight into the selected ThemisSignature object and then refresh
 * the list so its label and colour match. The list never goes empty, and getSignatures returns
 * only records that are not empty.
 */
package at.grid.themis.fx.signature.old;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.ontology.signature.ThemisSignature;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

public class SignatureManagementFxPanelOld extends HBox {

    /**
     * Re-entrancy guard for the name field listener: it stays true while the confirmation alert is
     * open and while a cancelled edit puts the old text back.
     */
    private boolean signatureAlertIsShown = false;

    private VBox signatureListBox = new VBox();
    private ListView<ThemisSignature> signatureList = new ListView<>();

    public SignatureManagementFxPanelOld() {
        this(new ArrayList<>());
    }

    public SignatureManagementFxPanelOld(ArrayList<ThemisSignature> signatures) {
        super();
        this.setPadding(new Insets(5));

        populate(signatures);
    }

    /**
     * Builds the list column from scratch; clearing the children and items first means repeated
     * calls do not stack up duplicate nodes or entries.
     */
    private void populate(ArrayList<ThemisSignature> signatures) {
        this.getChildren().clear();

        // Es muss mindestens eine Signatur vorhanden sein
        if (signatures.isEmpty()) {
            // Adds the blank record to the caller's own list, so the caller sees it too.
            signatures.add(new ThemisSignature());
        }

        signatureList.setMinWidth(200);
        signatureList.setMaxWidth(200);
        signatureList.getItems().clear();
        signatureList.getItems().addAll(signatures);

        // Each cell's label is the trimmed name plus the function in brackets, e.g. "Anna" and
        // "CEO" give "Anna (CEO)". When both are blank, the placeholder text is shown. The
        // background is red-ish while no image is stored and green once one exists.
        signatureList.setCellFactory(listView -> new ListCell<ThemisSignature>() {
            @Override
            public void updateItem(ThemisSignature item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle(null);
                } else {
                    String title = item.getName().trim();

                    if (item.getFunction().trim().length() > 0) {
                        title += " (" + item.getFunction().trim() + ")";
                    }

                    if (title.trim().length() < 1) {
                        title = "<Unterschrift>";
                    }

                    setText(title);

                    String color = item.getSignature() == null ? "#ef9a9a" : "#c5e1a5";
                    // Compares by identity, so the bold style follows the exact selected object.
                    boolean selected = (signatureList.getSelectionModel().getSelectedItem() == item);
                    setStyle("-fx-text-fill: white; -fx-background-color: " + color + ((selected) ? "; -fx-font-weight: bold;" : ""));
                }
            }
        });

        // Selection changed
        signatureList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Index 1 is always the detail panel of the previous selection; index 0, the list
            // column, is never removed here.
            if (this.getChildren().size() > 1) {
                this.getChildren().remove(1);
            }

            if (newValue != null) {
                this.getChildren().add(createSignaturePanel(newValue));
            }

            // Cell styles depend on the selection and not only on the item, so the cells must be
            // redrawn to move the bold font.
            signatureList.refresh();
        });
        VBox.setVgrow(signatureList, Priority.ALWAYS);

        HBox buttonBox = new HBox();
        buttonBox.setSpacing(5);
        buttonBox.setPadding(new Insets(5, 5, 5, 0));

        Button addButton = new Button();
        // The icon is read from the classpath and scaled to 24x24, keeping its aspect ratio and
        // smoothing it.
        addButton.setGraphic(new ImageView(new Image(SignatureManagementFxPanelOld.class.getResourceAsStream("/at/grid/themis/ontology/media/add2_24.gif"), 24, 24, true, true)));
        addButton.setOnAction(e -> {
            addSignature();
        });
        buttonBox.getChildren().add(addButton);

        Button removeButton = new Button();
        removeButton.setGraphic(new ImageView(new Image(SignatureManagementFxPanelOld.class.getResourceAsStream("/at/grid/themis/ontology/media/remove24.gif"), 24, 24, true, true)));
        removeButton.setOnAction(e -> {
            removeSignature();
        });
        buttonBox.getChildren().add(removeButton);

        signatureListBox.getChildren().clear();
        signatureListBox.getChildren().add(signatureList);
        signatureListBox.getChildren().add(buttonBox);

        this.getChildren().add(signatureListBox);

        // The listener is registered before this call, so selecting the first entry builds its
        // detail panel at once.
        if (!signatures.isEmpty()) {
            signatureList.getSelectionModel().selectFirst();
        }
    }

    /**
     * Builds the form as a three-column grid: a label column that stays at its computed width, a
     * middle column that takes the spare width, and a third column for the signature buttons.
     */
    private VBox createSignaturePanel(ThemisSignature signature) {
        VBox result = new VBox();
        result.setSpacing(5);
        result.setMaxWidth(Double.MAX_VALUE);
        result.setPadding(new Insets(8));

        GridPane grid = new GridPane();

        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setFillWidth(false);
        cc1.setHgrow(Priority.NEVER);
        cc1.setHalignment(HPos.LEFT);
        cc1.setMinWidth(Control.USE_COMPUTED_SIZE);
        cc1.setPrefWidth(Control.USE_COMPUTED_SIZE);
        cc1.setMaxWidth(Control.USE_COMPUTED_SIZE);
        cc1.setPercentWidth(0);
        
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setFillWidth(true);
        cc2.setHgrow(Priority.ALWAYS);
        cc2.setHalignment(HPos.LEFT);
        cc2.setMinWidth(Control.USE_COMPUTED_SIZE);
        cc2.setPrefWidth(Control.USE_COMPUTED_SIZE);
        cc2.setMaxWidth(Control.USE_COMPUTED_SIZE);
        cc2.setPercentWidth(Control.USE_COMPUTED_SIZE);        
        
        // The first and third columns share the same cc1 constraints instance.
        grid.getColumnConstraints().add(cc1);
        grid.getColumnConstraints().add(cc2);
        grid.getColumnConstraints().add(cc1);        

        grid.setHgap(5);
        grid.setVgap(5);

        // Created before the listeners because the name and delete handlers clear it when the
        // image is dropped.
        HBox signatureNode = new HBox();

        Label lblName = ThemisFxFactory.createLabel("Name");
        TextField fldName = ThemisFxFactory.createTextField(signature.getName());
        fldName.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

            // A stored image belongs to the current name, so renaming needs confirmation: OK saves
            // the new name and removes the image, and cancel writes the old text back.
            if (signature.getSignature() != null) {
                if (!signatureAlertIsShown) {
                    signatureAlertIsShown = true;
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

                    alert.setTitle("Unterschrift wird löschen");
                    alert.setHeaderText("Achtung wenn Sie den Namen ändern wird die Unterschrift gelöscht.");

                    Optional<ButtonType> buttonType = alert.showAndWait();
                    ButtonType ty = buttonType.get();
                    if (ty == ButtonType.OK) {
                        signature.setName(newValue);
                        signature.setSignature(null);
                        signatureNode.getChildren().clear();
                    } else {
                        // This setText fires the listener again; the guard flag is still true, so
                        // the nested call skips the alert, and the image is still set, so the name
                        // is not written.
                        fldName.setText(oldValue);
                    }
                    signatureAlertIsShown = false;
                }
            } else {
                signature.setName(newValue);
            }

            // Runs for every text change so the list label follows typing.
            signatureList.refresh();
        });

        // The field starts in column 1 and spans three columns, so it runs under both the image
        // area and the button column.
        GridPane.setColumnSpan(fldName, 3);
        grid.addRow(0, lblName, fldName);

        Label lblFunction = ThemisFxFactory.createLabel("Funktion");
        TextField fldFunction = ThemisFxFactory.createTextField(signature.getFunction());
        fldFunction.textProperty().addListener((ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
            // The function text has no tie to the image, so it is stored without any confirmation.
            signature.setFunction(newValue);
            signatureList.refresh();
        });
        GridPane.setColumnSpan(fldFunction, 3);
        grid.addRow(1, lblFunction, fldFunction);

        Label lblSignature = ThemisFxFactory.createLabel("Unterschrift");

        signatureNode.setPrefWidth(600);
        signatureNode.setPrefHeight(200);
        signatureNode.setAlignment(Pos.CENTER);
        signatureNode.setPadding(new Insets(5));

        // Fitting to a height of 200 keeps the aspect ratio, e.g. a 300x150 image is shown at
        // 400x200.
        if (signature.getSignature() != null) {
            Image image = SwingFXUtils.toFXImage(signature.getSignature(), null);
            ImageView imageView = new ImageView(image);
            imageView.setFitHeight(200);
            imageView.setPreserveRatio(true);

            signatureNode.getChildren().add(imageView);
        }

        signatureNode.setStyle("-fx-background-color: white; -fx-border-color: lightgrey;");

        Button btnSignature = ThemisFxFactory.createButton("Unterschreiben", e -> {
            // The dialog needs a non-blank name because it is handed to SignatureFxPanel.
            if (signature.getName() != null && signature.getName().trim().length() >= 1) {
                Dialog<BufferedImage> dialog = new Dialog<>();
                dialog.initModality(Modality.APPLICATION_MODAL);

                dialog.setTitle("Unterschreiben");

                SignatureFxPanel signaturePanel = new SignatureFxPanel(signature.getName());

                dialog.getDialogPane().setContent(signaturePanel);

                ButtonType submitButtonType = new ButtonType("Übernehmen", ButtonBar.ButtonData.OK_DONE);
                ButtonType cancelButtonType = new ButtonType("Abbrechen", ButtonBar.ButtonData.CANCEL_CLOSE);

                dialog.getDialogPane().getButtonTypes().addAll(submitButtonType, cancelButtonType);

                // Only the submit button yields the drawn image. Cancel yields null, which
                // showAndWait turns into an empty Optional, so the ifPresent block below is
                // skipped.
                dialog.setResultConverter(dialogButton -> {
                    if (dialogButton == submitButtonType) {
                        return signaturePanel.save();
                    } else {
                        return null;
                    }
                });

                Optional<BufferedImage> signatureResult = dialog.showAndWait();

                signatureResult.ifPresent(newSignature -> {
                    signature.setSignature(newSignature);

                    // Clears the old image before the new one is added, so the box only ever holds
                    // one picture.
                    signatureNode.getChildren().clear();

                    Image fxImage = SwingFXUtils.toFXImage(signature.getSignature(), null);
                    ImageView signatureView = new ImageView(fxImage);
                    signatureView.setFitHeight(200);
                    signatureView.setPreserveRatio(true);

                    signatureNode.getChildren().add(signatureView);

                    signatureList.refresh();
                });

            } else {
                Alert alert = new Alert(Alert.AlertType.WARNING);

                alert.setTitle("Unterschrift");
                alert.setHeaderText("Bitte definieren Sie zuerst einen Namen für die Unterschrift.");

                alert.showAndWait();
            }
        });

        // Removes only the image; the name and function are kept.
        Button btnDeleteSignature = ThemisFxFactory.createButton("Löschen", e -> {
            signature.setSignature(null);
            signatureNode.getChildren().clear();
            signatureList.refresh();
        });
        btnDeleteSignature.setMaxWidth(Double.MAX_VALUE);

        VBox buttons = new VBox();
        buttons.setSpacing(5);
        buttons.getChildren().addAll(btnSignature, btnDeleteSignature);

        // Row 2 places the image box in the middle column and the button stack in the third.
        grid.addRow(2, lblSignature, signatureNode, buttons);

        result.getChildren().add(grid);
        return result;
    }

    /**
     * Selecting the new blank record fires the selection listener, which opens its form right
     * away.
     */
    private void addSignature() {
        ThemisSignature signature = new ThemisSignature();

        signatureList.getItems().add(signature);
        signatureList.getSelectionModel().select(signature);
    }

    /**
     * Rebuilds the items without the selected record, then selects the first entry so the listener
     * builds its form. If the last record was removed, a new blank one takes its place.
     */
    private void removeSignature() {
        ThemisSignature signature = signatureList.getSelectionModel().getSelectedItem();

        if (signature != null) {
            if (this.getChildren().size() > 1) {
                this.getChildren().remove(1);
            }

            List<ThemisSignature> signatures = new ArrayList<>();
            signatures.addAll(signatureList.getItems());
            // List.remove(Object) drops the first element that equals the selected record.
            signatures.remove(signature);

            if (signatures.isEmpty()) {
                signatures.add(new ThemisSignature());
            }

            signatureList.getItems().clear();
            signatureList.getItems().addAll(signatures);

            signatureList.getSelectionModel().selectFirst();
        }
    }

    /**
     * Returns a new list of the same record objects, leaving out every record whose isEmpty is
     * true, such as an untouched blank placeholder.
     */
    public List<ThemisSignature> getSignatures() {
        ArrayList<ThemisSignature> signatures = new ArrayList<>();

        signatureList.getItems().stream().forEach((sig) -> {
            if (!sig.isEmpty()) {
                signatures.add(sig);
            }
        });

        return signatures;
    }
}
