/*
 * Lets the user pick an example project, a project template or a report template and shows the
 * picked entry's details. The constructor first builds the layout in render() and then fills it in
 * initialize(). The left side is an accordion with three lists filled from DemoPackManager,
 * keeping only entries whose checkLicense() passes. The right side shows title, description and
 * preview image, all read-only, for the single selected entry. Selecting in one list clears the
 * other two, and getCurrentItem() returns whatever showTemplateDetails last displayed.
 */
package at.grid.themis.ontology.javafx.demo;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.javafx.JavaFxFactory;
import at.grid.themis.ontology.javafx.ThemisTaskWithFxDialog;
import at.grid.themis.ontology.template.DemoPackManager;
import at.grid.themis.ontology.template.TemplateDescription;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Auswahl von Beispielprojekten, Projektvorlagen und Berichtsvorlagen.
 */
public class SelectDemoProjectFxPanel extends javafx.scene.layout.VBox {

    /**
     * Pane order matters: initialize() expands the pane at index 0, which render() adds first as
     * the example projects pane.
     */
    private javafx.scene.control.Accordion accordion;
    private javafx.scene.control.ListView<TemplateDescription> lstProject;
    private javafx.scene.control.ListView<TemplateDescription> lstProjecttemplate;
    private javafx.scene.control.ListView<TemplateDescription> lstReporttemplate;

    private javafx.scene.control.TextField fldTitle;
    private javafx.scene.control.TextArea fldDescription;
    private javafx.scene.image.ImageView imgExample;

    ThemisApplication app = ThemisApplication.getInstance();
    DemoPackManager demo = DemoPackManager.getInstance();
    /**
     * Written only by showTemplateDetails; it is null whenever no entry is selected, including
     * right after construction.
     */
    TemplateDescription currentItem = null;

    /**
     * render() must run first, because initialize() fills the lists and calls showTemplateDetails,
     * which use the controls that render() creates; swapping the calls would throw a
     * NullPointerException.
     */
    public SelectDemoProjectFxPanel() {
        render();
        initialize();
    }

    private void render() {
        final javafx.scene.control.SplitPane split = new javafx.scene.control.SplitPane();
        accordion = new javafx.scene.control.Accordion();
        accordion.setMinWidth(200);
        accordion.setPrefWidth(200);

        final javafx.scene.control.TitledPane exampleProjects = new javafx.scene.control.TitledPane();
        exampleProjects.setText("Beispielprojekte");
        lstProject = new javafx.scene.control.ListView<TemplateDescription>();
        exampleProjects.setContent(lstProject);
        accordion.getPanes().add(exampleProjects);

        final javafx.scene.control.TitledPane projectTemplates = new javafx.scene.control.TitledPane();
        projectTemplates.setText("Projektvorlagen");
        lstProjecttemplate = new javafx.scene.control.ListView<TemplateDescription>();
        projectTemplates.setContent(lstProjecttemplate);
        accordion.getPanes().add(projectTemplates);

        final javafx.scene.control.TitledPane reportTemplates = new javafx.scene.control.TitledPane();
        reportTemplates.setText("Berichtsvorlagen");
        lstReporttemplate = new javafx.scene.control.ListView<TemplateDescription>();
        reportTemplates.setContent(lstReporttemplate);
        accordion.getPanes().add(reportTemplates);
        split.getItems().add(accordion);

        VBox root = new VBox();
        root.setSpacing(10);
        root.setPadding(new Insets(10));
        root.setMinWidth(200);
        root.setPrefWidth(600);

        root.getChildren().add(JavaFxFactory.createLabelHeading("Titel"));
        fldTitle = JavaFxFactory.createTextField("");
        fldTitle.setEditable(false);
        root.getChildren().add(fldTitle);

        root.getChildren().add(JavaFxFactory.createLabelHeading("Beschreibung"));
        fldDescription = JavaFxFactory.createTextArea("");
        fldDescription.setEditable(false);
        fldDescription.setWrapText(true);
        root.getChildren().add(fldDescription);

        root.getChildren().add(JavaFxFactory.createLabelHeading("Beispiel"));
        imgExample = new ImageView();
        HBox box = new HBox();
        box.setAlignment(Pos.CENTER);
        // Lets the image box take the vertical space left below the text fields.
        javafx.scene.layout.VBox.setVgrow(box, Priority.ALWAYS);
        box.getChildren().add(imgExample);
        root.getChildren().add(box);
        split.getItems().add(root);

        this.getChildren().add(split);
    }

    private void initialize() {
        // The download question comes before the lists are filled. Declining calls
        // setIgnoreNewVersion(), and accepting hands downloadTemplates to a task with a progress
        // dialog.
        if (demo.isNewVersionAvailable()) {
            if (app.getDialog()
                    .showConfirmDialog("Es stehen neue Vorlagen zum Download zur Verfügung. Sollen diese heruntergeladen werden?")) {
                ThemisTaskWithFxDialog.createTask("Vorlagen werden heruntergeladen", true, true, (ph) -> {
                    demo.downloadTemplates(ph);
                });
            } else {
                demo.setIgnoreNewVersion();
            }
        }

        // Entries whose license check fails are left out of the list entirely, so they can never
        // be selected.
        for (TemplateDescription td : demo.getProjects()) {
            if (td.checkLicense()) {
                lstProject.getItems().add(td);
            }
        }
        for (TemplateDescription td : demo.getProjectTemplates()) {
            if (td.checkLicense()) {
                lstProjecttemplate.getItems().add(td);
            }
        }
        for (TemplateDescription td : demo.getProtokollTemplates()) {
            if (td.checkLicense()) {
                lstReporttemplate.getItems().add(td);
            }
        }

        // Always valid, because render() adds exactly three panes.
        accordion.setExpandedPane(accordion.getPanes().get(0));
        // One listener instance serves all three lists. It finds the list that fired by comparing
        // ov with each list's selectedItemProperty by identity.
        javafx.beans.value.ChangeListener<TemplateDescription> changeListener = new javafx.beans.value.ChangeListener<TemplateDescription>() {

            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends TemplateDescription> ov, TemplateDescription prevSelect,
                    TemplateDescription curSelect) {
                // Clearing another list fires this listener again with curSelect null, which skips
                // the loop. Trace: entry X is selected in the project templates list while list A
                // still holds a selection. Clearing A calls showTemplateDetails(null) first, and
                // then the outer call shows X, so X is what ends up displayed.
                if (curSelect != null) {
                    for (javafx.scene.control.ListView<TemplateDescription> lst : java.util.Arrays.asList(lstProject, lstProjecttemplate,
                            lstReporttemplate)) {
                        if (lst.getSelectionModel().selectedItemProperty() != ov) {
                            lst.getSelectionModel().clearSelection();
                        }
                    }
                }
                // Also called with null when a selection is cleared, which empties the detail
                // fields.
                showTemplateDetails(curSelect);
            }
        };
        lstProject.getSelectionModel().selectedItemProperty().addListener(changeListener);
        lstProjecttemplate.getSelectionModel().selectedItemProperty().addListener(changeListener);
        lstReporttemplate.getSelectionModel().selectedItemProperty().addListener(changeListener);

        // start with empty details
        showTemplateDetails(null);
    }

    private void showTemplateDetails(TemplateDescription item) {
        // Set first, so getCurrentItem() always matches what is shown.
        currentItem = item;
        if (item == null) {
            fldTitle.setText("");
            fldDescription.setText("");
            imgExample.setImage(null);
        } else {
            fldTitle.setText(item.title);
            fldDescription.setText(item.description);
            try {
                // Cleared before loading, so a missing URL or a failed read never leaves the
                // previous entry's picture visible.
                imgExample.setImage(null);
                URL imageUrl = item.getImageURL();
                if (imageUrl != null) {
                    InputStream is = imageUrl.openStream();
                    // An Image built from an InputStream loads synchronously, so its width and
                    // height are known on the next lines.
                    Image img = new Image(is);
                    imgExample.setImage(img);
                    imgExample.setFitHeight(200);
                    // Scales to a height of 200 and keeps the aspect ratio. For example, a 400×300
                    // image gets a fit width of 400·200/300 ≈ 266.7.
                    imgExample.setFitWidth(img.getWidth() * 200 / img.getHeight());

                    is.close();
                }
            } catch (IOException ex) {
                // On a read error only the stack trace is printed; the title and description stay
                // filled but no image is shown.
                ex.printStackTrace();
            }
        }
    }

    public TemplateDescription getCurrentItem() {
        return currentItem;
    }
}
