/*
 * Holds one event row as JavaFX properties, so a table column can bind to each field through its
 * property accessor and show later changes without reloading. Each property is registered with
 * this bean and its field name; the get and set methods only read and write the property value.
 */
package at.grid.themis.fx.util;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class EventTableItem {
	  private final StringProperty project = new SimpleStringProperty(this, "project", "");
	  private final StringProperty title = new SimpleStringProperty(this, "title", "");
	  /**
	   * Date and time start as null, unlike the text fields, which start empty.
	   */
	  private final ObjectProperty<Date> date = new SimpleObjectProperty<>(this, "date", null);
	  private final StringProperty description = new SimpleStringProperty(this, "description", "");
	  private final StringProperty time = new SimpleStringProperty(this, "time",null);
	  private final StringProperty participants = new SimpleStringProperty(this, "participants", "");
	  private final StringProperty location = new SimpleStringProperty(this, "location", "");

	  /**
	   * The no-argument form leaves every field at its default.
	   */
	  public EventTableItem() {
		  super();
	  }

	  /**
	   * Goes through the setters, so a null argument replaces the default for that field.
	   */
	  public EventTableItem(String project, String title, Date date, String description, String time, String participants, String location) {
		  setProject(project);
		  setTitle(title);
		  setDate(date);
		  setDescription(description);
		  setTime(time);
		  setParticipants(participants);
		  setLocation(location);
	  }

	  public String getProject() { return project.get(); }
	  public void setProject(String v) { project.set(v); }
	  public StringProperty projectProperty() { return project; }

	  public String getTitle() { return title.get(); }
	  public void setTitle(String v) { title.set(v); }
	  public StringProperty titleProperty() { return title; }

	  public Date getDate() { return date.get(); }
	  /**
	   * A null date gives an empty date cell in EventsTableView, and its date filter hides the row
	   * once a range has been applied.
	   */
	  public void setDate(Date v) { date.set(v); }
	  public ObjectProperty<Date> dateProperty() { return date; }

	  public String getDescription() { return description.get(); }
	  public void setDescription(String v) { description.set(v); }
	  public StringProperty descriptionProperty() { return description; }

	  public String getTime() { return time.get(); }
	  public void setTime(String v) { time.set(v); }
	  public StringProperty timeProperty() { return time; }

	  public String getParticipants() { return participants.get(); }
	  public void setParticipants(String v) { participants.set(v); }
	  public StringProperty participantsProperty() { return participants; }

	  public String getLocation() { return location.get(); }
	  public void setLocation(String v) { location.set(v); }
	  public StringProperty locationProperty() { return location; }
	}
