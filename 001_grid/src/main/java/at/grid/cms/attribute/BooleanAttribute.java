/*
 * Holds a yes/no attribute as a boolean, set from form text or a database record. It is written
 * back as display text ("X" or empty), an SQL literal or an HTML checkbox.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;

import java.util.logging.Level;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class BooleanAttribute extends CmsAttribute {

    private boolean value = false;

    public BooleanAttribute(CmsApplication app, CmsElement parent, Element xml ) throws DataConversionException  {
        super(app, parent, xml);
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        value = ((BooleanAttribute)att).value;
    }


    @Override
    public String getValue() {
        return value?"X":"";
    }

     @Override
    public String getDatabaseValue() {
        // Derby storage, recognised by class name, gets 't' or 'f'; any other store gets 'true' or
        // 'false', quotes included.
        String dbvalue = null;
        if (app.getDatastorage().getClass().getName().endsWith("DerbyDatastorage"))
            dbvalue = "'"+(value?"t":"f")+"'";
        else
            dbvalue = "'"+(value?"true":"false")+"'";
        return dbvalue;
    }
    
    @Override
    public boolean hasValue() {
        // Always true, so false also counts as a set value.
        return true;
    }
    
    public boolean isSet() {
        return value;
    }

    @Override
    public void clear() {
        value = false;
    }

    @Override
    public int getType() {
        return CmsAttribute.BOOLEAN;
    }

    @Override
    public void setValue(String value) {
        // Only null, empty, "-", "nein", "false", "f" and "no" in any case give false; "0" or "X"
        // give true.
        if (value==null || "".equals(value) || "-".equalsIgnoreCase(value)|| "nein".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)|| "f".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value))
            this.value = false;
        else
            this.value = true;
    }
    
    public void setValue(boolean f) {
       this.value = f; 
    }
    

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
       try {
           // Derby reads the bare code, and only "t" or "f" change the value. Other stores read
           // element code plus code, defaulting to false. Any exception sets false and is logged.
           if (app.getDatastorage().getClass().getName().endsWith("DerbyDatastorage")) {
               String dbvalue = rs.getString(code);
                if (dbvalue.equalsIgnoreCase("f"))
                    value = false;
                else if (dbvalue.equalsIgnoreCase("t"))
                    value = true;
            }
            else
                value = rs.getBoolean(parent.getElementcode()+code, false);
           
       } catch (Exception e) {
           value = false;
           getApplication().getLogger().log(Level.SEVERE,e.getMessage(),e);
       }
    }
    
    /**
     * Return true if this value is accepted as value for this attribute
     * @param value
     * @return 
     */
    @Override
    public boolean checkValue(String value){
        return true;
    }
    
    @Override
    protected String getHTMLedit(String name, String js) {
        StringBuffer html = new StringBuffer();
        
        // Browsers send nothing for an unchecked box; this hidden field is always sent.
        html.append("<input type=\"hidden\" name=\"" + name + "_checkbox\" value=\"yes\"> ");
        html.append("<input type=\"checkbox\" id=\"cms_"+name+"\" name=\"" + name + "\" ");
        if (value) html.append("checked=\"checked\"");
        html.append("/>");
             
        return html.toString();
    }
}
