/*
 * Shows the libraries listed in a bundled XML resource as a self-contained JavaFX pane. On the
 * left is a fixed-width list of library names; to its right is a detail box that is rebuilt from
 * scratch whenever the selection changes. The constructor does all the work: it reads the resource
 * once and selects the first entry. The HBox children keep a fixed layout, with the list at index
 * 0 and at most one detail box at index 1, and the selection listener relies on this when it swaps
 * the detail box.
 */
package at.grid.themis.fx.libraries;

import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.ontology.ThemisApplication;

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

public class LibrariesFxPane extends HBox {

  public LibrariesFxPane() {
    populate();
  }

  private void populate() {
    // Spacing / padding
    setPadding(new Insets(16));
    setSpacing(16);

    VBox librariesList = createLibrariesList();
    librariesList.setMinWidth(200);
    HBox.setHgrow(librariesList, Priority.NEVER);
    // The first library is already selected inside createLibrariesList, while this pane still has
    // no children, so the listener adds the detail box at index 0. Inserting the list at index 0
    // afterwards pushes the detail box to index 1, which is where later selections expect to find
    // it.
    getChildren().add(0, librariesList);
  }

  private VBox createLibrariesList() {
    VBox result = new VBox();
    result.setSpacing(16);

    // Heading
    Label headingLabel = ThemisFxFactory.createLabelHeading("Bibliotheken");
    result.getChildren().add(headingLabel);

    // Libraries
    ListView<LibraryInfo> librariesList = new ListView<>();
    librariesList.setPrefWidth(200);
    VBox.setVgrow(librariesList, Priority.ALWAYS);
    // Cells are reused while scrolling, so an empty cell must clear its text; for an empty cell
    // the item is null and must not be dereferenced.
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
    // Replaces the detail box at index 1 on every selection change; a null selection only removes
    // it and leaves the list alone.
    librariesList.getSelectionModel().selectedItemProperty().addListener((ov, oldValue, newValue) -> {

      // Remove old detail box
      if (getChildren().size() > 1) {
        getChildren().remove(1);
      }

      // Add new detail pane
      if (newValue != null) {
        getChildren().add(createDetailBox(newValue));
      }
    });

    result.getChildren().add(librariesList);

    // Populate list
    librariesList.getItems().addAll(readFromFile());
    // The listener is registered before the items are loaded, so this first selection already
    // builds a detail box; an empty list, as after a failed read, shows no detail box.
    if (!librariesList.getItems().isEmpty()) {
      librariesList.getSelectionModel().selectFirst();
    }

    return result;
  }

  /**
   * Parses media/libraries.xml, which is resolved relative to this class's package. It expects a
   * root whose children are library elements with name, website, note, jars and licenses children.
   * getChildText yields null for a missing child, but the results of getChild for jars and
   * licenses are used directly, so every library needs both.
   */
  private List<LibraryInfo> readFromFile() {
    ArrayList<LibraryInfo> result = new ArrayList<>();
    try {
      SAXBuilder builder = new SAXBuilder();

      Document doc = builder.build(LibrariesFxPane.class.getResourceAsStream("media/libraries.xml"));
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
        // Natural String order is case-sensitive, so uppercase sorts before lowercase: "Zlib"
        // comes before "asm". License names and library names below are ordered the same way.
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
      // the loop, so a failure logs the stack trace and returns an empty list.
      ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
    }
    return result;
  }

  /**
   * Builds the detail box for one library: a read-only grid with name and website, then a license
   * list beside a URL field and a wrapping text area that follow the license selection. A fresh
   * box is made for every library selection.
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
    // A negative percent width turns off percentage sizing, so the column is sized by its min,
    // pref and max widths alone.
    cc1.setPercentWidth(-1);
    infoGrid.getColumnConstraints().add(cc1);
    ColumnConstraints cc2 = new ColumnConstraints();
    cc2.setFillWidth(true);
    cc2.setHgrow(Priority.ALWAYS);
    cc2.setMinWidth(Region.USE_COMPUTED_SIZE);
    cc2.setPrefWidth(Region.USE_COMPUTED_SIZE);
    // An unbounded maximum plus ALWAYS grow lets the value column take all width left over after
    // the label column, so the text fields stretch with the window.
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
    // The license list keeps its preferred width while the URL and text column to its right takes
    // the spare space.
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
        // Both fields were cleared just above, so a null selection leaves them empty instead of
        // showing the previous license.
        licenseUrl.setText(newValue.getUrl());
        licenseArea.setText(newValue.getText());
      }
    });

    // Select first item
    if (!licensesList.getItems().isEmpty()) {
      // The listener is already attached, so this fills the URL field and text area at once; a
      // library without licenses leaves both empty.
      licensesList.getSelectionModel().selectFirst();
    }

    return result;
  }

}
