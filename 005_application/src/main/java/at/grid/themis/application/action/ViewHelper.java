/*
 * Opens, closes and activates top components of the NetBeans window system by their string id. The
 * TC enum maps each view to that id and flags whether it belongs to the group of views that
 * replace one another when a view is enabled. enableTopComponent does that switching later on the
 * Swing event thread. The show and close helpers act at once on one component and do nothing when
 * the window manager finds none under its id.
 */
package at.grid.themis.application.action;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Helper to show and hide top components
 */
public class ViewHelper {
    
    /**
     * Constants before FIRST_START are in the switching group; ANY has an empty id and is also
     * flagged as part of it.
     */
    public enum TC {
        
        CALENDAR("CalendarTopComponent", true),
        COMMUNICATION("CommunicationTopComponent", true),
        DOCUMENTS("DocumentsTopComponent", true),
        EVENT("EventTopComponent", true),
        LOCATION_LIST("LocationListTopComponent", true),
        EXPLORER("ExplorerTopComponent", true),
        IMPORT_PHOTO("ImportPhotoTopComponent", true),
        LOCATION_IMPORT("LocationImportTopComponent", true),
        LOCATION_IMPORT_KUBUS360("LocationImportTopComponentKubus360", true),
        MANAGER("ManagerTopComponent", true),
        OBSERVATION_CONTROL("ObservationControlTopComponent", true),
        OBSERVATION_VIEWER("ObservationViewerTopComponent", true),
        PROJECT("ProjectTopComponent", true),
        SPECIAL_FEATURE("SpecialFeatureTopComponent", true),
        EMAIL_SYNC("EmailSyncTopComponent", true),
        TEMPLATE("TemplateTopComponent", true),
        TRASH("TrashTopComponent", true),
        TEMPLATEMATCHING("TemplateMatchingTopComponent", true),
        SUPPORT("SupportTopComponent", true),
        
        FIRST_START("FirstStartTopComponent", false),
        OBSERVATION_LIST("ObservationListTopComponent", false),
        OUTPUT("output", false),
        PHOTO_VIEWER("PhotoViewerTopComponent", false),
        PLAN("PlanTopComponent", false),
        PROJECT_OVERVIEW("ProjectOverviewTopComponent", false),
        
        ANY("", true);      
            
        /**
         * Id handed to WindowManager.findTopComponent.
         */
        final String tag;
        /**
         * True when enabling another view closes this one.
         */
        final boolean inExplorer;
        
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
     * A null constant is ignored.
     */
    public synchronized static void enableTopComponent(TC topComponent) {
        if (topComponent != null) {
            ViewHelper.enableTopComponent(topComponent.tag);
        }
    }
    
    /**
     * Location and photo import views are refused below professional license. The window changes
     * are queued with invokeLater, so the class lock only covers scheduling. The start and project
     * overview views are opened and activated without closing anything. Any other id first closes
     * every found switching-group view except the location list, then opens and activates the
     * requested one, which is reopened if the loop closed it.
     */
    public synchronized static void enableTopComponent(String topComponent) {
        ThemisApplication app = ThemisApplication.getInstance();
        if (TC.LOCATION_IMPORT.tag.equals(topComponent) || TC.IMPORT_PHOTO.tag.equals(topComponent)) {
            if (ThemisLicense.isLessThanProfessional(app)) {
                return;
            }
        }
        List<String> noClose = new ArrayList<>();
        noClose.add(TC.FIRST_START.tag);
        noClose.add(TC.PROJECT_OVERVIEW.tag);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (noClose.contains(topComponent)) {                    
                    TopComponent tc = WindowManager.getDefault().findTopComponent(topComponent);
                    if (tc !=null) {
                        tc.open();
                        tc.requestActive();
                    } else {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Cannot find TC '"+topComponent+"'");
                    }
                    return;
                }
                for (TC tcname: TC.values()) {
                    if (tcname.inExplorer) {
                        TopComponent tc = WindowManager.getDefault().findTopComponent(tcname.tag);
                        if (tc != null) {
                            if (!TC.LOCATION_LIST.tag.equals(tcname.tag)) {
                                // Location List may be opened in parallel
                                tc.close();
                            }
                        }
                    }
                }
                TopComponent tc = WindowManager.getDefault().findTopComponent(topComponent);
                if (tc !=null) {
                    tc.open();
                    tc.requestActive();
                } else {
                    // An id with no registered component is logged as severe instead of failing.
                    ThemisApplication.getInstance().getProject().getLogger().severe("Cannot find TC '"+topComponent+"'");
                }
            }
        });
    }
    
    public synchronized static void showPhotoViewer() {
        ViewHelper.openTC(TC.PHOTO_VIEWER, true);
    }
  
    public synchronized static void showStartScreen() {
        ViewHelper.openTC(TC.FIRST_START, true);
    }
    
    public synchronized static void hideStartScreen() {
        ViewHelper.closeTC(TC.FIRST_START);
    }
    
    public synchronized static void showExplorer() {
        ViewHelper.openTC(TC.EXPLORER, true);
    }

    public synchronized static void showEventList() {
        ViewHelper.openTC(TC.EVENT, true);
    }
    
    /**
     * Does the same as hideStartScreen.
     */
    public synchronized static void closeStartScreen() {
        ViewHelper.closeTC(TC.FIRST_START);
    }
 
    public synchronized static void showObservationList() {
        ViewHelper.openTC(TC.OBSERVATION_LIST, true);
    }
 
    public synchronized static void showLocationlist() {
        ViewHelper.openTC(TC.LOCATION_LIST, true);
    }

    public synchronized static void showPlanList() {
        ViewHelper.openTC(TC.MANAGER, true);
    }
    
    public synchronized static void closeObservationList() {
        ViewHelper.closeTC(TC.OBSERVATION_LIST);
    }

    public synchronized static void closeIDELog() {
        ViewHelper.closeTC(TC.OUTPUT);
    }

    public synchronized static void showPlan() {
        ViewHelper.openTC(TC.PLAN, true);
    }
    
    private synchronized static void closeTC(TC tc) {
        ViewHelper.closeTC(tc.tag);
    }
    
    /**
     * Closes only when a component is registered under the name; otherwise nothing happens.
     */
    private synchronized static void closeTC(String name) {
        TopComponent tc = WindowManager.getDefault().findTopComponent(name);
        if (tc !=null) {
            tc.close();
        }
    }

    private synchronized static TopComponent openTC(TC tc, boolean active) {
        return ViewHelper.openTC(tc.tag, active);
    }
    
    /**
     * Opens the component even when active is false and activates it only when true. Returns null
     * when no component is registered under that id.
     */
    private synchronized static TopComponent openTC(String name, boolean active) {
        TopComponent tc = WindowManager.getDefault().findTopComponent(name);
        if (tc !=null) {
            tc.open();
            if (active) {
                tc.requestActive();
            }
        }
        return tc;
    }
}
