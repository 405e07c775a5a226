/*
 * A project element that takes its title from "projecttitle", falling back to the open project's
 * folder name. It records the admin user when the element is created and fills it in on load when
 * it is missing. updateUploads refreshes the project image and logo from the "data" child of an
 * XML document's root, reading any contents from a zip. Three script attributes are split into
 * trimmed, non-blank command lists.
 */
package at.grid.themis.ontology.element;

import at.grid.themis.ontology.ThemisApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;

public class CmsProject extends ThemisElement {

	@Override
	public String getSummary() {
		return "";
	}

	public void setProjectTitle(String t) {
		setAttributeValue("projecttitle",t);
	}
	

	@Override
	public String getTitle() {
		String t=getAttributeValue("projecttitle");
		// Only an exact empty string falls back to the folder name; any other value is returned
		// unchanged.
		if ("".equals(t)) {
			t=ThemisApplication.getInstance().getProject().getProjectFolder().getName();
		}
		return t;
	}

	@Override
	public void postCreate() {
		setAttributeValue("adminuser",getProject().getUser().getUsername());
	}
	@Override
	public void postLoad() {
		if (!hasAttributeValue("adminuser")) {
			// Elements that were saved without "adminuser" get the name that the datastorage
			// resolves from the creator id.
			String username=getProject().getDatastorage().checkUser(getCreatorId());
			setAttributeValue("adminuser",username);
		}
	}

	public void updateUploads(Document doc, ZipFile zip) {
		if (doc==null)
			return;
		Element eleData=doc.getRootElement().getChild("data");
		
		getUploadAttribute("projectimage").setValue(eleData.getChild("projectimage"),zip);
		getUploadAttribute("projectlogo").setValue(eleData.getChild("projectlogo"),zip);
	}

	public List<String> getPostOpenCommands() {
		return getCommands(getAttributeValue("postopen"));
	}
	public List<String> getPostCloseCommands() {
		return getCommands(getAttributeValue("postclose"));
	}
	public List<String> getPreCloseCommands() {
		return getCommands(getAttributeValue("preclose"));
	}

	/**
	 * Splits on "\n" and trims each line, so "\r" endings are stripped too. For example, "a\n  \n
	 * b \r" gives [a, b].
	 */
	private List<String> getCommands(String script) {
		if (script == null || "".equals(script.trim()))
			return new ArrayList<String>();
		String[] split = script.split("\n");
		if (split==null)
			return new ArrayList<String>();
		ArrayList<String> commands=new ArrayList<String>();
		for (String cmd : split) {
			if (!"".equals(cmd.trim()))
				commands.add(cmd.trim());
		}
		return commands;
	}

}
