/*
 * NetBeans window that hosts the plan viewer panel and reacts to application events. The
 * constructor logs, fetches the license, installs a BorderLayout, locks the window against
 * closing, undocking and dragging, adds a PlanPanel in the centre and registers with
 * ThemisActionProvider. onAction then turns those events into a title reset, activation or opening
 * of the window.
 */
package at.grid.themis.application.planviewer;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;
import at.grid.themis.ontology.filter.ThemisFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Properties;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;

/**
 * Top component which displays the plan viewer.
 */
@TopComponent.Description(
        preferredID = "PlanTopComponent",
persistenceType = TopComponent.PERSISTENCE_ALWAYS)
public final class PlanTopComponent extends TopComponent implements ThemisActionListener {

    /**
     * Field initialisers run before the constructor body, so the bundle and project are ready when
     * it uses them.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    ResourceBundle bundle = ResourceBundle.getBundle(
            "at/grid/themis/application/planviewer/Bundle");
    ThemisFilter filter = app.getFilter();
    PlanPanel panel;

    public PlanTopComponent() {
        ThemisApplication.getInstance().getProject().getLogger().info(
                "initialising " + this.getClass().getName() + " ...");
        THEMIS.getLicense();
        // Must run before add(panel, BorderLayout.CENTER), since initComponents installs the
        // BorderLayout that this constraint needs.
        initComponents();

        setName(bundle.getString("CTL_PlanAction"));
        setToolTipText(bundle.getString("HINT_PlanTopComponent"));
        // These client properties ask the NetBeans window system to stop the user from closing,
        // undocking or dragging this window.
        putClientProperty(
                "netbeans.winsys.tc.closing_disabled",
                Boolean.TRUE);
        putClientProperty(
                "netbeans.winsys.tc.undocking_disabled",
                Boolean.TRUE);
        putClientProperty(
                "netbeans.winsys.tc.dragging_disabled",
                Boolean.TRUE);
        panel = new PlanPanel(this);
        add(panel, BorderLayout.CENTER);
        ThemisActionProvider.getInstance().register(this);
        ThemisApplication.getInstance().getProject().getLogger().info(
                "... done initialising " + this.getClass().getName()
                + " - Version " + ThemisProject.VERSION);
    }

    public void onAction(ThemisAction action) {
        switch (action.getAction()) {
            // Deleting a plan resets the window title to the generic viewer title from the bundle.
            case ThemisAction.PLAN_DELETED_ID: // update main window title
                this.setDisplayName(bundle.getString("PLANVIEWER_TITLE"));
                break;
            case ThemisAction.PLAN_ZOOM_TO_ID: // request active
                // Zoom requests only activate the window when it is not already on screen.
                if (!isShowing()) {
                    requestActive();
                }
                break;
            case ThemisAction.PROJECT_OPENED_ID: // open plan view
                // Opening a project both opens the window and makes it active.
                open();
                requestActive();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the display name shown on the window's tab.
     */
    public void setTitle(String t) {
        this.setDisplayName(t);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        setMinimumSize(new Dimension(300, 100));
        setLayout(new BorderLayout());
    }


    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    /**
     * Stores only a version marker of "1.0" in the persisted properties.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        p.getProperty("version");
    }

    public void componentHidden() {
    }

    @Override
    public void componentShowing() {
    }
}
