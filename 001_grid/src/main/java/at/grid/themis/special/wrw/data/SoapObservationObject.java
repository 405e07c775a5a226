/*
 * Carries one observation's title, number, description and id as a flat object, built either from
 * a CmsObservation or from a DataRecord row. Both factories start with transferred set to false.
 */
package at.grid.themis.special.wrw.data;

import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;

public class SoapObservationObject {
	
	/**
	 * False after either factory; only setTransferred changes it.
	 */
	private boolean transferred;
	private String title;
	private String number;
	private String description;
	private long observationId;
	

	/**
	 * Calls observation.getLocation() without a null check, so the observation must have a
	 * location.
	 */
	public static SoapObservationObject fromObservation( CmsObservation observation) {
		SoapObservationObject result = new SoapObservationObject();
		result.setTransferred( false);
		
		result.setTitle( observation.getTitle());
		CmsLocation location = observation.getLocation();
		// Joins the location's number and the observation's number with a dot, so location "3" and
		// observation "12" give "3.12".
		result.setNumber( location.getAttributeValue( "number") + "." + observation.getAttributeValue( "number"));
		result.setDescription( observation.getSummary());
		result.setObservationId( observation.getId());
		return result;
	}


	/**
	 * Expects the row to carry the already joined "fullnumber" and the other named columns; the
	 * number is not rebuilt from its parts here.
	 */
	public static SoapObservationObject fromRecord( DataRecord rec) {
		SoapObservationObject result = new SoapObservationObject();
		result.setTransferred( false);
		result.setTitle( rec.getString( "observationtitle"));
		result.setNumber( rec.getString( "fullnumber"));
		result.setDescription( rec.getString( "observationdescription"));
		result.setObservationId( rec.getLong( "observationid"));
		return result;
	}

	public boolean isTransferred() {
		return transferred;
	}

	public void setTransferred(boolean transferred) {
		this.transferred = transferred;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getObservationId() {
		return observationId;
	}

	public void setObservationId(long observationId) {
		this.observationId = observationId;
	}
}
