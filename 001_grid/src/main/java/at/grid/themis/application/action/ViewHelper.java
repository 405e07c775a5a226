/*
 * Opens, closes, minimises and docks window-system TopComponents, each looked up by the tag of a
 * TC constant. Public show methods route through the private openAndShow(TC, boolean). That method
 * drops IMPORT_PHOTO under a less-than-professional license and queues the window work on the
 * Swing event thread. Constants flagged inExplorer behave as a group: opening one closes every
 * other flagged constant except LOCATION_LIST. showStartScreen and showOpenProject walk every
 * constant, opening a fixed set and closing the rest. setWindowMode moves a component into a named
 * mode on the calling thread.
 */
package at.grid.themis.application.action;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import javax.swing.SwingUtilities;

import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class ViewHelper {

    /**
     * Each constant pairs the window-system ID passed to findTopComponent with a flag that puts it
     * in the mutually exclusive explorer group.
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
        final String tag;
        /**
         * When true, opening this view closes the other explorer views, with LOCATION_LIST exempt
         * from that closing.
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

    public enum WindowMode {
        EDITOR, OUTPUT, EXPLORER
    }

    /**
     * allowMinimised is applied as the minimised state itself: true opens the window minimised
     * (FILTER in showOpenProject), false restores it. A null component, meaning the tag was not
     * found, does nothing.
     */
    private static void openAndShow(TopComponent t, boolean allowMinimised) {
        if (t != null) {
            if (!allowMinimised) {
                WindowManager.getDefault().setTopComponentMinimized(t, false);
            } else {
                WindowManager.getDefault().setTopComponentMinimized(t, true);
            }
            t.open();
            t.requestActive();
        }
    }

    /**
     * synchronized covers only the license check and the scheduling, because the window work runs
     * later in the queued Runnable.
     */
    private static synchronized void openAndShow(final TC tc, final boolean allowMinimised) {
        if (tc != null) {
            boolean reducedLicense = ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance());
            // Only IMPORT_PHOTO is gated; under a reduced license it returns before anything is
            // queued, so the other windows stay untouched.
            switch (tc) {
                case IMPORT_PHOTO:
                    if (reducedLicense) {
                        return;
                    }
            }

            SwingUtilities.invokeLater(() -> {
                if (tc.isInExplorer()) {
                    // Example: showTrash opens TRASH and closes CALENDAR, COMMUNICATION and the
                    // other flagged views. LOCATION_LIST and unflagged views such as PLAN stay
                    // open.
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
     * Null-tolerant, so tags with no registered component are skipped silently.
     */
    private static void close(TopComponent t) {
        if (t != null) {
            t.close();
        }
    }

    private static synchronized void close(TC tc) {
        if (tc != null) {
            close(WindowManager.getDefault().findTopComponent(tc.getTag()));
        }
    }

    /**
     * Unflagged constants are ignored. Each inner openAndShow call queues a second Runnable, so
     * the closes happen first and the open follows one event later, repeating the sibling closes.
     */
    public static synchronized void openExplorerTopComponent(final TC tc) {
        if (tc != null && tc.isInExplorer()) {
            boolean reducedLicense = ThemisLicense.isLessThanProfessional(ThemisApplication.getInstance());
            switch (tc) {
                case IMPORT_PHOTO:
                    if (reducedLicense) {
                        return;
                    }
            }

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    for (TC ttc : TC.values()) {
                        if (ttc == tc) {
                            openAndShow(ttc, false);
                        } else if (ttc.isInExplorer() && ttc != TC.LOCATION_LIST) {
                            close(ttc);
                        }
                    }
                }
            });
        }
    }

    /**
     * FIRST_START's open is queued, while every other constant, OUTPUT included, is closed at once
     * on the calling thread.
     */
    public static synchronized void showStartScreen() {
        for (TC tc : TC.values()) {
            switch (tc) {
                case FIRST_START:
                    openAndShow(tc, false);
                    break;
                default:
                    close(tc);
                    break;
            }
        }
    }

    /**
     * PLAN, EVENT, PHOTO_VIEWER and OBSERVATION_LIST open restored and FILTER opens minimised;
     * every other constant, LOCATION_LIST included, is closed directly. EVENT is flagged, so its
     * queued open also closes the explorer siblings.
     */
    public static void showOpenProject() {
        for (TC tc : TC.values()) {
            switch (tc) {
                case PLAN:
                case EVENT:
                case PHOTO_VIEWER:
                case OBSERVATION_LIST:
                    openAndShow(tc, false);
                    break;
                case FILTER:
                    openAndShow(tc, true);
                    break;
                default:
                    close(tc);
                    break;
            }
        }
    }

    /*
     * open default windows
     */
    public static synchronized void showPhotoViewer() {
        openAndShow(TC.PHOTO_VIEWER, false);
    }

    public static synchronized void showChecklistEditor() {
        openAndShow(TC.CHECKLIST, false);
    }

    /*
     * open explorer based windows
     */
    public static synchronized void showEventList() {
        openAndShow(TC.EVENT, false);
    }

    public static synchronized void showProjectDetails() {
        openAndShow(TC.PROJECT, false);
    }

    public static synchronized void showPlanList() {
        openAndShow(TC.PLANLIST, false);
    }

    public static synchronized void showTrash() {
        openAndShow(TC.TRASH, false);
    }

    public static synchronized void showStatistics() {
        openAndShow(TC.PROJECT_OVERVIEW, false);
    }

    public static synchronized void showCommunication() {
        openAndShow(TC.COMMUNICATION, false);
    }

    public static synchronized void showDocuments() {
        openAndShow(TC.DOCUMENTS, false);
    }

    public static synchronized void showEmailSync() {
        openAndShow(TC.EMAIL_SYNC, false);
    }

    public static synchronized void showPhotoImport() {
        // Does nothing under a less-than-professional license.
        openAndShow(TC.IMPORT_PHOTO, false);
    }

    public static synchronized void closeStartScreen() {
        close(TC.FIRST_START);
    }

    public static synchronized void showLocationlist() {
        // Closes the other explorer views, yet LOCATION_LIST itself is never closed when a sibling
        // opens.
        openAndShow(TC.LOCATION_LIST, false);

    }

    public static synchronized void showChecklist() {
        openAndShow(TC.OBSERVATION_CONTROL, false);
    }

    public static synchronized void showObservationHistory() {
        openAndShow(TC.OBSERVATION_VIEWER, false);
    }

    public static synchronized void showTemplates() {
        openAndShow(TC.TEMPLATE, false);
    }

    public static synchronized void showCalendar() {
        openAndShow(TC.CALENDAR, false);
    }

    public static synchronized void showSpecialFeatures() {
        openAndShow(TC.SPECIAL_FEATURE, false);
    }

    public static synchronized void closeIDELog() {
        close(TC.OUTPUT);
    }

    public static synchronized void showPlan() {
        openAndShow(TC.PLAN, false);
    }

    /**
     * Dockt das Fenster in einen bestimmten WindowManager Mode
     *
     * @param tc
     * @param windowMode
     */
    public static void setWindowMode(TC tc, WindowMode windowMode) {
        // tc must be non-null, because getTag is called on it before any check.
        setWindowMode(WindowManager.getDefault().findTopComponent(tc.getTag()), windowMode);
    }

    /**
     * The three mode IDs are looked up by name. If the mode or the component is missing, nothing
     * is docked or opened. Unlike openAndShow this is not deferred to the event thread.
     */
    public static void setWindowMode(TopComponent w, WindowMode m) {
        Mode mode = null;
        switch (m) {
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
        if (mode != null && w != null) {
            // Docking before open makes the window appear in the target mode.
            mode.dockInto(w);
            w.open();
            w.requestActive();
        }
    }
}
