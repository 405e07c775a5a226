/*
 * Holds one table row as six JavaFX properties, so table columns can bind to them and repaint when
 * a value is set. Each value has a plain getter and setter plus an accessor that returns the
 * property itself, which the defect table's cell value factories use. The full constructor routes
 * every argument through its setter.
 */
package at.grid.themis.fx.util;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * This class represents a row entry inside the observations / defects table view.
 */
@SuppressWarnings("UnusedDeclaration")
public class DefectTableItem {
    /**
     * Each property names this object as its bean and carries the field name. Text fields start as
     * empty strings, while duedate and contact start as null.
     */
    private final StringProperty project = new SimpleStringProperty(this, "project", "");
    private final StringProperty number = new SimpleStringProperty(this, "number", "");
    private final StringProperty title = new SimpleStringProperty(this, "title", "");
    private final StringProperty description = new SimpleStringProperty(this, "description", "");
    private final ObjectProperty<Date> duedate = new SimpleObjectProperty<>(this, "duedate", null);
    private final StringProperty contact = new SimpleStringProperty(this, "contact", null);

    /**
     * Leaves all defaults in place, so a row made this way shows empty text and no date.
     */
    public DefectTableItem() {}

    public DefectTableItem(final String project, final String number, final String title, final String description, final Date duedate, final String contact) {
        setProject(project);
        setNumber(number);
        setTitle(title);
        setDescription(description);
        setDuedate(duedate);
        setContact(contact);
    }

    public String getProject() { return project.get(); }

    public void setProject(final String v) { project.set(v); }

    public StringProperty projectProperty() { return project; }

    public String getNumber() { return number.get(); }

    public void setNumber(final String v) { number.set(v); }

    public StringProperty numberProperty() { return number; }

    public String getTitle() { return title.get(); }

    public void setTitle(final String v) { title.set(v); }

    public StringProperty titleProperty() { return title; }

    public String getDescription() { return description.get(); }

    public void setDescription(final String v) { description.set(v); }

    public StringProperty descriptionProperty() { return description; }

    public Date getDuedate() { return duedate.get(); }

    public void setDuedate(final Date v) { duedate.set(v); }

    /**
     * Returns the live property rather than its value, so a column bound to it follows later
     * setDuedate calls.
     */
    public ObjectProperty<Date> duedateProperty() { return duedate; }

    public String getContact() { return contact.get(); }

    public void setContact(final String v) { contact.set(v); }

    public StringProperty contactProperty() { return contact; }
}
