/*
 * Base for project elements that adds a license check and event tracking to saving, and keeps the
 * last Properties given to setAttributes so they can be applied again later. It also renders the
 * element's UUID and its visible data attributes as blocks headed by a line of the form
 * ##elementcode.attributecode##.
 */
package at.grid.themis.ontology.element;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisLogger;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.license.ThemisLicense;

import java.util.Properties;

public abstract class ThemisElement extends CmsElement {

	Properties props;

	protected ThemisApplication themis = ThemisApplication.getInstance();
	
	@Override
	public boolean save(boolean forcesave, boolean ignoreRelations) {
		// With too low a license the save is refused before anything is written, and false is
		// returned.
		if (ThemisLicense.isLessThanSpecialApplication(themis)) {
			ThemisLogger.logger.severe("Cannot save element, no license to edit content");
			return false;
		}
		// The MD5 is taken before saving so that hasChanged can tell whether this save altered the
		// content. Only then is an event reference added, and only when the current event id is
		// above zero.
		String oldMD5 = getMD5();
		if (super.save(forcesave, ignoreRelations)) {
			if (hasChanged(oldMD5)) {
				long eventId = getProject().getCurrentEventId();
				if (eventId > 0) getProject().getDatastorage().addEventReference(eventId, getId());
			}
			return true;
		}
		return false;
	}
	
	@Override
	public void setAttributes(Properties props) {
		super.setAttributes(props);
		this.props = props;
	}
	
	/**
	 * Reapplies the properties kept by the last setAttributes call. It does nothing if none were
	 * ever set.
	 */
	public void setAttributesFromProperties() {
		if (props != null) setAttributes(props);
	}	
	
	protected ThemisProject getProject() {
		return (ThemisProject)getApplication();
	}

	protected ThemisApplication getThemisApplication() {
		return ThemisApplication.getInstance();
	}

	public String toFormattedString() {
		StringBuilder sb = new StringBuilder();
		sb.append("##")
		.append(getElementcode())
		.append(".")
		.append("uuid")
		.append("##\n")
		.append(getUUID().toString())
		.append("\n");
		for (CmsAttribute att : getDataAttributes()) {
			if (!att.isOfType(17) && !att.isHidden()) {
				sb.append("##")
				.append(getElementcode())
				.append(".")
				.append(att.getCode())
				.append("##\n")
				.append(att.getValue())
				.append("\n");
			}
		}
		return sb.toString();
	
	}

}
