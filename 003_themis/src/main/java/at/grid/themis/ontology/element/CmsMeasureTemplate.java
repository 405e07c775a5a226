/*
 * Template for a measure text under an observation template, whose parent is the first linked
 * observation template. It can take its title from an observation's measure, and it can append its
 * own measure text to an observation's measure, either by writing it into the observation or by
 * returning the combined string.
 */
package at.grid.themis.ontology.element;

public class CmsMeasureTemplate extends ThemisElement {

    
    
    @Override
    public String getSummary() {
        return "";
    }


    public long getParentId() {
        return getRelationAttribute("observationtemplate").getFirstElementId();
    }
    @Override
    public String getTitle() {
        String t = getAttributeValue("title");
        if(t == null || "".equals(t.trim()))
            t = app.getResourceText("text.noTitle", themis.getLocale());
        return t;
    }

    
    /**
     * The title is the first 100 characters of the observation's measure. A null measure gives an
     * empty title.
     */
    public void setAttributes(CmsObservation obs) {
        String measure = obs.getAttributeValue("measure");
        if(measure == null)
            measure = "";
        setAttributeValue("title", measure.substring(0, Math.min(100, measure.length()))); 
    }

    /**
     * Appends on a new line: an existing "Clean" plus template "Paint" gives "Clean\nPaint", and
     * an empty existing measure gives just "Paint". An empty template measure falls back to the
     * title.
     */
    public void applyTo(CmsObservation obs) {
        String m = obs.getAttributeValue("measure");
        if(m == null)
            m = "";
        if(m.length() > 0) {
            m += "\n";
        }
        
        String measuretext = getAttributeValue("measure");
        if(measuretext == null || "".equals(measuretext))
            measuretext = getAttributeValue("title");
        
        m += measuretext;
        obs.setAttributeValue("measure", m); 
    }
    /**
     * Same combination as applyTo, but returned instead of written. m must not be null.
     */
    public String getNewMeasureText( String m) {
        if(m.length() > 0) {
            m += "\n";
        }
        
        String measuretext = getAttributeValue("measure");
        if(measuretext == null || "".equals(measuretext))
            measuretext = getAttributeValue("title");
        
        return m + measuretext;
    }


}
