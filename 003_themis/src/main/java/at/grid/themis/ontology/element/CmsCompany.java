package at.grid.themis.ontology.element;

public class CmsCompany extends ThemisElement {

	@Override
	public String getSummary() {
		String email = getAttributeValue("email");
		String tel = getAttributeValue("tel");
		return tel + ((hasAttributeValue("email") && hasAttributeValue("tel")) ? ", " : "") + email;
	}

	@Override
	public String getTitle() {
		return getAttributeValue("name");
	}

	public String getEmail() {
		return getAttributeValue("email");
	}

	@Override
	public void preSave() {
		// With a current event, saving links the company to that event and records it there as
		// modified.
		super.preSave();
		CmsEvent currentEvent = themis.getProject().getCurrentEvent();
		if (currentEvent != null) {
			// create link between company and event
			getRelationAttribute("event").add(currentEvent);
			// add the company to the modified elements of the current event
			currentEvent.addModifiedElement(this);
		}
	}
}
