/*
 * Describes one entry in a topic list. An entry is either a heading built from a label alone, or a
 * selectable topic with an id that names its panel or holds a ready panel instance. toString
 * returns the label, so lists show it directly. The chained setters mark a topic unavailable or
 * lazily loaded.
 */
package at.grid.themis.application.ui;

public class ConfigurationTopic {

	String id;
	String displayLabel;
	String panelName;
	ThemisPanel panel;
	boolean heading;
	boolean available = true;
	boolean lazyloading = false;

	public ConfigurationTopic(String display) {
		this.displayLabel = display;
		this.heading = true;
	}

	public ConfigurationTopic(String id, String panelName, String display) {
		this.id = id;
		this.displayLabel = display;
		this.panelName = panelName;
		this.heading = false;
		this.panel = null;
	}

	public ConfigurationTopic(String id, ThemisPanel panel, String display) {
		this.id = id;
		this.displayLabel = display;
		this.panelName = "";
		this.heading = false;
		this.panel = panel;
	}

	public String getId() {
		return id;
	}

	public ThemisPanel getPanel() {
		return this.panel;
	}

	public boolean hasPanel() {
		return this.panel != null;
	}

	public boolean isSelectable() {
		// Headings are never selectable, and an unavailable topic is not selectable either.
		return available ? !heading : false;
	}

	public boolean isHeading() {
		return heading;
	}

	public boolean isAvailable() {
		return available;
	}

	public ConfigurationTopic setAvailable(boolean flg) {
		this.available = flg;
		return this;
	}
	
	public ConfigurationTopic setLazyLoading(boolean flg) {
		this.lazyloading = flg;
		return this;
	}
	
	public boolean isLazyLoading() {
		// Lazy loading only counts for topics that hold a panel instance; topics that only name a
		// panel report false.
		if (panel==null) {
			return false;
		} else {
			return lazyloading;
		}
	}

	public String getPanelName() {
		return this.panelName;
	}

	@Override
	public String toString() {
		return displayLabel;
	}
}
