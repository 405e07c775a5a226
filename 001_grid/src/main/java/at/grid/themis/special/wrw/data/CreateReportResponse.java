package at.grid.themis.special.wrw.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CreateReportResponse complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CreateReportResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ProcessingOK" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="IsDuplicate" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="CommunicationGUID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ExternalRefID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReportID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ProcessingInfo" type="{http://www.wien.gv.at/befundung}ProcessingInfo" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateReportResponse", propOrder = {
    "processingOK",
    "isDuplicate",
    "communicationGUID",
    "externalRefID",
    "reportID",
    "processingInfo"
})
@XmlRootElement(name="CreateReportResponse", namespace = "http://www.wien.gv.at/befundung")
public class CreateReportResponse {

    // A primitive boolean cannot be null, so ProcessingOK is always written and defaults to false.
    @XmlElement(name = "ProcessingOK")
    protected boolean processingOK;
    // The field is named isDuplicate, with getter isDuplicate() and setter setIsDuplicate. With
    // field access the XML name comes only from this annotation.
    @XmlElement(name = "IsDuplicate")
    protected boolean isDuplicate;
    // CommunicationGUID and ExternalRefID are required. A null value is simply left out, which the
    // schema does not allow.
    @XmlElement(name = "CommunicationGUID", required = true)
    protected String communicationGUID;
    @XmlElement(name = "ExternalRefID", required = true)
    protected String externalRefID;
    // ReportID is optional and may stay null.
    @XmlElement(name = "ReportID")
    protected String reportID;
    // Stays null until getProcessingInfo is first called. There is no setter, so entries are added
    // through the returned list.
    @XmlElement(name = "ProcessingInfo")
    protected List<ProcessingInfo> processingInfo;

    /**
     * Gets the value of the processingOK property.
     * 
     */
    public boolean isProcessingOK() {
        return processingOK;
    }

    /**
     * Sets the value of the processingOK property.
     * 
     */
    public void setProcessingOK(boolean value) {
        this.processingOK = value;
    }

    /**
     * Gets the value of the isDuplicate property.
     * 
     */
    public boolean isDuplicate() {
        return isDuplicate;
    }

    /**
     * Sets the value of the isDuplicate property.
     * 
     */
    public void setIsDuplicate(boolean value) {
        this.isDuplicate = value;
    }

    /**
     * Gets the value of the communicationGUID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCommunicationGUID() {
        return communicationGUID;
    }

    /**
     * Sets the value of the communicationGUID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCommunicationGUID(String value) {
        this.communicationGUID = value;
    }

    /**
     * Gets the value of the externalRefID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExternalRefID() {
        return externalRefID;
    }

    /**
     * Sets the value of the externalRefID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExternalRefID(String value) {
        this.externalRefID = value;
    }

    /**
     * Gets the value of the reportID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReportID() {
        return reportID;
    }

    /**
     * Sets the value of the reportID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReportID(String value) {
        this.reportID = value;
    }

    /**
     * Gets the value of the processingInfo property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the processingInfo property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProcessingInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProcessingInfo }
     * 
     * 
     */
    public List<ProcessingInfo> getProcessingInfo() {
        // Creates an empty list on first call, so this getter never returns null.
        if (processingInfo == null) {
            processingInfo = new ArrayList<ProcessingInfo>();
        }
        return this.processingInfo;
    }

    @Override
    public String toString() {
    	
        String string = "CreateReportResponse { ";

        string = string + "ProcessingOK: " + (this.processingOK ? "true" : "false");
        string = string + ", ";
        string = string + "IsDuplicate: " + (this.isDuplicate ? "true" : "false");
        string = string + ", ";
        string = string + "CommunicationGUID: " + this.communicationGUID;
        string = string + ", ";
        string = string + "ExternalRefID: " + this.externalRefID;
        string = string + ", ";
        string = string + "ReportID: " + this.reportID;
    	
    	// Calling the getter creates an empty list as a side effect. An empty list marshals to no
    	// elements, so the XML output does not change.
    	List<ProcessingInfo> listProcessingInfo = this.getProcessingInfo();
    	for(ProcessingInfo info : listProcessingInfo) {
    		// Null entries in the list are skipped and not printed.
    		if(info != null) {
    	    	string = string + ", ";
    	    	string = string + "ProcessingInfo { ";
    	    	string = string + "Type: " + info.getType();
    	    	string = string + ", ";
    	    	string = string + "ID: " + info.getID();
    	    	string = string + ", ";
    	    	string = string + "Number: " + info.getNumber();
    	    	string = string + ", ";
    	    	string = string + "Description: " + info.getDescription();
    	    	string = string + ", ";
    	    	string = string + "PositionID: " + info.getPositionID();
    	    	string = string + ", ";
    	    	string = string + "ExternalRefPosID: " + info.getExternalRefPosID();
    	    	string = string + " }";
    		}
    	}
    	
    	string = string + " }";
    	
    	return string;
    }
}
