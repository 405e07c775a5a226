package at.grid.themis.special.wrw.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReportPositions complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReportPositions">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PositionID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ExternalRefPosID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FaultMainGroup" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FaultGroup" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FaultType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="RiskClass" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="RepairPeriod" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="LocationInfo" type="{http://www.wien.gv.at/befundung}AddressInfo"/>
 *         &lt;element name="Notes" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReportPositions", propOrder = {
    "positionID",
    "externalRefPosID",
    "faultMainGroup",
    "faultGroup",
    "faultType",
    "riskClass",
    "repairPeriod",
    "locationInfo",
    "notes"
})
public class ReportPositions {

    // PositionID through FaultType are required strings. Field access means propOrder, not these
    // accessors, decides the order of the elements.
    @XmlElement(name = "PositionID", required = true)
    protected String positionID;
    // Required here, although the element of the same name in ProcessingInfo is optional.
    @XmlElement(name = "ExternalRefPosID", required = true)
    protected String externalRefPosID;
    @XmlElement(name = "FaultMainGroup", required = true)
    protected String faultMainGroup;
    @XmlElement(name = "FaultGroup", required = true)
    protected String faultGroup;
    @XmlElement(name = "FaultType", required = true)
    protected String faultType;
    // RiskClass and RepairPeriod are optional strings. They are stored as given, with no range or
    // format check.
    @XmlElement(name = "RiskClass")
    protected String riskClass;
    @XmlElement(name = "RepairPeriod")
    protected String repairPeriod;
    // LocationInfo is required by the schema. When null it is left out of the XML, and
    // CreateReportRequest.toString prints "LocationInfo: null".
    @XmlElement(name = "LocationInfo", required = true)
    protected AddressInfo locationInfo;
    // Notes is optional and is the last element in propOrder.
    @XmlElement(name = "Notes")
    protected String notes;

    /**
     * Gets the value of the positionID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPositionID() {
        return positionID;
    }

    /**
     * Sets the value of the positionID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPositionID(String value) {
        this.positionID = value;
    }

    /**
     * Gets the value of the externalRefPosID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExternalRefPosID() {
        return externalRefPosID;
    }

    /**
     * Sets the value of the externalRefPosID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExternalRefPosID(String value) {
        this.externalRefPosID = value;
    }

    /**
     * Gets the value of the faultMainGroup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFaultMainGroup() {
        return faultMainGroup;
    }

    /**
     * Sets the value of the faultMainGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFaultMainGroup(String value) {
        this.faultMainGroup = value;
    }

    /**
     * Gets the value of the faultGroup property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFaultGroup() {
        return faultGroup;
    }

    /**
     * Sets the value of the faultGroup property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFaultGroup(String value) {
        this.faultGroup = value;
    }

    /**
     * Gets the value of the faultType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFaultType() {
        return faultType;
    }

    /**
     * Sets the value of the faultType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFaultType(String value) {
        this.faultType = value;
    }

    /**
     * Gets the value of the riskClass property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRiskClass() {
        return riskClass;
    }

    /**
     * Sets the value of the riskClass property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRiskClass(String value) {
        this.riskClass = value;
    }

    /**
     * Gets the value of the repairPeriod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRepairPeriod() {
        return repairPeriod;
    }

    /**
     * Sets the value of the repairPeriod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRepairPeriod(String value) {
        this.repairPeriod = value;
    }

    /**
     * Gets the value of the locationInfo property.
     * 
     * @return
     *     possible object is
     *     {@link AddressInfo }
     *     
     */
    public AddressInfo getLocationInfo() {
        // Returns the stored object itself, not a copy.
        return locationInfo;
    }

    /**
     * Sets the value of the locationInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link AddressInfo }
     *     
     */
    public void setLocationInfo(AddressInfo value) {
        // Stores the given AddressInfo without copying it, so later changes to that object show up
        // in this position.
        this.locationInfo = value;
    }

    /**
     * Gets the value of the notes property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Sets the value of the notes property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNotes(String value) {
        this.notes = value;
    }

}
