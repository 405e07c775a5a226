package at.grid.themis.application.action;

import at.grid.themis.ontology.license.ThemisLicense;

import javax.swing.SwingUtilities;

import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * This class allows to show (open) all views for the user.
 *
 */
public class ViewHelper {

    /**
     * The window mode allow to force the window to be shown in a particular area independent of the position the user
     * has chosen.
     */
    public enum WindowMode {
        /**
         * Each constant names a window-system mode looked up by name in
         * setWindowMode(TopComponent, WindowMode).
         */
        EDITOR, OUTPUT, EXPLORER;
    }

    /**
     * This enum contains all topcomponents. Each topcomponent *must* be reflected here
     */
    public enum TC {

        FIRST_START("ThemisWelcomeTopComponent", false),
        PHOTO_VIEWER("PhotoViewerTopComponent", false),
        CHECKLIST("ChecklistTopComponent", false),
        PLAN("PlanTopComponent", false),
        PROJECT_OVERVIEW("ProjectOverviewTopComponent", false),
        CALENDAR("CalendarTopComponent", true),
        COMMUNICATION("CommunicationTopComponent", true),
        DOCUMENTS("DocumentsTopComponent", true),
        EVENT("EventTopComponent", true),
        LOCATION_LIST("LocationListTopComponent", true),
        IMPORT_PHOTO("ImportPhotoTopComponent", true),
        PLANLIST("ManagerTopComponent", true),
        OBSERVATION_CONTROL("ObservationControlTopComponent", true),
        OBSERVATION_VIEWER("ObservationViewerTopComponent", true),
        PROJECT("ProjectTopComponent", true),
        SPECIAL_FEATURE("SpecialFeatureTopComponent", true),
        EMAIL_SYNC("EmailSyncTopComponent", true),
        TEMPLATE("TemplateTopComponent", true),
        TRASH("TrashTopComponent", true),
        TEMPLATEMATCHING("TemplateMatchingTopComponent", true),
        SUPPORT("SupportTopComponent", true),
        OBSERVATION_LIST("ObservationListTopComponent", false),
        OUTPUT("output", false),
        FILTER("FilterNewTopComponent", false),
        ANY("", true);

        /**
         * Looked up with WindowManager.findTopComponent, so it must equal the component's
         * registered ID, or every open and close for this constant does nothing.
         */
        final String tag;

        /**
         * When true, opening this view closes every other view marked true except LOCATION_LIST,
         * so only one of them is shown at a time.
         */
        final boolean inExplorer;

        boolean isMinimised = false;

        TC(String tag, boolean inExplorer) {
            this.tag = tag;
            this.inExplorer = inExplorer;
        }

        public String getTag() {
            return tag;
        }

        public boolean isInExplorer() {
            return inExplorer;
        }
    }

    /**
     * Opens (shows) a {@link TopComponent} if the parameter is not null.
     *
     * @param topComponent
     *            the TopComponent to open
     */
    private static void openAndShow(final TopComponent topComponent, boolean allowMinimised) {
        // Despite its name, allowMinimised = true puts the component into the minimised state;
        // false restores it. The state is set before open() so the component appears in that
        // state.
        if (topComponent != null) {
            if (!allowMinimised) {
                WindowManager.getDefault().setTopComponentMinimized(topComponent, false);
            } else {
                WindowManager.getDefault().setTopComponentMinimized(topComponent, true);
            }
            topComponent.open();
            topComponent.requestActive();
        }
    }

    /**
     * Opens (shows) a {@link TopComponent} if the {@link TopComponent} associated to the tag is not null.
     *
     * @param tc
     *            the {@link TC} of the {@link TopComponent} to open
     */
    private static synchronized void openAndShow(final TC tc, boolean allowMinimised) {
        if (tc != null) {
            // IMPORT_PHOTO is silently ignored below the FULL license level. Every other constant
            // falls through the switch and is opened.
            final boolean reducedLicense = ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL);

            // except in reduced mode
            switch (tc) {
                case IMPORT_PHOTO:
                    if (reducedLicense) {
                        return;
                    }
            }
            // add the top component to the event queue
            SwingUtilities.invokeLater(() -> {
                // if the topcomponent is in the explorer DIV, we need to show only this, remove any other

                if (tc.isInExplorer()) {
                    // This follows declaration order, so explorer views declared after tc are
                    // closed after tc has been opened. LOCATION_LIST is never closed here and can
                    // stay open next to the chosen view.
                    for (TC ttc : TC.values()) {
                        if (ttc == tc) {
                            openAndShow(WindowManager.getDefault().findTopComponent(tc.getTag()), allowMinimised);
                        } else if (ttc.isInExplorer() && ttc != TC.LOCATION_LIST) {
                            close(ttc);
                        }
                    }
                } else {
                    openAndShow(WindowManager.getDefault().findTopComponent(tc.getTag()), allowMinimised);
                }
            });
        }
    }

    /**
     * Closes a {@link TopComponent} if it is not null.
     *
     * @param topComponent
     *            the {@link TopComponent} to close
     */
    private static void close(final TopComponent topComponent) {
        if (topComponent != null) {
            topComponent.close();
        }
    }

    /**
     * Closes a {@link TopComponent} if the {@link TopComponent} associated to the tag is not null.
     *
     * @param tc
     *            the {@link TC} of the {@link TopComponent} to close
     */
    private static synchronized void close(final TC tc) {
        if (tc != null) {
            // Unlike openAndShow(TC), this runs immediately on the calling thread instead of being
            // queued.
            close(WindowManager.getDefault().findTopComponent(tc.getTag()));
        }
    }

    /**
     * Opens an explorer {@link TopComponent}
     *
     * @param tc
     *            the {@link TC} of the {@link TopComponent} to open
     */
    public static synchronized void openExplorerTopComponent(final TC tc) {
        // Views not marked inExplorer are ignored, so this never opens them.
        if (tc == null || !tc.isInExplorer()) {
            return;
        }
        final boolean reducedLicense = ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL);

        // except in reduced mode
        switch (tc) {
            case IMPORT_PHOTO:
                if (reducedLicense) {
                    return;
                }
        }
        // add the top component to the event queue
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (TC ttc : TC.values()) {
                    if (ttc == tc) {
                        // This queues another task, so tc opens one event later than the closes
                        // made in this loop.
                        openAndShow(ttc, false);
                    } else if (ttc.isInExplorer() && ttc != TC.LOCATION_LIST) {
                        close(ttc);
                    }
                }
            }
        });
    }

    /**
     * Shows the start screen only
     */
    public static synchronized void showStartScreen() {
        // Closes run at once, while the open is queued. All other views are therefore closed
        // before the start screen appears. This includes OUTPUT and views outside the explorer
        // area.
        for (TC tc : TC.values()) {
            switch (tc) {
                case FIRST_START:
                    openAndShow(tc, false);
                    break;
                default:
                    close(tc);
            }
        }
    }

    /**
     * Opens the initial project view
     */
    public static void showOpenProject() {
        for (TC tc : TC.values()) {
            switch (tc) {
                case PLAN:
                case EVENT:
                case PHOTO_VIEWER:
                case OBSERVATION_LIST:
                    // EVENT is an explorer view, so its queued open also closes the other explorer
                    // views except LOCATION_LIST.
                    openAndShow(tc, false);
                    break;
                case FILTER:
                    // FILTER is opened in the minimised state.
                    openAndShow(tc, true);
                    break;
                default:
                    close(tc);
            }
        }
    }

    /**
     * Opens (shows) the photo viewer.
     */
    public static synchronized void showPhotoViewer() {
        openAndShow(TC.PHOTO_VIEWER, false);
    }

    /**
     * Opens (shows) the checklist editor.
     */
    public static synchronized void showChecklistEditor() {
        openAndShow(TC.CHECKLIST, false);
    }

    /**
     * Opens (shows) the event table view.
     */
    public static synchronized void showEventList() {
        openAndShow(TC.EVENT, false);
    }

    /**
     * Opens (shows) the project details view.
     */
    public static synchronized void showProjectDetails() {
        openAndShow(TC.PROJECT, false);
    }

    /**
     * Opens (shows) the plan table view.
     */
    public static synchronized void showPlanList() {
        openAndShow(TC.PLANLIST, false);
    }

    /**
     * Opens (shows) the deleted objects view.
     */
    public static synchronized void showTrash() {
        openAndShow(TC.TRASH, false);
    }

    /**
     * Opens (shows) the statistical data overview.
     */
    public static synchronized void showStatistics() {
        openAndShow(TC.PROJECT_OVERVIEW, false);
    }

    /**
     * Opens (shows) the communication viewer.
     */
    public static synchronized void showCommunication() {
        openAndShow(TC.COMMUNICATION, false);
    }

    /**
     * Opens (shows) the documents viewer.
     */
    public static synchronized void showDocuments() {
        openAndShow(TC.DOCUMENTS, false);
    }

    /**
     * Opens (shows) the email sync setup.
     */
    public static synchronized void showEmailSync() {
        openAndShow(TC.EMAIL_SYNC, false);
    }

    /**
     * Opens (shows) the photo import.
     */
    public static synchronized void showPhotoImport() {
        openAndShow(TC.IMPORT_PHOTO, false);
    }

    /**
     * Closes the start screen.
     */
    public static synchronized void closeStartScreen() {
        close(TC.FIRST_START);
    }

    /**
     * Opens (shows) the location viewer.
     */
    public static synchronized void showLocationlist() {
        openAndShow(TC.LOCATION_LIST, false);
    }

    /**
     * Opens (shows) the checklist viewer.
     */
    public static synchronized void showChecklist() {
        openAndShow(TC.OBSERVATION_CONTROL, false);
    }

    /**
     * Opens (shows) the observation history viewer.
     */
    public static synchronized void showObservationHistory() {
        openAndShow(TC.OBSERVATION_VIEWER, false);
    }

    /**
     * Opens (shows) the template viewer.
     */
    public static synchronized void showTemplates() {
        openAndShow(TC.TEMPLATE, false);
    }

    /**
     * Opens (shows) the calendar viewer.
     */
    public static synchronized void showCalendar() {
        openAndShow(TC.CALENDAR, false);
    }

    /**
     * Opens (shows) the special features viewer.
     */
    public static synchronized void showSpecialFeatures() {
        openAndShow(TC.SPECIAL_FEATURE, false);
    }

    /**
     * Closes the IDE output window.
     */
    public static synchronized void closeIDELog() {
        close(TC.OUTPUT);
    }

    /**
     * Opens the plan viewer.
     */
    public static synchronized void showPlan() {
        openAndShow(TC.PLAN, false);
    }

    /**
     * tc must not be null; its tag is read without a check.
     */
    public static void setWindowMode(TC tc, WindowMode windowMode) {
        setWindowMode(WindowManager.getDefault().findTopComponent(tc.getTag()), windowMode);
    }

    /**
     * Sets the window mode and opens the top component
     *
     * @param topComponent
     * @param windowMode
     */
    public static void setWindowMode(TopComponent topComponent, WindowMode windowMode) {
        // The names are the window system's standard editor, output and explorer mode names. A
        // name with no matching mode leaves mode null, and nothing happens.
        Mode mode = null;
        switch (windowMode) {
            case EDITOR:
                mode = WindowManager.getDefault().findMode("editor");
                break;
            case OUTPUT:
                mode = WindowManager.getDefault().findMode("output");
                break;
            case EXPLORER:
                mode = WindowManager.getDefault().findMode("explorer");
                break;
        }
        if (mode != null && topComponent != null) {
            // Docking before open() makes the component appear in the forced mode rather than in
            // the mode it was last shown in. Unlike openAndShow(TC), this runs on the calling
            // thread.
            mode.dockInto(topComponent);
            topComponent.open();
            topComponent.requestActive();
        }
    }
}
