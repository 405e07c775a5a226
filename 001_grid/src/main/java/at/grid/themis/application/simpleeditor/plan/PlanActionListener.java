/*
 * Shared base for the plan listeners: it keeps its own SimpleGeometry built from the given one and
 * the chosen plan, and it caches the singleton's project, settings and filter at construction.
 * Subclasses supply actionPerformed.
 */
package at.grid.themis.application.simpleeditor.plan;

import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.settings.ThemisSettings;

import java.awt.event.ActionListener;

public abstract class PlanActionListener implements ActionListener {

	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject(); 
	ThemisSettings settings = app.getSettings();
	ThemisFilter filter = app.getFilter();
	SimpleGeometry geo;
	CmsPlan plan; 
	
	public PlanActionListener(SimpleGeometry geo, CmsPlan plan) {
		this.geo = new SimpleGeometry(geo,false); 
		this.plan = plan;		
	}

}
