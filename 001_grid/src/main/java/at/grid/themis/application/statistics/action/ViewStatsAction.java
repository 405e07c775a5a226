/*
 * Ribbon toggle action whose label comes from the statistics Bundle, shown with a chart icon at
 * medium size. When triggered, it fills a statistics panel with the current project and shows it.
 */
package at.grid.themis.application.statistics.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.statistics.ProjectStatisticsPanel;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * Opens the statistics dialog for the current project.
 *
 */
public final class ViewStatsAction extends ToggleRibbonAction implements ActionListener {
		
	public ViewStatsAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/statistics/action/Bundle"),
				"CTL_ViewStatsAction", 
				"at/grid/themis/application/media/chart.png", 
				"MEDIUM");
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Returns at once while no project is open, so the panel is built only when a project
		// exists.
		if (!ThemisApplication.getInstance().getProject().isOpen()) return; 
		ProjectStatisticsPanel p = new ProjectStatisticsPanel();
		p.addCurrentProject();
		p.showDialog();
	}

}
