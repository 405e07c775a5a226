package at.grid.themis.special.wrw.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AddressInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AddressInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Location" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Stair" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="FloorInfo" type="{http://www.wien.gv.at/befundung}FloorInfo" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddressInfo", propOrder = {
    "location",
    "stair",
    "floorInfo"
})
public class AddressInfo {

    // Location is the only required element here. The setter does not enforce this, so a null
    // value just leaves the element out, and the XML no longer matches the schema.
    @XmlElement(name = "Location", required = true)
    protected String location;
    // Stair is optional. CreateReportRequest.toString prints it as "null" when unset.
    @XmlElement(name = "Stair")
    protected String stair;
    // Nested optional type. When null, the whole FloorInfo element is left out, and
    // CreateReportRequest.toString prints "FloorInfo: null" instead of its fields.
    @XmlElement(name = "FloorInfo")
    protected FloorInfo floorInfo;

    /**
     * Gets the value of the location property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLocation() {
        return location;
    }

    /**
     * Sets the value of the location property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLocation(String value) {
        this.location = value;
    }

    /**
     * Gets the value of the stair property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStair() {
        return stair;
    }

    /**
     * Sets the value of the stair property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStair(String value) {
        this.stair = value;
    }

    /**
     * Gets the value of the floorInfo property.
     * 
     * @return
     *     possible object is
     *     {@link FloorInfo }
     *     
     */
    public FloorInfo getFloorInfo() {
        return floorInfo;
    }

    /**
     * Sets the value of the floorInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link FloorInfo }
     *     
     */
    public void setFloorInfo(FloorInfo value) {
        this.floorInfo = value;
    }

}
