/*
 * Ribbon toggle action that opens the single-event report wizard, titled from the project's
 * resource text, and reports any failure while showing it through the application's error dialog.
 */
package at.grid.themis.application.report.action;

import at.grid.themis.application.action.ribbon.ToggleRibbonAction;
import at.grid.themis.application.report.ReportWizard;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public final class EventReportAction extends ToggleRibbonAction
{
    public EventReportAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/report/action/Bundle"), "CTL_EventReportAction", "at/grid/themis/application/media/pdfreport.png", "TOP");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A new wizard is created per click, so no wizard state carries over between reports.
        ReportWizard panel = new ReportWizard(ThemisApplication.getInstance().getProject().getResourceText("dialog.report.title-single"));
        try
        {
            panel.showDialog();
        }
        catch (Exception ex)
        {
            // Every exception from showDialog lands here and shows the same error key, whatever
            // its cause.
            ThemisApplication.getInstance().getDialog().showErrorDialog("EventReportAction.errorFileExists.text");
        }
    }
}
