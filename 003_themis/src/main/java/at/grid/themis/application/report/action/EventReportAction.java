/*
 * Ribbon action that builds a ReportPanel and shows it as a dialog. It logs at FINE level before
 * and after building the panel, so slow or failing setup can be found in the log. It makes no
 * license or project checks.
 */
package at.grid.themis.application.report.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.report.ReportPanel;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action to create event reports
 */
public final class EventReportAction extends ToggleRibbonAction {

	public EventReportAction() {
		super(ResourceBundle.getBundle("at/grid/themis/application/report/action/Bundle"), "CTL_EventReportAction",
				"at/grid/themis/application/media/pdfreport.png", "TOP");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ThemisApplication.getLogger().fine("Calling ReportPanel ...");
		ReportPanel p = new ReportPanel();
		ThemisApplication.getLogger().fine("ReportPanel created, now showing");
		p.showDialog();
	}
}
