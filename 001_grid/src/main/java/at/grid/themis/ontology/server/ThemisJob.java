/*
 * Models a work job that is stored as an XML document. toXml writes the title, due date, status,
 * user, access code, responsible and history list under a themisjob root, and fromXml reads the
 * same elements back into the fields. The nested Status enum maps each status to its lower-case
 * code and to one of three server folders, and JobHistory records one timestamped status change.
 * Dates go through Util with the application's time zone, so ThemisApplication must have an
 * instance before due dates or histories are formatted or parsed. addHistoryUpload appends a
 * history entry and moves the job to that status in one call.
 */
package at.grid.themis.ontology.server;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.util.Util;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class ThemisJob {

    public enum Content {
        Filter,
        Selection;
    }

    public enum Status {
        open("open"),
        cancelled("cancelled"),
        deleted("deleted"),
        accepted("accepted"),
        working("working"),
        done("done"),
        restored("restored");

        String code;

        Status(String c) {
            this.code = c;
        }

        @Override
        public String toString() {
            return code;
        }

        /**
         * Null and any string that matches no code both give open, so a missing or misspelt status
         * in a file reads as an open job rather than failing.
         */
        public static Status fromString(String s) {
            if (s == null) {
                return open;
            }

            switch (s) {
                case "open":
                    return open;
                case "cancelled":
                    return cancelled;
                case "deleted":
                    return deleted;
                case "accepted":
                    return accepted;
                case "working":
                    return working;
                case "done":
                    return done;
                case "restored":
                    return restored;
                default:
                    return open;
            }
        }

        public boolean isDone() {
            return this == done || this == restored;
        }

        /**
         * Cancelled counts as open here while accepted does not. isProgress covers accepted and
         * working, so deleted belongs to none of the three groups and every other status to
         * exactly one.
         */
        public boolean isOpen() {
            return this == open || this == cancelled;
        }

        public boolean isProgress() {
            return this == accepted || this == working;
        }

        /**
         * Switches on the code string. Accepted and cancelled share jobs-open with open, and
         * deleted falls to the default, so it also maps to jobs-open.
         */
        public String getServerFolder() {
            switch (code) {
                case "open":
                case "accepted":
                case "cancelled":
                    return "jobs-open";
                case "working":
                    return "jobs-working";
                case "done":
                case "restored":
                    return "jobs-done";
                default:
                    return "jobs-open";
            }
        }
    }

    /**
     * Defaults to Filter. Neither toXml nor fromXml carries it, so a job read from XML keeps this
     * default.
     */
    Content content = Content.Filter;
    String title;
    String username;
    String accesscode;
    Date duedate;
    String responsible;
    long responsibleId;
    /**
     * May stay null until it is set or read, and getStatus stores open on the first read.
     */
    Status status;
    ArrayList<JobHistory> histories = new ArrayList<>();
    /**
     * Each instance starts with a random id, which the uuid constructor overwrites. It also forms
     * the first part of getFilename.
     */
    String uuid = UUID.randomUUID().toString();
    boolean done;

    public ThemisJob() {
    }

    public ThemisJob(String uuid) {
        this();
        setUUID(uuid);
    }

    /**
     * Copies only title, due date, username and the responsible name and id from j. Status, access
     * code, uuid, content and histories stay as they were.
     */
    public void updateJob(ThemisJob j) {
        this.title = j.getTitle();
        this.duedate = j.getDuedate();
        this.username = j.getUsername();
        this.responsible = j.getResponsible();
        this.responsibleId = j.getResponsibleId();
    }

    public boolean isDone() {
        return this.status == Status.done || this.status == Status.restored;
    }

    public void setContent(Content c) {
        this.content = c;
    }

    public Content getContent() {
        return this.content;
    }

    public void setUUID(String s) {
        this.uuid = s;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String u) {
        this.username = u;
    }

    public String getAccessCode() {
        return this.accesscode;
    }

    public void setAccessCode(String code) {
        this.accesscode = code;
    }

    public String getDuedateAsString() {
        return Util.formatDate(duedate, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
    }

    public Date getDuedate() {
        return duedate;
    }

    public void setDuedate(Date duedate) {
        this.duedate = duedate;
    }

    public String getResponsible() {
        return responsible;
    }

    public long getResponsibleId() {
        return this.responsibleId;
    }

    public void setResponsible(String responsible, long id) {
        this.responsible = responsible;
        this.responsibleId = id;
    }

    /**
     * An empty string counts as no responsible, the same as null.
     */
    public boolean hasResponsible() {
        return (responsible != null && !"".equals(responsible));
    }

    /**
     * Lazily stores open when the field is null, so this getter can change the job's state.
     */
    public Status getStatus() {
        if (this.status == null) {
            this.status = Status.open;
        }
        return this.status;
    }

    public String getStatusAsString() {
        return getStatus().toString();
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setStatus(String status) {
        this.status = Status.fromString(status);
    }

    /**
     * Returns the job's own list, so additions or removals by the caller alter the job.
     */
    public ArrayList<JobHistory> getHistories() {
        return histories;
    }

    public void addHistory(JobHistory h) {
        histories.add(h);
    }

    public String getUuid() {
        return uuid;
    }

    public void createNewUuid() {
        this.uuid = UUID.randomUUID().toString();
    }

    public String getFilename() {
        // With uuid u, a responsible set and username x, the name is u_x.job. With no responsible
        // it is just u.job. The suffix comes from the username field, not the responsible name.
        String fn = this.uuid + (hasResponsible() ? "_" + getUsername() : "") + ".job";
        return fn;
    }

    public String toXml() {
        Element root = new Element("themisjob");
        root.setAttribute("version", "1");

        root.addContent(new Element("title").setText(title));
        // The due date is written with DATE_READ, the same pattern fromXml parses with, so the
        // value round-trips.
        root.addContent(new Element("duedate").setText(Util.formatDate(duedate, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone())));
        // Uses the field directly rather than getStatus, so the open default is written without
        // being stored on the job.
        root.addContent(new Element("status").setText((status != null ? status : Status.open).toString()));
        root.addContent(new Element("username").setText(username));
        root.addContent(new Element("accesscode").setText(accesscode));
        // The responsible name goes into both the username attribute and the element text, and
        // fromXml reads back only the attributes. On reading, a missing element leaves both
        // responsible fields untouched.
        if (responsible != null) {
            root.addContent(new Element("responsible")
                    .setAttribute("username", responsible)
                    .setAttribute("userid", Long.toString(responsibleId))
                    .setText(responsible));
        }

        Element hists = new Element("histories");
        for (JobHistory h : histories) {
            Element hist = new Element("history");
            // A history without a timestamp is written with the current time, so saving and
            // reloading gives it a date.
            hist.setAttribute("datetime", Util.formatDate(h.dt != null ? h.dt : new java.util.Date(), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone()));
            hist.setAttribute("status", h.status);
            hist.setAttribute("username", (h.username != null ? h.username : ""));
            hist.setText(h.infotext);
            hists.addContent(hist);
        }
        root.addContent(hists);

        return Util.toXml(root);
    }

    public void fromXml(String xml) throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // These three settings stop the parser from resolving external entities or loading an
        // external DTD, so the document is built only from the given string.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = builder.build(new StringReader(xml));

        Element e = (Element) doc.getRootElement();
        Util.parseInt(e.getAttributeValue("version"), 1);

        // getChildText gives null for a missing element, so an absent title, username or access
        // code clears that field.
        title = e.getChildText("title");
        username = e.getChildText("username");
        accesscode = e.getChildText("accesscode");
        try {
            // An unparsable due date becomes null instead of aborting the whole read.
            duedate = Util.parseDate(e.getChildText("duedate"), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
        } catch (ParseException ex) {
            duedate = null;
        }

        Element responsibleElement = e.getChild("responsible");
        if (responsibleElement != null) {
            responsible = responsibleElement.getAttributeValue("username");
            // A missing or non-numeric userid falls back to -1.
            responsibleId = Util.parseLong(responsibleElement.getAttributeValue("userid"), -1L);
        }
        status = Status.fromString(e.getChildText("status"));

        Element hists = e.getChild("histories");
        if (hists != null) {
            // Entries are appended to the existing list, so reading into a job that already has
            // histories keeps the old ones ahead of the new ones. Non-element children such as
            // text nodes are skipped.
            for (Object hist : hists.getChildren()) {
                if (hist instanceof Element) {
                    histories.add(new JobHistory((Element) hist));
                }
            }
        }
    }

    /**
     * The raw string is kept in the history entry, while the job status goes through
     * Status.fromString. An unknown string is therefore recorded as given but leaves the job open.
     */
    public void addHistoryUpload(String username, String status) {
        this.histories.add(new JobHistory(username, status));
        this.setStatus(status);
    }

    @Override
    public String toString() {
        return title + ((responsible != null && !"".equals(responsible) ? " <" + responsible + ">" : ""));
    }

    /**
     * An inner, non-static class, so each entry is created through a ThemisJob instance, as the
     * job's own methods do.
     */
    public class JobHistory {

        Date dt;
        String username;
        String status;
        String infotext;

        public JobHistory(Element e) {
            try {
                String dtStr = e.getAttributeValue("datetime");
                if (dtStr != null) {
                    // Appending the zeros lets the value be parsed with the same DATETIME_XML
                    // pattern that toXml writes with.
                    if (!dtStr.contains(".")) {
                        dtStr += ".000"; // add milliseconds if missing
                    }
                    this.dt = Util.parseDate(dtStr, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone());
                }
            } catch (ParseException ex) {
                this.dt = null;
            }
            this.username = e.getAttributeValue("username");
            this.status = e.getAttributeValue("status");
            this.infotext = e.getText();
        }
        
        /**
         * Stamped with the current time and left without info text.
         */
        public JobHistory(String username, String status) {
            this.dt = new Date();
            this.username = username;
            this.status = status;
        }

        @Override
        public String toString() {
            // Leaves out the username and info text parts when they are null or empty.
            return Util.formatDate(dt, Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()) +
                    " -> " + status +
                    (username != null && !"".equals(username) ? " [" + username + "] " : "") +
                    (infotext != null && !"".equals(infotext) ? " "+ infotext.trim() : "");

        }

    }
}
