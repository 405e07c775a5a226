package at.grid.themis.ontology.report;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.Util;

import java.util.ArrayList;

/**
 * Collects upload items for export, depending on the report's image settings.
 */
public class ExportUtil {
	/**
	 * Returns null rather than an empty list when no project is open. hist must be non-null when
	 * exporting with histories or for a single event. loc must be non-null when observation images
	 * are off.
	 */
	public static ArrayList<UploadItem> getImages(CmsReport rep, CmsLocation loc, CmsObservation obs, CmsHistory hist) {
		ArrayList<UploadItem> imageUploadItems = null;
		// check for project
		if(!ThemisApplication.getInstance().getProject().isOpen()) {
			return imageUploadItems;
		}//if

		if(ThemisApplication.getInstance().getSettings().getImageForObservation()) {
			// Images for each histories
			if(rep.exportWithHistories) {
				imageUploadItems = ThemisApplication.getExportImages(hist.getUploadAttribute("files")); //$NON-NLS-1$
				for(UploadItem item : imageUploadItems) {
					// Each image gets a "date" property from the history's event date, formatted
					// in the application time zone.
					item.setProperty("date", Util.formatDate(hist.getDateAttribute("eventdate").getDate(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone())); //$NON-NLS-1$ //$NON-NLS-2$
				}//for

				// Images for observation and event
			} else if (rep.exportImages == CmsReport.ImageIntegration.EVENT) {
				if(rep.event != null) {
					// if selected only images related to one single event
					imageUploadItems = ThemisApplication.getExportImages(hist.getUploadAttribute("files")); //$NON-NLS-1$
					for(UploadItem item : imageUploadItems) {
						// Here the date comes from the selected event, not the history.
						item.setProperty("date", Util.formatDate(rep.event.getDateAttribute("date").getDate(), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone())); //$NON-NLS-1$
					}//for
				} else {
					// all images related to the current observation
					imageUploadItems = ThemisApplication.getExportImages(obs.getUploads(true));
				}//if

				// Images for last
			} else if(rep.exportImages == CmsReport.ImageIntegration.LAST) {
				imageUploadItems = ThemisApplication.getExportImages(obs.getLatestUploads(true));

			} else {
				imageUploadItems = ThemisApplication.getExportImages(obs.getUploads(true));
			}//if

		} else {
			// images for location
			imageUploadItems = ThemisApplication.getExportImages(loc.getUploadAttribute("files")); //$NON-NLS-1$
		}//if

		return imageUploadItems;
	}//getImages()

	/**
	 * Never returns null. It returns an empty list when no project is open, observation images are
	 * off, or the object the chosen branch needs is null. Unlike getImages, it sets no "date"
	 * property.
	 */
	public static ArrayList<UploadItem> getObservationImages(CmsReport rep, CmsObservation obs, CmsHistory hist) {
		ArrayList<UploadItem> imageUploadItems = new ArrayList<UploadItem>();
		// check for project
		if(!ThemisApplication.getInstance().getProject().isOpen()) {
			return imageUploadItems;
		}//if

		if(ThemisApplication.getInstance().getSettings().getImageForObservation()) {
			// Images for each histories
			if(rep.exportWithHistories) {
				if(hist == null) {
					return imageUploadItems;
				}//if
				imageUploadItems = ThemisApplication.getExportImages(hist.getUploadAttribute("files")); //$NON-NLS-1$

				// Images for observation and event
			} else if (rep.exportImages == CmsReport.ImageIntegration.EVENT) {
				if(rep.event != null) {
					if(hist == null) {
						return imageUploadItems;
					}//if
					// if selected only images related to one single event
					imageUploadItems = ThemisApplication.getExportImages(hist.getUploadAttribute("files")); //$NON-NLS-1$
				} else {
					// all images related to the current observation
					if(obs == null) {
						return imageUploadItems;
					}//if
					imageUploadItems = ThemisApplication.getExportImages(obs.getUploads(true));
				}//if

				// Images for last
			} else if(rep.exportImages == CmsReport.ImageIntegration.LAST) {
				if(obs == null) {
					return imageUploadItems;
				}//if
				imageUploadItems = ThemisApplication.getExportImages(obs.getLatestUploads(true));

			} else {
				if(obs == null) {
					return imageUploadItems;
				}//if
				imageUploadItems = ThemisApplication.getExportImages(obs.getUploads(true));
			}//if

		}//if

		return imageUploadItems;
	}//getObservationImages()

	public static ArrayList<UploadItem> getLocationImages(CmsReport rep, CmsLocation loc) {
		ArrayList<UploadItem> imageUploadItems = new ArrayList<UploadItem>();
		// check for project
		if(!ThemisApplication.getInstance().getProject().isOpen()) {
			return imageUploadItems;
		}//if

		// Uses the location flag. getImages only checks the observation flag.
		if(ThemisApplication.getInstance().getSettings().getImageForLocation()) {
			// images for location
			imageUploadItems = ThemisApplication.getExportImages(loc.getUploadAttribute("files")); //$NON-NLS-1$
		}//if

		return imageUploadItems;
	}//getLocationImages()

}//class
