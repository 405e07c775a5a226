/*
 * A wizard page with a title field and a date picker, plus three preset buttons: two fill in a
 * fixed title and today's date, and one clears both fields. apply creates an event element only
 * when a date is set, makes it the current event and triggers the "set as current" action. The
 * getters let the wizard copy the entries to its summary page.
 */
package at.grid.themis.fx.createproject;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.awt.Dimension;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class ProjectEventFxPanel extends ThemisFxPanel {

    /**
     * The field and picker are created with the panel, not in initialise, so the getters work and
     * keep their values even if the layout is rebuilt.
     */
    private final TextField fldEventTitle = ThemisFxFactory.createTextField();
    private final DatePicker pickerEventDate = ThemisFxFactory.createDatePicker(null);

    @Override
    public ThemisFxPanel initialise() {
        final VBox root = ThemisFxFactory.createVBox();
        root.setPadding(new Insets(10));
        Label lblHeading = ThemisFxFactory.createLabelHeading("Ereignis");
        lblHeading.setTextOverrun(OverrunStyle.ELLIPSIS);
        lblHeading.setWrapText(true);
        root.getChildren().add(lblHeading);

        final Label lblEventInfo = ThemisFxFactory.createLabelHint(
                "Bevor Sie mit der Arbeit beginnen, m\u00fcssen Sie ein Ereignis anlegen. Sie k\u00f6nnen Datum und Titel frei w\u00e4hlen.");
        lblEventInfo.setWrapText(true);
        root.getChildren().add(lblEventInfo);

        final GridPane grid = ThemisFxFactory.createGridPane();
        ThemisFxFactory.setTwoColumnConstraints(grid);

        int row = 0;

        // row with title predefines
        final Label lblTemplate = ThemisFxFactory.createLabelBold("Vorlage:");
        final HBox buttonBox = new HBox();
        buttonBox.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(buttonBox, Priority.ALWAYS);
        // The presets convert the current time to a LocalDate in the system default zone. For
        // example, "Begehung" sets that title together with today's date.
        final Button prepare = ThemisFxFactory.createButton("Vorbereitung", e -> {
            fldEventTitle.setText("Vorbereitung");
            pickerEventDate.setValue(new java.util.Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        });
        prepare.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(prepare, Priority.ALWAYS);
        final Button event = ThemisFxFactory.createButton("Begehung", e -> {
            fldEventTitle.setText("Begehung");
            pickerEventDate.setValue(new java.util.Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        });
        event.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(event, Priority.ALWAYS);
        // Clearing the date is what makes apply skip creating an event; the empty title on its own
        // would not.
        final Button clear = ThemisFxFactory.createButton("Kein Ereignis", e -> {
            fldEventTitle.setText("");
            pickerEventDate.setValue(null);
        });
        clear.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(clear, Priority.ALWAYS);
        buttonBox.getChildren().add(prepare);
        buttonBox.getChildren().add(event);
        buttonBox.getChildren().add(clear);
        // Post-increment puts the preset, title and date rows at rows 0, 1 and 2.
        grid.addRow(row++, lblTemplate, buttonBox);

        // row title field
        final Label lblTitle = ThemisFxFactory.createLabelBold("Titel:");
        grid.addRow(row++, lblTitle, fldEventTitle);

        // row date field
        final Label lblDate = ThemisFxFactory.createLabelBold("Datum:");
        grid.addRow(row++, lblDate, pickerEventDate);

        // add spacer
        root.getChildren().add(ThemisFxFactory.createSpacer(10));
        
        root.getChildren().add(grid);
        
        setContent(root);
        
        return this;
    }

    @Override
    public ThemisFxPanel populate(final ProgressHandler ph) {
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        // Callers may pass null; a default handler then takes its place, so the progress call
        // below is always made on a real handler.
        if (ph == null) {
            ph = new DefaultProgressHandler();
        }

        final LocalDate eventDate = getEventDate();
        // Without a date no element is created and apply still returns true, so a title entered
        // without a date is ignored.
        if (eventDate != null) {
            ph.progress(project.getResourceText("task.create-project.create-event"));

            final CmsEvent ev = (CmsEvent) project.createElement("event");
            // The LocalDate becomes midnight local time of that day as a java.util.Date, e.g.
            // 2020-05-04 becomes that day at 00:00 in the default zone.
            final Date dt = java.sql.Date.valueOf(eventDate);
            ev.getDateAttribute("date").setDate(dt);
            String eventtitle = getEventTitle();
            // An empty title is replaced with "Ereignis", so the saved event always has a visible
            // title.
            if ("".equals(eventtitle)) {
                eventtitle = "Ereignis";
            }
            ev.setAttributeValue("title", eventtitle);
            ev.save();

            // The new event is made current first, so the action invoked next works on it.
            project.getSelectionManager().setCurrentEvent(ev, true, this);

            app.getActionProvider().invokeAction(ThemisAction.EVENT_SET_AS_CURRENT, true);
        }

        // Always returns true, whether or not an event was created, so the wizard never stops at
        // this step.
        return true;
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return new Dimension(400, 400);
    }

    @Override
    public void addDialogButtons(final ThemisFxDialog dlg) {
    }

    /**
     * Read by the wizard when this page is left, to fill in the summary page.
     */
    public String getEventTitle() {
        return fldEventTitle.getText();
    }

    public LocalDate getEventDate() {
        return pickerEventDate.getValue();
    }
}
