/*
 * Project element that keeps its title and an admin username as attributes. An empty stored title
 * falls back to the name of the current project's folder, taken from the application singleton.
 * The admin user is set from the current user after creation, and on load from the creator id if
 * the attribute is missing.
 */
package at.grid.themis.ontology.element;

import at.grid.themis.ontology.ThemisApplication;

import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;

public class CmsProject extends ThemisElement {

	public String getSummary() {
		return "";
	}
	
	public void setProjectTitle(String t) {
		setAttributeValue("projecttitle", t);
	}

	@Override
	public String getTitle() {
		String t = getAttributeValue("projecttitle"); 
		if ("".equals(t)) t = ThemisApplication.getInstance().getProject().getProjectFolder().getName();
		return t;
	}
	
	@Override
	public void postCreate() {
		setAttributeValue("adminuser", getProject().getUser().getUsername());
	}
	
	@Override
	public void postLoad() {
		if (!hasAttributeValue("adminuser")) {
			long userid = getCreatorId();
			String username = getProject().getDatastorage().checkUser(userid);
			setAttributeValue("adminuser", username);
		}
	}
	
	public void updateUploads(Document doc, ZipFile zip) {
		if (doc == null) return;
		Element eleData = doc.getRootElement().getChild("data");
		// Both uploads are read from children of the document's data element, with their files
		// taken from the given zip.
		getUploadAttribute("projectimage").setValue(eleData.getChild("projectimage"), zip);
		getUploadAttribute("projectlogo").setValue(eleData.getChild("projectlogo"), zip);
	}

}
