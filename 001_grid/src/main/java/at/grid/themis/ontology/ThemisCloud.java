/*
 * Static helpers that push a local file, an element's XML, a string or a new folder to a WebDAV
 * server through NextCloudWebDAV. Each one turns an IOException into a false return after showing
 * an error dialog with the exception message and printing the stack trace, so callers only check
 * the boolean.
 */
package at.grid.themis.ontology;

import at.grid.cms.element.CmsElement;
import at.grid.webdav.NextCloudWebDAV;

import java.io.File;
import java.io.IOException;

public class ThemisCloud {

	
	public static boolean uploadFile(NextCloudWebDAV webdav, File file) {
		try {
			webdav.putFile(null, file);
			return true;
		} 
		catch (IOException ex){
			ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
		    ex.printStackTrace();
		    return false;
		}
	}


	public static boolean uploadElement(NextCloudWebDAV webdav, CmsElement element) {
		// Passes a null folder to the three-argument overload.
		return uploadElement(webdav, null, element);
	}


	public static boolean uploadElement(NextCloudWebDAV webdav, String folder, CmsElement element) 
	{
		// A null element returns false without contacting the server or showing a dialog.
		if (element == null) return false;

		try {
			// The XML is zipped under a name built from element code and id: code plan with id 42
			// gives plan_42_element.xmlz.
			webdav.putStringAsZip(folder, element.toXML(), element.getElementcode() + "_" + element.getId() + "_element.xmlz");
			return true;
		} catch (IOException ex) {
			ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}


	public static boolean uploadString(NextCloudWebDAV webdav, String folder, String s, String filename) 
	{
		// A null string returns false without a dialog, while an empty string is still uploaded.
		if (s == null) return false;

		try {
			webdav.putStringAsZip(folder, s, filename);
			return true;
		} 
		catch (IOException ex){
			ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}

	
	public static boolean createFolder(NextCloudWebDAV webdav, String folder) {
		try {
			// Wraps the single folder name in the array the WebDAV call takes.
			webdav.createFolder(new String[]{folder});
			return true;
		} 
		catch (IOException ex){
			ThemisApplication.getInstance().getDialog().showErrorDialog("Die Datei kann nicht hochgeladen werden: {0}", ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}
	
}
