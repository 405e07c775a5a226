package at.grid.themis.special.wrw.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AdditionalReferenceInfo complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AdditionalReferenceInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AccountingEntity" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="RentalObject" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalReferenceInfo", propOrder = {
    "accountingEntity",
    "rentalObject"
})
public class AdditionalReferenceInfo {

    // Field access is used, so JAXB reads and writes the fields directly and never calls these
    // getters or setters. Both elements are optional, and a null field is left out of the XML.
    @XmlElement(name = "AccountingEntity")
    protected String accountingEntity;
    // Written after AccountingEntity because propOrder fixes the sequence. propOrder lists field
    // names, so renaming this field means changing propOrder too.
    @XmlElement(name = "RentalObject")
    protected String rentalObject;

    /**
     * Gets the value of the accountingEntity property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAccountingEntity() {
        return accountingEntity;
    }

    /**
     * Sets the value of the accountingEntity property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAccountingEntity(String value) {
        this.accountingEntity = value;
    }

    /**
     * Gets the value of the rentalObject property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRentalObject() {
        return rentalObject;
    }

    /**
     * Sets the value of the rentalObject property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRentalObject(String value) {
        this.rentalObject = value;
    }

}
