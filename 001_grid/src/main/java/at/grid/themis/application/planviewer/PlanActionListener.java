/*
 * Base class for listeners triggered on the plan viewer: it captures the application, project,
 * settings and filter when instantiated and keeps a new SimpleGeometry built from the given one
 * plus the target plan, which may be null, for the subclasses' actionPerformed.
 */
package at.grid.themis.application.planviewer;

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
        this.geo = new SimpleGeometry(geo, false);
        this.plan = plan;
    }
}
