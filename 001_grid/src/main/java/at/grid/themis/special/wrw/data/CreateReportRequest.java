/*
 * Holds one report request that JAXB writes to or reads from the CreateReportRequest root element.
 * It has one header, a list of positions and an optional list of attachments, emitted in the order
 * fixed by propOrder. Callers can hand over whole lists with the setters, or grow them one item at
 * a time with the add methods, which create the list on first use. toString flattens the whole
 * tree into one line of text, header first, then each position, then each attachment.
 */
package at.grid.themis.special.wrw.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CreateReportRequest complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CreateReportRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ReportHeader" type="{http://www.wien.gv.at/befundung}ReportHeader"/>
 *         &lt;element name="ReportPositions" type="{http://www.wien.gv.at/befundung}ReportPositions" maxOccurs="unbounded"/>
 *         &lt;element name="Attachments" type="{http://www.wien.gv.at/befundung}Attachments" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateReportRequest", propOrder = {
    "reportHeader",
    "reportPositions",
    "attachments"
})
@XmlRootElement(name = "CreateReportRequest", namespace = "http://www.wien.gv.at/befundung")
public class CreateReportRequest {

    // required = true marks the element as mandatory in the schema; nothing in this class checks
    // that a header was set.
    @XmlElement(name = "ReportHeader", required = true)
    protected ReportHeader reportHeader;
    // Each list entry becomes its own repeated ReportPositions element; the field stays null until
    // a list is set or a position is added.
    @XmlElement(name = "ReportPositions", required = true)
    protected List<ReportPositions> reportPositions;
    // Optional and repeatable; when this is null, no Attachments element is written.
    @XmlElement(name = "Attachments")
    protected List<Attachments> attachments;

    // Stores the caller's list itself, so later changes the caller makes to it show up here, and
    // addReportPosition appends to that same list.
    public void setReportPositions(List<ReportPositions> positions) {
    	this.reportPositions = positions;
    }
    
    // Returns null if no list was ever set or added to, unlike the lazy getter in
    // CreateReportResponse, so callers must check before iterating.
    public List<ReportPositions> getReportPositions() {
        return this.reportPositions;
    }
    
    // The ArrayList is created on the first call; a null argument is appended as a null entry, not
    // ignored.
    public void addReportPosition(ReportPositions pos) {
    	if(this.reportPositions == null) this.reportPositions = new ArrayList<ReportPositions>();
    	this.reportPositions.add(pos);
    }

    // Shares the caller's list in the same way as setReportPositions.
    public void setAttachments(List<Attachments> attachments) {
    	this.attachments = attachments;
    }

    public List<Attachments> getAttachments() {
        return this.attachments;
    }
    
    // Like addReportPosition, this creates the list lazily on the first call.
    public void addAttachment(Attachments att) {
    	if(this.attachments == null) this.attachments = new ArrayList<Attachments>();
    	this.attachments.add(att);
    }

    /**
     * Gets the value of the reportHeader property.
     * 
     * @return
     *     possible object is
     *     {@link ReportHeader }
     *     
     */
    public ReportHeader getReportHeader() {
        return reportHeader;
    }

    /**
     * Sets the value of the reportHeader property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReportHeader }
     *     
     */
    public void setReportHeader(ReportHeader value) {
        this.reportHeader = value;
    }

    // Reads reportHeader without a null check, so a header must be set before calling. Null dates
    // are left out together with their trailing separator, while a missing
    // AdditionalReferenceInfo, LocationInfo or FloorInfo is printed as "Name: null". PartnerID and
    // the attachment Type attribute are not printed.
    @Override
    public String toString() {
    	String string = "CreateReportRequest { ";
    	
    	string = string + "ReportHeader { ";
    	string = string + "CommunicationGUID: " + reportHeader.getCommunicationGUID();
    	string = string + ", ";
    	string = string + "OTFUUser: " + reportHeader.getOTFUUser();
    	string = string + ", ";
    	if(null != reportHeader.getReportingDate()) {
    		string = string + "ReportingDate: " + reportHeader.getReportingDate().toString();
    		string = string + ", ";
    	}
    	string = string + "PONumber: " + reportHeader.getPONumber();
    	string = string + ", ";
    	// getStiege always returns an empty string, so this part always reads "Stiege: " with
    	// nothing after it.
    	string = string + "Stiege: " + reportHeader.getStiege();
    	string = string + ", ";
    	string = string + "ReportStatus: " + reportHeader.getReportStatus();
    	string = string + ", ";
    	if(null != reportHeader.getNextDueDate()) {
    		string = string + "NextDueDate: " + reportHeader.getNextDueDate().toString();
    		string = string + ", ";
    	}
    	string = string + "ExternalRefID: " + reportHeader.getExternalRefID();
    	string = string + ", ";
    	string = string + "ObjectType: " + reportHeader.getObjectType();
    	string = string + ", ";
    	if(null != reportHeader.getAdditionalReferenceInfo()) {
            AdditionalReferenceInfo info = reportHeader.getAdditionalReferenceInfo();
            string = string + "AdditionalReferenceInfo { ";
            string = string + "AccountingEntity: " + info.getAccountingEntity();
            string = string + ", ";
            string = string + "RentalObject: " + info.getRentalObject();
            string = string + " } ";
    	}
    	else
    	{
    		string = string + "AdditionalReferenceInfo: null";
    	}
    	string = string + " } ";
    	
    	// Each position is preceded by ", ", so two positions follow the header as " } ,
    	// ReportPosition { ... } , ReportPosition { ... } ".
    	if(reportPositions != null) {
    		for(ReportPositions pos : reportPositions) {
    			string = string + ", ";
    			string = string + "ReportPosition { ";
    			string = string + "PositionID: " 		+ pos.getPositionID();
    			string = string + ", ";
    			string = string + "ExternalRefPosID: " 	+ pos.getExternalRefPosID();
    			string = string + ", ";
    			string = string + "FaultMainGroup: " 	+ pos.getFaultMainGroup();
    			string = string + ", ";
    			string = string + "FaultGroup: " 		+ pos.getFaultGroup();
    			string = string + ", ";
    			string = string + "FaultType: " 		+ pos.getFaultType();
    			string = string + ", ";
    			string = string + "RiskClass: " 		+ pos.getRiskClass();
    			string = string + ", ";
    			string = string + "RepairPeriod: " 		+ pos.getRepairPeriod();
    			string = string + ", ";
    			
            	if(null != pos.getLocationInfo()) {
            		AddressInfo info = pos.getLocationInfo();
            		string = string + "LocationInfo { ";
                    string = string + "Location: " + info.getLocation();
                    string = string + ", ";
                    string = string + "Stair: " + info.getStair();
                    string = string + ", ";
        	    	if(null != info.getFloorInfo()) {
        	    		FloorInfo floor = info.getFloorInfo();
        	    		string = string + "FloorInfo { ";
        	            string = string + "Floor: " + floor.getFloor();
        	            string = string + ", ";
        	            string = string + "SpecialFloor: " + floor.getSpecialFloor();
        	            string = string + " } ";
        	    	}
        	    	else
        	    	{
        	    		string = string + "FloorInfo: null";
        	    	}
                    string = string + " } ";
            	}
            	else
            	{
            		string = string + "LocationInfo: null";
            	}
    	    	string = string + ", ";
    	    	string = string + "Notes: " + pos.getNotes();
    	    	string = string + " } ";
    		}
    	}
    	
    	if(attachments != null) {
    		for(Attachments att : attachments) {
    			string = string + ", ";
    			string = string + "Attachments { ";
    			// Arrays.toString prints the raw bytes as signed decimal numbers, so bytes 1 and
    			// -2 become "[1, -2]", and a null array prints "null".
    			string = string + "Base64Content: " + Arrays.toString(att.getBase64Content());
    			string = string + ", ";
    			string = string + "MimeType: " + att.getMimeType();
    			string = string + ", ";
    			string = string + "Name: " + att.getName();
    			string = string + " } ";
    		}
    	}
    	
    	// Closes the outer brace; with no positions and no attachments, the text ends in " }  }"
    	// right after the header fields.
    	string = string + " }";
    	
    	return string;
    }
}
