/*
 * Lets layout panels tell the host that owns them to reload its report layout lists.
 */
package at.grid.themis.application.config;

/**
 * Host of the report layout panels; told to refresh its layout lists after a layout changed.
 */
public interface ReportLayoutWizardIntervace {

    void populateReportLayoutList();
}
