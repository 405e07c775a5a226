/*
 * Turns project data (keytables, the project element, settings and single elements with their
 * upload files) into named entries handed to the abstract write methods, which subclasses
 * implement together with close and cancel. Each content method builds XML with JDOM, passes the
 * text to write(filename, content) and mostly returns an MD5 digest that callers can keep
 * alongside the output. Upload files that are not found on disk do not stop the output; a message
 * with their absolute path is added to the errors list instead.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * helper class to write project elements
 */
public abstract class ThemisFileOutputter {

	/**
	 * Both are taken once, when the outputter is created, so it writes whichever project the
	 * application holds at that moment.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = app.getProject() ;
	protected ArrayList<String> errors = new ArrayList<String>() ;
	protected ArrayList<String> entries = new ArrayList<String>() ;
		
	public abstract void close() ;
	
	public abstract void cancel() ;
	
	/**
	 * errors that have been encountered so far.
	 * @return
	 */
	public ArrayList<String> getErrors() {
		// Returns the live list, not a copy, so messages added later also show up in a list
		// obtained earlier.
		return errors ;
	}
	
	/**
	 * entries that have been added so far
	 * @return
	 */
	public ArrayList<String> getEntries() {
		return entries ;
	}
	
	public abstract void write(String filename, String content) ;

	public abstract void write(String filename, File content, String elementCode) ;

	/**
	 * Keytables are nested under one keytables root in the order given by getKeytableNames; the
	 * returned MD5 is taken over the exact XML string that was written.
	 */
	public String writeKeytables() {
		Element keytablesElement = new Element("keytables");
		List<String> keytableNames = project.getKeytableNames();
		for (String keytablename : keytableNames) {
			keytablesElement.addContent(project.getKeytable(keytablename).toXMLElement());
		}
		String xml = Util.toXml(keytablesElement);
        write("keytables.xml", xml);
		return Util.md5(xml);
	}

	/**
	 * Only the first upload item of projectimage and projectlogo is written, each under its own
	 * file name and the element code "project".
	 */
	public void writeProject() {
		write("project.xml", project.getProjectElement().toXML());
		// add project files (images, logos...)
		UploadItem projectImage = project.getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
		if (projectImage != null) this.write(projectImage.getFile().getName(), projectImage.getFile(), "project");
		UploadItem projectLogo = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItem();
		if (projectLogo != null) this.write(projectLogo.getFile().getName(), projectLogo.getFile(), "project");
	}	

	/**
	 * The returned value is the MD5 from getProjectSettingsMD5, not a digest of the
	 * settings.properties or settings.xml text written here.
	 */
	public String writeSettings() {
		String projectProperties = project.getProjectPropertiesAsString();
		write("settings.properties", projectProperties);
		Document doc = app.getSettings().getSettingsAsCopy() ;
		// server, report and report spec settings are not written
		if ( (doc.getRootElement().getChild("project") != null) && (doc.getRootElement().getChild("project").getChild("server") != null) )
		    doc.getRootElement().getChild("project").removeChild("server");
		if (doc.getRootElement().getChild("project") != null) {
		    doc.getRootElement().getChild("project").removeChild("report") ;
		    doc.getRootElement().getChild("project").removeChild("reportspec") ;
		}
		write("settings.xml", Util.toXml(doc)) ;
		return app.getSettings().getProjectSettingsMD5();
	}
	
	/**
	 * Progress is reported before each load with a running number, e.g. counter 5 and three ids
	 * gives 5, 6, 7. Cancellation is checked only after an element is written, so on cancel the
	 * returned MD5 list matches the ids written so far, in the same order.
	 */
	public ArrayList<String> writeElements(ArrayList<Long> ids, boolean withUpload, ProgressHandler ph, int counter) {
		ArrayList<String> md5s = new ArrayList<String>() ;
		for (long id : ids) {
			if (ph!=null) {
				ph.progress(counter);
				counter++;
			}
			CmsElement ele = project.loadElement(id, project.getUser());
			md5s.add(ele.getMD5()) ;
			write(ele, withUpload, false, null) ;
			if (ph != null && ph.isCancelled()) break ;
		}
		return md5s ;		
	}

	public String write(CmsElement ele, boolean withUpload, CmsEvent ev) {
		write(ele, withUpload, false, ev);
		return ele.getMD5();
	}	
	
	public String write(CmsElement ele, boolean withUpload, boolean withImages, CmsEvent ev) {
		if (ele == null) return null;
		boolean resetUploadAttributeVirtual = false;		
		// An element counts as modified if the event reports a change to it; an observation also
		// counts if it was controlled in that event, with -1 used as the event id when ev is null.
		boolean modified = (ev != null) && (ev.isModifiedWithinEvent(ele.getId()));

		if ((ele instanceof CmsObservation) && (!modified)) modified = ((CmsObservation)ele).isControlledInEvent(ev == null ? -1 : ev.getId());
		// if images are requested, write images in addition to other upload attributes
		if (withImages && (
		        (app.getSettings().getImageForObservation() && "observation".equals(ele.getElementcode())) 
		        ||
		        (app.getSettings().getImageForLocation() && "location".equals(ele.getElementcode()))	        
		    )) {
			ele.getAttribute("files").setVirtual(false);
			resetUploadAttributeVirtual = true;				
			ArrayList<UploadItem> uploads;
			if (ele instanceof CmsObservation) uploads = ((CmsObservation)ele).getUploads(false);
			else if (ele instanceof CmsLocation) uploads = ((CmsLocation)ele).getUploads();
			else uploads = new ArrayList<UploadItem>() ;
			for (UploadItem item : uploads) {
			    if (item.getFile().isFile()) {
			        write(item.getFile().getName(), item.getFile(), ele.getElementcode());
					if (ele.getUploadAttribute("files").getUploadItemById(item.getId()) == null) ele.getUploadAttribute("files").addUpload(item);
			    }
			    else errors.add(project.getResourceText("error.zip.file-not-found")+": "+item.getFile().getAbsolutePath()) ;
			}
		}
		// now element can be written as XML
		Element xmlElement = ele.toJDOMElement();		
		// The modified marker exists only in the exported XML; the element itself is not changed.
		if (modified) xmlElement.setAttribute("modified", "true");		
		// the element id is part of the filename so that each element gets its own entry
		write(ele.getElementcode()+"_"+ele.getId()+"_element.xml", Util.toXml(xmlElement));
		// reset image state if necessary
		if (("observation".equals(ele.getElementcode())) || ("location".equals(ele.getElementcode()))) ele.getAttribute("files").setVirtual(true);
		// upload attributes must only be sent if the respective client setting is enabled
		if (withUpload) {
			// For observations and locations "files" has just been set back to virtual, so their
			// image files are written only through the withImages branch above.
			for (UploadAttribute att : ele.getUploadAttributes()) {
				if (att.isVirtual()) continue; // skip items in virtual attributes
			
				for (UploadItem item : att.getUploadItems()) {
					if (item.getFile().isFile()) {
						write(item.getFile().getName(), item.getFile(), ele.getElementcode());
					}
				    else errors.add(project.getResourceText("error.zip.file-not-found")+": "+item.getFile().getAbsolutePath()) ;
				}
			}
			// in addition to the upload attributes of this element, upload attributes from subelements are written	
			for (RelationAttribute att : ele.getRelationAttributes()) {
				// Upload files of subelements are written under the subelement's own element code,
				// and their upload attributes are not checked for the virtual flag.
				if (att.isSubelement()) {
					for (CmsElement ele2 : att.getFullElements()) {
						for (UploadAttribute att2 : ele2.getUploadAttributes()) {
							for (UploadItem item2 : att2.getUploadItems()) {
								if (item2.getFile().isFile()) write(item2.getFile().getName(), item2.getFile(), ele2.getElementcode());
								else errors.add(project.getResourceText("error.zip.file-not-found")+": "+item2.getFile().getAbsolutePath()) ;
							}
						}
					}
				}
			}
		}
		// The MD5 is read after the upload items may have been added to "files"; a null element
		// gives null.
		return ele.getMD5();
	}
	
}
