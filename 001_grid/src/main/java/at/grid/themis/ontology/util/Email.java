/*
 * Plain mutable holder for one mail message filled from JavaMail data: public fields for
 * addresses, dates, subject, body and attachments, plus a header map reached through putHeader and
 * getHeader.
 */
package at.grid.themis.ontology.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.mail.Address;

/**
 *
 * JavaMail-API wrapper for simplified handling  (especially attachments)
 *
 */
public class Email
{
    public String messageId;
    public String inReplyTo;
    public Date sent;
    public Date received;

    public String from;
    public List<String> to = new ArrayList<>();
    public List<String> cc = new ArrayList<>();
    public String subject;
    public String body;
    public List<EmailAttachment> attachments = new ArrayList<>();

    public HashMap<String, String> header = new HashMap<>();


    /**
     * takes array (source: JavaMail) but stores only first element
     *
     * @param froms
     */
    public void setFrom(Address[] froms)
    {
        // Only the first address is kept; an empty array leaves from unchanged.
        if (froms.length > 0) from = froms[0].toString();
    }

    public void putHeader(String key, String val)
    {
        header.put(key, val);
    }

    public String getHeader(String key)
    {
        // Returns null for a header that was never put; keys match case-sensitively.
        return header.get(key);
    }

}
