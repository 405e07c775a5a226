/*
 * Shows a read-only dialog listing bundled third-party libraries, parsed from the libraries.xml
 * resource, with each library's name, website and licenses. getMainPanel puts a name list on the
 * left. Selecting a library swaps in a detail pane on the right, built by createDetailBox. That
 * pane holds its own license list, and selecting a license fills a URL field and a license text
 * area. readFromFile parses the resource once, when the list is built, and sorts the libraries,
 * their jar names and their licenses.
 */
package at.grid.themis.ontology.javafx.libraries;

import at.grid.themis.ontology.javafx.JavaFxDialog;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.fx.libraries.LibraryInfo;
import at.grid.themis.fx.libraries.LibraryLicenseInfo;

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
import javafx.scene.layout.VBox;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.openide.util.Exceptions;

public class LibrariesFxPanel extends JavaFxDialog {

    public LibrariesFxPanel() {
        addCancelButton("dialog.close");
    }

    @Override
    protected HBox getMainPanel() {
        final HBox main = new HBox();
        main.setPadding(new Insets(16));
        main.setSpacing(16);

        final VBox librariesList = createLibrariesList(main);
        librariesList.setMinWidth(200);
        HBox.setHgrow(librariesList, Priority.NEVER);
        // Inserted at index 0 because selectFirst inside createLibrariesList already fired the
        // selection listener, which added the first detail box to the still-empty main; inserting
        // ahead of it moves that box to index 1, where the listener expects to replace it.
        main.getChildren().add(0, librariesList);
        return main;
    }


    private VBox createLibrariesList(HBox main) {
        final VBox result = new VBox();
        result.setSpacing(16);

        final Label headingLabel = JavaFxFactory.createLabelHeading("Bibliotheken");
        result.getChildren().add(headingLabel);

        final ListView<LibraryInfo> librariesList = new ListView<>();
        librariesList.setPrefWidth(200);
        VBox.setVgrow(librariesList, Priority.ALWAYS);
        // Shows only the library name; empty cells clear their text so a reused cell does not keep
        // a stale name.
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
        // main holds the list plus at most one detail pane, so any pane at index 1 is removed
        // before the new one is added; a null selection just leaves the right side empty.
        librariesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (main.getChildren().size() > 1) {
                main.getChildren().remove(1);
            }
            if (newValue != null) {
                final VBox detailBox = createDetailBox(newValue);
                main.getChildren().add(detailBox);
            }
        });

        result.getChildren().add(librariesList);


        // After a parse or read failure this is an empty or partly filled list, and the dialog
        // still opens.
        final List<LibraryInfo> infos = readFromFile();

        librariesList.getItems().addAll(infos);

        // Selecting the first entry fires the listener above, so a detail pane appears without any
        // user action.
        if (!librariesList.getItems().isEmpty()) {
            librariesList.getSelectionModel().selectFirst();
        }

        return result;
    }


    private List<LibraryInfo> readFromFile() {
        final ArrayList<LibraryInfo> result = new ArrayList<>();

        try {
            final SAXBuilder builder = new SAXBuilder();
            // Resolved relative to this class's package, as Class.getResourceAsStream does for
            // paths without a leading slash.
            final Document doc = builder.build(LibrariesFxPanel.class.getResourceAsStream("media/libraries.xml"));
            final Element root = doc.getRootElement();
            // Each child of the root is one library and must contain jars and licenses children,
            // because the getChild results below are used without null checks.
            final List<Element> libraryElements = root.getChildren();
            for (Element libraryElement : libraryElements) {
                final String name = libraryElement.getChildText("name");
                final String website = libraryElement.getChildText("website");
                final String note = libraryElement.getChildText("note");

                final List<String> jars = new ArrayList<>();
                final List<Element> jarsElements = libraryElement.getChild("jars").getChildren();
                for (Element jar : jarsElements) {
                    // getValue returns the element's text content, which is taken as the jar file
                    // name.
                    final String jarName = jar.getValue();
                    jars.add(jarName);
                }
                jars.sort((a, b) -> a.compareTo(b));

                final List<LibraryLicenseInfo> licenses = new ArrayList<>();
                final List<Element> licensesElements = libraryElement.getChild("licenses").getChildren();
                for (Element licenseElement : licensesElements) {
                    final String licenseName = licenseElement.getChildText("name");
                    final String licenseUrl = licenseElement.getChildText("url");
                    final String licenseText = licenseElement.getChildText("text");
                    licenses.add(new LibraryLicenseInfo(licenseName, licenseUrl, licenseText));
                }
                licenses.sort((a, b) -> a.getName().compareTo(b.getName()));

                result.add(new LibraryInfo(name, website, note, jars, licenses));
            }

            // Sorting happens only after every entry has parsed, and names must be non-null for
            // compareTo; if an exception ends the loop early, the entries read so far are returned
            // in file order.
            result.sort((a, b) -> a.getName().compareTo(b.getName()));

        } catch (JDOMException | IOException ex) {
            Exceptions.printStackTrace(ex);
        }

        return result;
    }


    private VBox createDetailBox(LibraryInfo info) {
        final VBox result = new VBox();
        result.setSpacing(16);

        final Label headingLabel = JavaFxFactory.createLabelHeading("Bibliothek - Übersicht");
        result.getChildren().add(headingLabel);


        final GridPane infoGrid = new GridPane();
        infoGrid.setHgap(10);
        ColumnConstraints cc1 = new ColumnConstraints();
        // The first column sizes to its label and never grows; the -1 values leave min, pref and
        // max width computed from content and leave percent width unset.
        cc1.setFillWidth(false);
        cc1.setHgrow(Priority.NEVER);
        cc1.setMinWidth(-1);
        cc1.setPrefWidth(-1);
        cc1.setMaxWidth(-1);
        cc1.setPercentWidth(-1);
        infoGrid.getColumnConstraints().add(cc1);
        ColumnConstraints cc2 = new ColumnConstraints();
        // The second column takes all extra width, so the read-only fields stretch with the
        // dialog.
        cc2.setFillWidth(true);
        cc2.setHgrow(Priority.ALWAYS);
        cc2.setMinWidth(-1);
        cc2.setPrefWidth(-1);
        cc2.setMaxWidth(Double.MAX_VALUE);
        cc2.setPercentWidth(-1);
        infoGrid.getColumnConstraints().add(cc2);
        Label nameLabel = JavaFxFactory.createLabel("Name");
        final TextField nameField = JavaFxFactory.createTextField(info.getName());
        nameField.setEditable(false);
        infoGrid.addRow(0, nameLabel, nameField);
        Label websiteLabel = JavaFxFactory.createLabel("Website");
        final TextField websiteField = JavaFxFactory.createTextField(info.getWebsite());
        websiteField.setEditable(false);
        infoGrid.addRow(1, websiteLabel, websiteField);
        result.getChildren().add(infoGrid);

        final Label licensesLabel = JavaFxFactory.createLabel("Lizenzen");
        result.getChildren().add(licensesLabel);

        final HBox licensesBox = new HBox();
        licensesBox.setSpacing(16);
        VBox.setVgrow(licensesBox, Priority.ALWAYS);

        final ListView<LibraryLicenseInfo> licensesList = new ListView<>();
        licensesList.getItems().addAll(info.getLicenses());
        licensesList.setPrefHeight(200);
        licensesList.setMaxHeight(Double.MAX_VALUE);
        licensesList.setFocusTraversable(false);
        // The license name list keeps its preferred width, while the info box beside it takes the
        // remaining horizontal space.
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

        final VBox licenseInfoBox = new VBox();
        licenseInfoBox.setSpacing(16);
        HBox.setHgrow(licenseInfoBox, Priority.ALWAYS);
        
        final TextField licenseUrl = JavaFxFactory.createTextField("");
        licenseUrl.setEditable(false);
        VBox.setVgrow(licenseUrl, Priority.NEVER);
        licenseInfoBox.getChildren().add(licenseUrl);
        
        final TextArea licenseArea = JavaFxFactory.createTextArea("");
        licenseArea.setWrapText(true);
        licenseArea.setEditable(false);
        licenseArea.setPrefHeight(200);
        licensesList.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(licenseArea, Priority.ALWAYS);
        licenseInfoBox.getChildren().add(licenseArea);
        licensesBox.getChildren().add(licenseInfoBox);

        result.getChildren().add(licensesBox);
        // Both fields are cleared first, so a null selection leaves them empty instead of showing
        // the previous license.
        licensesList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            licenseUrl.setText("");
            licenseArea.setText("");
            if (newValue != null) {
                licenseUrl.setText(newValue.getUrl());
                licenseArea.setText(newValue.getText());
            }
        });

        // Selecting the first license fires the listener above, so its URL and text show as soon
        // as the pane opens.
        if (!licensesList.getItems().isEmpty()) {
            licensesList.getSelectionModel().selectFirst();
        }

        return result;
    }



}
