package at.grid.themis.ontology.element;

import at.grid.cms.content.UploadItem;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class CmsInfo extends ThemisElement {

    @Override
    public String getSummary() {
        return getAttributeValue("comment");
    }

    @Override
    public String getTitle() {
        return getAttributeValue("title");
    }

    /**
     * A file that opens is also recorded as the project's changed file. A read failure shows an
     * error dialog instead of throwing.
     */
    public void showInfo() {
        Desktop desktop = Desktop.getDesktop();

        UploadItem item = getUploadAttribute("files").getFirstUploadItem();
        if( item != null && item.getFile().exists()) {
            try {
                desktop.open(item.getFile());
                themis.getProject().setChangedFile(item.getFile());
            } catch (IOException ex) {
                themis.getDialog().showErrorDialog("error.cannot-read-file", item.getFile().getAbsolutePath() );
            } 
        } else {
            String txt = getAttributeValue("comment");
            if(txt != null) {
                // Only the first line is used, so a comment with a URL on line one and notes below
                // it browses just the URL.
                txt = txt.split("\n")[0]; //to prevent multi line

                if((txt.toLowerCase().startsWith( "http://") || txt.toLowerCase().startsWith( "https://"))) {
                    // When the platform cannot browse, nothing happens and no error is shown.
                    if (desktop.isSupported(Desktop.Action.BROWSE)) {
                        try {
                            desktop.browse(new URI(txt));
                        } catch (URISyntaxException | IOException ex) {
                            themis.getDialog().showErrorDialog("error.cannot-read-file", txt);
                        }
                    }
                }
            }
        }

    }    
    

    @Override
    protected void preSave() {
        super.preSave(); 
        // The hasfiles flag is recomputed on every save from the current uploads.
        getBooleanAttribute("hasfiles").setValue(getUploadAttribute("files").hasUploads());
        
        // With no current event, the info stays unlinked. Otherwise it is added to that event's
        // relation and registered as modified in the event.
        CmsEvent currentEvent = themis.getProject().getCurrentEvent();
        if(currentEvent != null) {
            getRelationAttribute("event").add(currentEvent);
            currentEvent.addModifiedElement(this);
        }
        
    }
    
    
    
    @Override
    public String toString() {
        return getTitle();
    }
    
    
}
