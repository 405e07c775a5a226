package at.grid.themis.application.communication.email;

/**
 * Holds a Email Attachment
 *
 */
public class EmailAttachment {
    
     /** Attachment name */
     public String name;
     /** Attachment file path */
     public String path;
     /** Attachment file size in bytes */
     public int size;

     /**
      * Only the name is used when the attachment is shown as text.
      */
     public String toString(){
        return name;
    }
}
