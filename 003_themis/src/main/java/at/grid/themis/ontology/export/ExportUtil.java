/*
 * Picks the uploaded files to include as images in an exported report, choosing between an
 * observation's uploads, a history entry's files and a location's files. The report specification
 * and the project settings decide the source, and every list comes from
 * ThemisApplication.getExportImages. All three methods first check that the current project is
 * open.
 */
package at.grid.themis.ontology.export;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;

import java.util.ArrayList;

/**
 * a few util functions to get the images to be exported
 *
 */
public class ExportUtil {

	/**
	 * return the correct images for the observation (with histories), or the location
	 */
	public static ArrayList<UploadItem> getImages(ReportSpecification rep, CmsLocation loc, CmsObservation obs, CmsHistory hist) {
		
		// Stays null, not an empty list, when the project is not open, so callers of this method
		// get null in that case.
		ArrayList<UploadItem> imageUploadItems=null;
		
		if (!ThemisApplication.getInstance().getProject().isOpen()) return imageUploadItems;

		// Images kept on observations: an export with histories takes the history's files; EVENT
		// mode takes them only when the report names an event, else all observation uploads; LAST
		// takes the latest uploads; any other mode takes all uploads. Images kept on locations
		// come from the location's files.
		if (ThemisApplication.getInstance().getSettings().getImageForObservation()) {
			if (rep.exportWithHistories) {
				
				
				imageUploadItems=ThemisApplication.getExportImages(hist.getUploadAttribute("files"));			
			} else {
				if (rep.exportImages==ReportSpecification.ImageIntegration.EVENT) {
					if (rep.event!=null)
					imageUploadItems=ThemisApplication.getExportImages(hist.getUploadAttribute("files"));
					else imageUploadItems=ThemisApplication.getExportImages(obs.getUploads(true));
				} else {
					if (rep.exportImages==ReportSpecification.ImageIntegration.LAST) {
						imageUploadItems=ThemisApplication.getExportImages(obs.getLatestUploads(true));			
					} else {
						imageUploadItems=ThemisApplication.getExportImages(obs.getUploads(true));
					}
				}
			}
		} else {
			imageUploadItems=ThemisApplication.getExportImages(loc.getUploadAttribute("files"));
		}	
		
		return imageUploadItems;
		
	}
	
	public static ArrayList<UploadItem> getObservationImages(ReportSpecification rep, CmsObservation obs, CmsHistory hist) {
		
		ArrayList<UploadItem> imageUploadItems=new ArrayList<UploadItem>();
		
		if (!ThemisApplication.getInstance().getProject().isOpen()) return imageUploadItems;
				

		// Same choice as getImages, but the list stays empty when images are kept on locations
		// instead of falling back to the location's files.
		if (ThemisApplication.getInstance().getSettings().getImageForObservation()) {
			if (rep.exportWithHistories) {
				
				
				imageUploadItems=ThemisApplication.getExportImages(hist.getUploadAttribute("files"));			
			} else {
				if (rep.exportImages==ReportSpecification.ImageIntegration.EVENT) {
					if (rep.event!=null)
					imageUploadItems=ThemisApplication.getExportImages(hist.getUploadAttribute("files"));
					else imageUploadItems=ThemisApplication.getExportImages(obs.getUploads(true));
				} else {
					if (rep.exportImages==ReportSpecification.ImageIntegration.LAST) {
						imageUploadItems=ThemisApplication.getExportImages(obs.getLatestUploads(true));			
					} else {
						imageUploadItems=ThemisApplication.getExportImages(obs.getUploads(true));
					}
				}
			}
		}
		
		return imageUploadItems;
		
	}
	
	/**
	 * return the images of the location, if images are kept at the location
	 */
	public static ArrayList<UploadItem> getLocationImages(ReportSpecification rep, CmsLocation loc) {
		
		ArrayList<UploadItem> imageUploadItems=new ArrayList<UploadItem>();
		
		if (!ThemisApplication.getInstance().getProject().isOpen()) return imageUploadItems;
				

		// Decided by the location setting itself, not by the negation of the observation setting.
		if (ThemisApplication.getInstance().getSettings().getImageForLocation()) {
			imageUploadItems=ThemisApplication.getExportImages(loc.getUploadAttribute("files"));
		}	
		
		return imageUploadItems;
		
	}
	
}
