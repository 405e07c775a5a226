/*
 * Opens, closes and docks the application's window components through the platform WindowManager,
 * finding each one by the string tag held in TC. Components flagged inExplorer share one slot:
 * opening one closes the others of that group except LOCATION_LIST, which may stay open beside
 * them. Opens are queued with SwingUtilities.invokeLater, while close(TC) acts at once on the
 * caller's thread. So when a bulk method runs on the event thread, its closes finish before its
 * opens run. Most public show methods just pick one TC and open it restored.
 */
package at.grid.themis.application.action;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.license.ThemisLicense;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public class ViewHelper {
	public enum WindowMode {
		EDITOR, OUTPUT, EXPLORER
	}

	/**
	 * Each constant pairs a findTopComponent tag with inExplorer, which puts it in the mutually
	 * exclusive group that the explorer loops below close.
	 */
	public enum TC {

		FIRST_START("ThemisWelcomeTopComponent", false), PHOTO_VIEWER("PhotoViewerTopComponent", false), CHECKLIST("ChecklistTopComponent", false), PLAN(
				"PlanTopComponent",
				false), PROJECT_OVERVIEW("ProjectOverviewTopComponent", false), CALENDAR("CalendarTopComponent", true),
				COMMUNICATION(
						"CommunicationTopComponent",
						true), DOCUMENTS("DocumentsTopComponent", true), EVENT("EventTopComponent",
								true), LOCATION_LIST("LocationListTopComponent", true), FORM_LIST("FormListTopComponent",
										true), IMPORT_PHOTO("ImportPhotoTopComponent",
												true), PLANLIST("ManagerTopComponent",
														true), OBSERVATION_CONTROL("ObservationControlTopComponent",
																true), OBSERVATION_VIEWER("ObservationViewerTopComponent", true),

		SPECIAL_FEATURE("SpecialFeatureTopComponent", true), EMAIL_SYNC("EmailSyncTopComponent", true),

		TEMPLATE("TemplateTopComponent", true), TRASH("TrashTopComponent", true),

		TEMPLATEMATCHING("TemplateMatchingTopComponent", true),

		OBSERVATION_LIST("ObservationListTopComponent", false),
		OUTPUT("output", false),
		FILTER("FilterNewTopComponent", false), ANY("", true);

		final String tag;
		final boolean inExplorer;

		boolean isMinimised = false;

		private TC(String tag, boolean inExplorer) {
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
	 * The minimised state is set to exactly the flag, true minimising and false restoring, before
	 * the component is opened and activated; null is ignored.
	 */
	private static void openAndShow(TopComponent t, boolean allowMinimised) {
		if (t != null) {
			if (!allowMinimised)
				WindowManager.getDefault().setTopComponentMinimized(t, false);
			else
				WindowManager.getDefault().setTopComponentMinimized(t, true);
			t.open();
			t.requestActive();
		}
	}

	/**
	 * Only the scheduling is synchronized; the lookup and window changes run later on the event
	 * thread. An explorer target walks all constants in declaration order: for TRASH it closes
	 * CALENDAR through TEMPLATE, skipping LOCATION_LIST, then opens TRASH, then closes
	 * TEMPLATEMATCHING and ANY.
	 */
	private static synchronized void openAndShow(final TC tc, final boolean allowMinimised) {
		if (tc != null) {
			SwingUtilities.invokeLater(() -> {
				if (tc.isInExplorer()) {
					for (TC ttc : TC.values()) {
						if (ttc == tc) {
							openAndShow(WindowManager.getDefault().findTopComponent(tc.getTag()), allowMinimised);
						} else if (ttc.isInExplorer() && ttc != TC.LOCATION_LIST)
							close(ttc);
					}
				} else {
					openAndShow(WindowManager.getDefault().findTopComponent(tc.getTag()), allowMinimised);
				}
			});
		}
	}

	private static void close(TopComponent t) {
		if (t != null)
			t.close();
	}

	/**
	 * Acts directly on the calling thread, without invokeLater; a null constant does nothing.
	 */
	private static synchronized void close(TC tc) {
		if (tc != null)
			close(WindowManager.getDefault().findTopComponent(tc.getTag()));
	}

	/**
	 * Null and non-explorer constants are ignored, and IMPORT_PHOTO is refused below the FULL
	 * license level. The queued pass calls openAndShow(TC, boolean), which queues a second pass,
	 * so the target opens one event-queue turn after the others are closed.
	 */
	public static synchronized void openExplorerTopComponent(final TC tc) {
		if (tc != null && tc.isInExplorer()) {
			boolean reducedLicense = ThemisLicense.isLicenseLevelLessThan(ThemisLicense.LicenseLevel.FULL);

			switch (tc) {
			case IMPORT_PHOTO:
				if (reducedLicense)
					return;
				break;
			}
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					for (TC ttc : TC.values()) {
						if (ttc == tc) {
							openAndShow(ttc, false);
						} else if (ttc.isInExplorer() && ttc != TC.LOCATION_LIST)
							close(ttc);
					}
				}
			});

		}
	}

	/**
	 * Older API (005) for the module actions. A null argument is ignored.
	 */
	public synchronized static void enableTopComponent(TC topComponent) {
		if (topComponent != null) {
			ViewHelper.enableTopComponent(topComponent.tag);
		}
	}

	/**
	 * Takes any tag, including the location import tag, which has no TC constant; that tag and
	 * IMPORT_PHOTO are refused below a professional license. FIRST_START and PROJECT_OVERVIEW open
	 * beside whatever is shown. Any other tag first closes every explorer component but
	 * LOCATION_LIST, the target included if it is one of them, and then reopens and activates it.
	 * A tag that finds no component is logged as severe.
	 */
	public synchronized static void enableTopComponent(String topComponent) {
		ThemisApplication app = ThemisApplication.getInstance();
		if ("LocationImportTopComponent".equals(topComponent) || TC.IMPORT_PHOTO.tag.equals(topComponent)) {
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
					if (tc != null) {
						tc.open();
						tc.requestActive();
					} else {
						ThemisApplication.getInstance().getProject().getLogger().severe("Cannot find TC '" + topComponent + "'");
					}
					return;
				}
				for (TC tcname : TC.values()) {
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
				if (tc != null) {
					tc.open();
					tc.requestActive();
				} else {
					ThemisApplication.getInstance().getProject().getLogger().severe("Cannot find TC '" + topComponent + "'");
				}
			}
		});
	}

	/**
	 * FIRST_START is first in the enum, so its open is queued before the loop closes everything
	 * else at once, OUTPUT included.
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
	 * Queued opens run in enum order: PHOTO_VIEWER, PLAN, EVENT, OBSERVATION_LIST, then FILTER
	 * minimised. EVENT belongs to the explorer group, so its pass also closes the other explorer
	 * components.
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
		// Queues PLAN once more after FILTER, so PLAN is the last component activated.
		showPlan();
	}

	public static synchronized void showPhotoViewer() {
		openAndShow(TC.PHOTO_VIEWER, false);
	}

	public static synchronized void showChecklistEditor() {
		openAndShow(TC.CHECKLIST, false);
	}

	public static synchronized void showEventList() {
		openAndShow(TC.EVENT, false);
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
		openAndShow(TC.IMPORT_PHOTO, false);
	}

	public static synchronized void closeStartScreen() {
		close(TC.FIRST_START);
	}

	/**
	 * LOCATION_LIST belongs to the explorer group, so opening it closes the others, but no
	 * explorer loop ever closes it.
	 */
	public static synchronized void showLocationlist() {
		openAndShow(TC.LOCATION_LIST, false);
	}

	public static synchronized void showFormList() {
		openAndShow(TC.FORM_LIST, false);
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

	public static void setWindowMode(TC tc, WindowMode windowMode) {
		setWindowMode(WindowManager.getDefault().findTopComponent(tc.getTag()), windowMode);
	}

	/**
	 * Docks only when both the named mode and the component exist. dockInto moves the component
	 * into that mode before it is opened and activated; otherwise nothing changes.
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
			mode.dockInto(w);
			w.open();
			w.requestActive();
		}

	}

}
