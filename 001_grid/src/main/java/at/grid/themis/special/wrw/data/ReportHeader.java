package at.grid.themis.special.wrw.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ReportHeader complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReportHeader">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CommunicationGUID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="OTFUUser" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PartnerID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReportingDate" type="{http://www.w3.org/2001/XMLSchema}date"/>
 *         &lt;element name="PONumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ReportStatus" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="NextDueDate" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *         &lt;element name="ExternalRefID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ObjectType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="AdditionalReferenceInfo" type="{http://www.wien.gv.at/befundung}AdditionalReferenceInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportHeader", propOrder = {
    "communicationGUID",
    "otfuUser",
    "partnerID",
    "reportingDate",
    "poNumber",
    "reportStatus",
    "nextDueDate",
    "externalRefID",
    "objectType",
    "additionalReferenceInfo"
})
public class ReportHeader {

    // Field access is used, so JAXB works on these fields, and propOrder must list field names,
    // not element names. For example, otfuUser is used rather than OTFUUser.
    @XmlElement(name = "CommunicationGUID", required = true)
    protected String communicationGUID;
    // The field is otfuUser, the element is OTFUUser, and the accessors are getOTFUUser and
    // setOTFUUser.
    @XmlElement(name = "OTFUUser", required = true)
    protected String otfuUser;
    // PartnerID is required. It is the only header field that CreateReportRequest.toString leaves
    // out.
    @XmlElement(name = "PartnerID", required = true)
    protected String partnerID;
    // Mapped to xs:date. It is required, yet CreateReportRequest.toString still checks it for null
    // before printing.
    @XmlElement(name = "ReportingDate", required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar reportingDate;
    // The field is poNumber, the element PONumber, and the accessors are getPONumber and
    // setPONumber.
    @XmlElement(name = "PONumber", required = true)
    protected String poNumber;
    @XmlElement(name = "ReportStatus", required = true)
    protected String reportStatus;
    // NextDueDate is an optional xs:date. When null it is left out of the XML and out of the
    // toString output.
    @XmlElement(name = "NextDueDate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar nextDueDate;
    @XmlElement(name = "ExternalRefID", required = true)
    protected String externalRefID;
    @XmlElement(name = "ObjectType", required = true)
    protected String objectType;
    // Optional. When null, the element is left out and CreateReportRequest.toString prints
    // "AdditionalReferenceInfo: null".
    @XmlElement(name = "AdditionalReferenceInfo")
    protected AdditionalReferenceInfo additionalReferenceInfo;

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
     * Gets the value of the otfuUser property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOTFUUser() {
        return otfuUser;
    }

    /**
     * Sets the value of the otfuUser property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOTFUUser(String value) {
        this.otfuUser = value;
    }

    /**
     * Gets the value of the partnerID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPartnerID() {
        return partnerID;
    }

    /**
     * Sets the value of the partnerID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPartnerID(String value) {
        this.partnerID = value;
    }

    /**
     * Gets the value of the reportingDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getReportingDate() {
        return reportingDate;
    }

    /**
     * Sets the value of the reportingDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setReportingDate(XMLGregorianCalendar value) {
        this.reportingDate = value;
    }

    /**
     * Dummy
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStiege() {
        // No field backs this value and it is absent from propOrder, so it never appears in the
        // XML. It always returns an empty string.
        return "";
    }

    /**
     * Dummy
     * 
     * @param stiege
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStiege(String stiege) {
    	// The argument is discarded, so nothing set here is stored or marshalled.
    	;
    }

    /**
     * Gets the value of the poNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPONumber() {
        return poNumber;
    }

    /**
     * Sets the value of the poNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPONumber(String value) {
        this.poNumber = value;
    }

    /**
     * Gets the value of the reportStatus property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReportStatus() {
        return reportStatus;
    }

    /**
     * Sets the value of the reportStatus property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReportStatus(String value) {
        this.reportStatus = value;
    }

    /**
     * Gets the value of the nextDueDate property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getNextDueDate() {
        return nextDueDate;
    }

    /**
     * Sets the value of the nextDueDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setNextDueDate(XMLGregorianCalendar value) {
        this.nextDueDate = value;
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
     * Gets the value of the objectType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * Sets the value of the objectType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectType(String value) {
        this.objectType = value;
    }

    /**
     * Gets the value of the additionalReferenceInfo property.
     * 
     * @return
     *     possible object is
     *     {@link AdditionalReferenceInfo }
     *     
     */
    public AdditionalReferenceInfo getAdditionalReferenceInfo() {
        return additionalReferenceInfo;
    }

    /**
     * Sets the value of the additionalReferenceInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link AdditionalReferenceInfo }
     *     
     */
    public void setAdditionalReferenceInfo(AdditionalReferenceInfo value) {
        this.additionalReferenceInfo = value;
    }

}
