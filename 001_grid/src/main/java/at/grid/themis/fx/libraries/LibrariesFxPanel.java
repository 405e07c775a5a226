/*
 * Presents the bundled library list as a ThemisFxPanel for a dialog, with a name list on the left
 * and a per-selection detail box with website and licenses on the right. Building and loading are
 * split: the constructor calls initialise, which lays out the HBox and keeps the list in a field.
 * populate later fills that list from the XML resource and selects the first entry. Nothing can be
 * edited, so apply always succeeds and the dialog gets only a close button.
 */
package at.grid.themis.fx.libraries;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class LibrariesFxPanel extends ThemisFxPanel {

  /**
   * Set by createLibrariesList during initialise and filled by populate, so populate needs
   * initialise to have run first; the constructor ensures this.
   */
  private ListView<LibraryInfo> librariesList;

  public LibrariesFxPanel() {
    // Initialise layout
    initialise();
  }

  /**
   * Builds the left column and wires its selection listener to the given main box, which holds
   * this column at index 0 and at most one detail box at index 1. Loading is left to populate, so
   * the list is still empty when the column is inserted.
   */
  private VBox createLibrariesList(HBox main) {
    VBox result = new VBox();
    result.setSpacing(16);

    // Heading
    Label headingLabel = ThemisFxFactory.createLabelHeading("Bibliotheken");
    result.getChildren().add(headingLabel);

    // Libraries list
    librariesList = new ListView<>();
    librariesList.setPrefWidth(200);
    VBox.setVgrow(librariesList, Priority.ALWAYS);
    // Empty cells clear their text because cells are reused; their item is null.
    librariesList.setCellFactory(list -> new ListCell<LibraryInfo>() {
      @Override
      protected void updateItem(LibraryInfo info, boolean empty) {
        super.updateItem(info, empty);
        if (empty) {
          setText("");
        } else {
          setText(info.getName());
        }
      }
    });
    // On each selection change the detail box at index 1 of main is dropped; for a non-null
    // selection a new one is appended, so it lands at index 1 again.
    librariesList.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {

      // Remove old detail box
      if (main.getChildren().size() > 1) {
        main.getChildren().remove(1);
      }

      // Add new detail pane
      if (newValue != null) {
        main.getChildren().add(createDetailBox(newValue));
      }
    });

    result.getChildren().add(librariesList);

    return result;
  }

  /**
   * Reads media/libraries.xml, relative to this class's package, into LibraryInfo objects. Jar
   * names, licenses and libraries are each sorted in case-sensitive natural String order, for
   * example "Zlib" before "asm". Every library element must have jars and licenses children,
   * because the result of getChild is used directly.
   */
  private List<LibraryInfo> readFromFile() {
    ArrayList<LibraryInfo> result = new ArrayList<>();
    try {
      SAXBuilder builder = new SAXBuilder();

      Document doc = builder.build(LibrariesFxPanel.class.getResourceAsStream("media/libraries.xml"));
      Element root = doc.getRootElement();
      List<Element> libraryElements = root.getChildren();

      for (Element library : libraryElements) {

        // Main Data
        String name = library.getChildText("name");
        String website = library.getChildText("website");
        String note = library.getChildText("note");

        // Jars
        List<String> jars = new ArrayList<>();
        List<Element> jarsElements = library.getChild("jars").getChildren();
        for (Element jar : jarsElements) {
          jars.add(jar.getValue());
        }
        jars.sort((a, b) -> a.compareTo(b));

        // Licenses
        List<LibraryLicenseInfo> licenses = new ArrayList<>();
        List<Element> licensesElements = library.getChild("licenses").getChildren();
        for (Element licenseElement : licensesElements) {
          String licenseName = licenseElement.getChildText("name");
          String licenseUrl = licenseElement.getChildText("url");
          String licenseText = licenseElement.getChildText("text");

          licenses.add(new LibraryLicenseInfo(licenseName, licenseUrl, licenseText));
        }
        licenses.sort((a, b) -> a.getName().compareTo(b.getName()));

        result.add(new LibraryInfo(name, website, note, jars, licenses));
      }

      result.sort((a, b) -> a.getName().compareTo(b.getName()));
    } catch (JDOMException | IOException ex) {
      // build is the only call here that throws JDOMException or IOException, and it runs before
      // the loop, so on failure the stack trace is logged and the returned list is empty.
      ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
    }
    return result;
  }

  /**
   * Creates a fresh detail box for one library each time it is selected: a read-only name and
   * website grid, then a license list next to a URL field and wrapping text area that follow the
   * license selection.
   */
  private VBox createDetailBox(LibraryInfo info) {
    VBox result = new VBox();
    result.setSpacing(16);

    // Heading
    Label headingLabel = ThemisFxFactory.createLabelHeading("Bibliothek - Übersicht");
    result.getChildren().add(headingLabel);

    // Info grid
    GridPane infoGrid = new GridPane();
    infoGrid.setHgap(10);
    ColumnConstraints cc1 = new ColumnConstraints();
    cc1.setFillWidth(false);
    cc1.setHgrow(Priority.NEVER);
    // The label column stays exactly as wide as its labels and never grows.
    cc1.setMinWidth(Region.USE_COMPUTED_SIZE);
    cc1.setPrefWidth(Region.USE_COMPUTED_SIZE);
    cc1.setMaxWidth(Region.USE_COMPUTED_SIZE);
    // A negative percent width turns off percentage sizing, so the label column uses its computed
    // widths.
    cc1.setPercentWidth(-1);
    infoGrid.getColumnConstraints().add(cc1);
    ColumnConstraints cc2 = new ColumnConstraints();
    cc2.setFillWidth(true);
    cc2.setHgrow(Priority.ALWAYS);
    cc2.setMinWidth(Region.USE_COMPUTED_SIZE);
    cc2.setPrefWidth(Region.USE_COMPUTED_SIZE);
    // With no maximum and ALWAYS grow, the value column absorbs all spare width, so the read-only
    // fields stretch.
    cc2.setMaxWidth(Double.MAX_VALUE);
    cc2.setPercentWidth(-1);
    infoGrid.getColumnConstraints().add(cc2);

    Label nameLabel = ThemisFxFactory.createLabel("Name");
    TextField nameField = ThemisFxFactory.createTextField(info.getName());
    nameField.setEditable(false);
    infoGrid.addRow(0, nameLabel, nameField);

    Label websiteLabel = ThemisFxFactory.createLabel("Website");
    TextField websiteField = ThemisFxFactory.createTextField(info.getWebsite());
    websiteField.setEditable(false);
    infoGrid.addRow(1, websiteLabel, websiteField);

    result.getChildren().add(infoGrid);

    // Licenses
    Label licensesLabel = ThemisFxFactory.createLabel("Lizenzen");
    result.getChildren().add(licensesLabel);

    HBox licensesBox = new HBox();
    licensesBox.setSpacing(16);
    VBox.setVgrow(licensesBox, Priority.ALWAYS);

    ListView<LibraryLicenseInfo> licensesList = new ListView<>();
    licensesList.getItems().addAll(info.getLicenses());
    licensesList.setPrefHeight(200);
    licensesList.setMaxHeight(Double.MAX_VALUE);
    licensesList.setFocusTraversable(false);
    HBox.setHgrow(licensesList, Priority.NEVER);
    licensesList.setCellFactory(list -> new ListCell<LibraryLicenseInfo>() {
      @Override
      protected void updateItem(LibraryLicenseInfo info, boolean empty) {
        super.updateItem(info, empty);
        if (empty) {
          setText("");
        } else {
          setText(info.getName());
        }
      }
    });
    licensesBox.getChildren().add(licensesList);

    VBox licenseInfoBox = new VBox();
    licenseInfoBox.setSpacing(16);
    HBox.setHgrow(licenseInfoBox, Priority.ALWAYS);

    TextField licenseUrl = ThemisFxFactory.createTextField("");
    licenseUrl.setEditable(false);
    VBox.setVgrow(licenseUrl, Priority.NEVER);
    licenseInfoBox.getChildren().add(licenseUrl);

    TextArea licenseArea = ThemisFxFactory.createTextArea("");
    licenseArea.setWrapText(true);
    licenseArea.setEditable(false);
    licenseArea.setPrefHeight(200);
    licensesList.setMaxHeight(Double.MAX_VALUE);
    VBox.setVgrow(licenseArea, Priority.ALWAYS);
    licenseInfoBox.getChildren().add(licenseArea);

    licensesBox.getChildren().add(licenseInfoBox);

    result.getChildren().add(licensesBox);

    // Add selection listener
    licensesList.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {

      // Remove old values
      licenseUrl.setText("");
      licenseArea.setText("");

      // Add new values
      if (newValue != null) {
        // The fields were cleared just above, so a null selection leaves them empty rather than
        // showing the previous license.
        licenseUrl.setText(newValue.getUrl());
        licenseArea.setText(newValue.getText());
      }
    });

    // Select first item
    if (!licensesList.getItems().isEmpty()) {
      // The listener is already attached, so this fills the URL and text at once; a library with
      // no licenses shows both empty.
      licensesList.getSelectionModel().selectFirst();
    }

    return result;
  }

  /**
   * Called by the constructor; it builds the main HBox, inserts the list column at index 0 and
   * makes the HBox the panel content. Items are loaded only by populate.
   */
  @Override
  public ThemisFxPanel initialise() {
    // Main panel
    HBox main = new HBox();
    main.setPadding(new Insets(16));
    main.setSpacing(16);

    // Libraries box
    VBox libBox = createLibrariesList(main);
    libBox.setMinWidth(200);
    HBox.setHgrow(libBox, Priority.NEVER);
    main.getChildren().add(0, libBox);

    // Set content
    setContent(main);

    return this;
  }

  @Override
  public Dimension getPanelMinimumSize() {
    // Returned as an AWT Dimension, 800 wide and 500 high.
    return new Dimension(800, 500);
  }

  /**
   * Clearing the items drops the current selection, so the listener removes the old detail box
   * before the new list is loaded; calling populate again therefore reloads the resource without
   * stacking detail boxes.
   */
  @Override
  public ThemisFxPanel populate(ProgressHandler ph) {
    // Clear old list
    librariesList.getItems().clear();

    // Populate list
    librariesList.getItems().addAll(readFromFile());
    // With at least one library, selecting the first builds its detail box at index 1; an empty
    // result, as after a failed read, leaves only the list.
    if (!librariesList.getItems().isEmpty()) {
      librariesList.getSelectionModel().selectFirst();
    }

    return this;
  }

  @Override
  public boolean apply(ProgressHandler ph) {
    return true;
  }

  @Override
  public void addDialogButtons(ThemisFxDialog dlg) {
    // Only a cancel button, given "dialog.close", is added, so the dialog offers no apply action.
    dlg.addCancelButton("dialog.close");
  }

}
