/*
 * Holds one job record (title, due date, owner, access code, responsible user, status and a list
 * of dated history entries) and converts it to and from XML rooted at a themisjob element. Status
 * changes are logged by adding a JobHistory and then setting the status, so the newest history
 * date serves as the last edit date. Jobs sort by the event date read from an attached file when
 * both have one, otherwise by last edit date. The server folder for a job is derived from its
 * status.
 */
package at.grid.themis.ontology.server;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.util.Util;

import java.io.File;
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

public class ThemisJob implements Comparable<ThemisJob> {

  /**
   * Event dates are set only through setFile, so jobs without an attached file skip straight to
   * the last edit dates. If either job has no dated history the result is 0, making such a job
   * compare equal to any other.
   */
  @Override
  public int compareTo(ThemisJob o) {
    if (hasEventDate() && o.hasEventDate()) {
      int compare = this.eventDate.compareTo(o.eventDate);
      if (compare != 0) {
        return compare;
      }
    }
    final Date dtThis = getLastEditDate();
    final Date dtOther = o.getLastEditDate();
    return dtThis == null || dtOther == null ? 0 : dtThis.compareTo(dtOther);
  }

  public enum Content {
    Filter, Selection
  }

  /**
   * Each constant carries a lowercase code, which toString returns, toXml writes and fromString
   * reads back.
   */
  public enum Status {
    undefined("undefined"), open("open"), cancelled("cancelled"), deleted("deleted"), accepted("accepted"), working("working"), done("done"),
    imported("imported"), restored("restored");
    String code;

    Status(String c) {
      this.code = c;
    }

    @Override
    public String toString() {
      return this.code;
    }

    /**
     * A missing value counts as open; any text not listed becomes undefined, and matching is
     * case-sensitive, so Open also yields undefined.
     */
    public static Status fromString(String s) {
      if (s == null) {
        return Status.open;
      }
      switch (s) {
        case "open":
          return Status.open;
        case "cancelled":
          return Status.cancelled;
        case "accepted":
          return Status.accepted;
        case "working":
          return Status.working;
        case "done":
          return Status.done;
        case "restored":
          return Status.restored;
        case "imported":
          return Status.imported;
        default:
          return Status.undefined;
      }
    }

    /**
     * Finished covers done, restored and imported; open also covers cancelled, and progress covers
     * accepted and working.
     */
    public boolean isDone() {
      return this == done || this == restored || this == imported;
    }

    public boolean isOpen() {
      return this == open || this == cancelled;
    }

    public boolean isProgress() {
      return this == accepted || this == working;
    }

    /**
     * Working jobs go to jobs-working, done and restored to jobs-done, and every other status,
     * including imported and undefined, falls through to jobs-open.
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

  Content content = Content.Filter;
  String title;
  String username;
  String accesscode;
  Date duedate;
  String responsible;
  long responsibleId;
  Status status;
  ArrayList<JobHistory> histories = new ArrayList<>();
  /**
   * Each new job gets a fresh random identifier, which the String constructor then overwrites.
   */
  String uuid = UUID.randomUUID().toString();
  boolean done;
  File jobFile = null; // only used locally
  Date eventDate = null; // only used locally - date-time of event

  public ThemisJob() {
  }

  public ThemisJob(String uuid) {
    this();
    setUUID(uuid);
  }

  /**
   * Copies only the header fields; status, histories, access code, content and identifier stay
   * unchanged.
   */
  public void updateJob(ThemisJob j) {
    title = j.getTitle();
    duedate = j.getDuedate();
    username = j.getUsername();
    responsible = j.getResponsible();
    responsibleId = j.getResponsibleId();
  }

  /**
   * Only done and restored count here; a null status counts as not done.
   */
  public boolean isDone() {
    return status == Status.done || status == Status.restored;
  }

  public void setContent(Content c) {
    content = c;
  }

  public Content getContent() {
    return content;
  }

  public void setUUID(String s) {
    uuid = s;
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
    username = u;
  }

  public String getAccessCode() {
    return accesscode;
  }

  public void setAccessCode(String code) {
    accesscode = code;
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
    return responsibleId;
  }

  public void setResponsible(String responsible, long id) {
    this.responsible = responsible;
    this.responsibleId = id;
  }

  public boolean hasResponsible() {
    return responsible != null && !"".equals(responsible);
  }

  /**
   * A missing status is stored as open, so later direct reads of the field also see open.
   */
  public Status getStatus() {
    if (status == null) {
      status = Status.open;
    }
    return status;
  }

  public String getStatusAsString() {
    return getStatus().toString();
  }

  public String getStatusTranslated() {
    return ThemisApplication.getInstance().getProject().getResourceText("themisjob.status." + getStatus().toString());
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public void setStatus(String status) {
    this.status = Status.fromString(status);
  }

  public ArrayList<JobHistory> getHistories() {
    return histories;
  }

  public void addHistory(JobHistory h) {
    this.histories.add(h);
  }

  /**
   * Keeps the latest date over all history entries; with no entries the result is null.
   */
  public Date getLastEditDate() {
    Date dt = null;
    if (histories == null) {
      return null;
    }
    for (JobHistory hist : histories) {
      if (dt == null || dt.before(hist.dt)) {
        dt = hist.dt;
      }
    }
    return dt;
  }

  public String getUuid() {
    return uuid;
  }

  public void createNewUuid() {
    uuid = UUID.randomUUID().toString();
  }

  /**
   * Attaching a file parses it with ThemisFile to pick up the event date-time that compareTo uses;
   * passing null only clears the file reference.
   */
  public void setFile(File f) {
    jobFile = f;
    if (f != null) {
      ThemisFile tf = new ThemisFile();
      CmsEvent ev = tf.getEventInFile(f);
      eventDate = ev.getEventDateWithTime();
    }
  }

  public boolean hasEventDate() {
    return eventDate != null;
  }

  public boolean hasFile() {
    return jobFile != null && jobFile.isFile();
  }

  public File getFile() {
    return jobFile;
  }

  /**
   * Identifier plus, only when a responsible user is set, an underscore and the job's username:
   * identifier abc with username bob gives abc_bob.job, otherwise abc.job.
   */
  public String getFilename() {
    return uuid + (hasResponsible() ? "_" + getUsername() : "") + ".job";
  }

  /**
   * A null status is written as open, and the responsible element, with name and id as attributes,
   * appears only when a responsible user is set. Each history becomes a history element with date,
   * status and username attributes and its info text as content.
   */
  public String toXml() {
    Element root = new Element("themisjob");
    root.setAttribute("version", "1");
    root.addContent(new Element("title").setText(title));
    root.addContent(new Element("duedate").setText(Util.formatDate(duedate, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone())));
    root.addContent(new Element("status").setText((status != null ? status : Status.open).toString()));
    root.addContent(new Element("username").setText(username));
    root.addContent(new Element("accesscode").setText(accesscode));
    if (responsible != null) {
      root.addContent(new Element("responsible").setAttribute("username", responsible).setAttribute("userid", Long.toString(responsibleId))
              .setText(responsible));
    }
    Element hists = new Element("histories");
    for (JobHistory h : histories) {
      Element hist = new Element("history");
      hist.setAttribute("datetime", Util.formatDate(h.dt, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone()));
      hist.setAttribute("status", h.status);
      hist.setAttribute("username", h.username != null ? h.username : "");
      hist.setText(h.infotext);
      hists.addContent(hist);
    }
    root.addContent(hists);
    return Util.toXml(root);
  }

  /**
   * Reads XML in the layout toXml writes; the identifier is left untouched, and parsed histories
   * are appended to those already held.
   */
  public void fromXml(String xml) throws JDOMException, IOException {
    SAXBuilder builder = new SAXBuilder();
    // no external entities or DTDs are loaded while parsing
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    Document doc = builder.build(new StringReader(xml));
    Element e = doc.getRootElement();
    Util.parseInt(e.getAttributeValue("version"), 1);
    title = e.getChildText("title");
    username = e.getChildText("username");
    accesscode = e.getChildText("accesscode");
    try {
      // An unparsable due date leaves the job without one instead of failing the whole load.
      duedate = Util.parseDate(e.getChildText("duedate"), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
    } catch (ParseException ex) {
      duedate = null;
    }
    Element responsibleElement = e.getChild("responsible");
    if (responsibleElement != null) {
      responsible = responsibleElement.getAttributeValue("username");
      // A missing or unparsable user id becomes -1.
      responsibleId = Util.parseLong(responsibleElement.getAttributeValue("userid"), -1L);
    }
    status = Status.fromString(e.getChildText("status"));
    Element hists = e.getChild("histories");
    if (hists != null) {
      for (Object hist : hists.getChildren()) {
        if (hist instanceof Element) {
          histories.add(new JobHistory((Element) hist));
        }
      }
    }
  }

  /**
   * Logs the uploader and status with the current time, then applies the status; the text goes
   * through fromString, so unknown text becomes undefined.
   */
  public void addHistoryUpload(String username, String status) {
    this.histories.add(new JobHistory(username, status));
    setStatus(status);
  }

  public void addHistoryImport(String username) {
    this.histories.add(new JobHistory(username, Status.imported.toString()));
    setStatus(Status.imported);
  }

  @Override
  public String toString() {
    return title + (responsible != null && !"".equals(responsible) ? " <" + responsible + ">" : "");
  }

  /**
   * One log entry: when, who, which status code and optional info text, plus the host name of the
   * machine that built this object, since entries read from XML also take the local host name.
   */
  public class JobHistory {

    Date dt;
    String username;
    String status;
    String infotext;
    String computer;

    public JobHistory(Element e) {
      try {
        String dtStr = e.getAttributeValue("datetime");
        if (dtStr != null) {
          // A timestamp without fractional seconds, such as 12:30:00, becomes 12:30:00.000 before
          // it is parsed with DATETIME_XML; a malformed or missing one leaves dt null.
          if (!dtStr.contains(".")) {
            dtStr = dtStr + ".000";
          }
          dt = Util.parseDate(dtStr, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone());
        }
      } catch (ParseException ex) {
        dt = null;
      }
      username = e.getAttributeValue("username");
      status = e.getAttributeValue("status");
      infotext = e.getText();
      computer = Util.getHostname();
    }

    public JobHistory(String username, String status) {
      dt = new Date();
      this.username = username;
      this.status = status;
      computer = Util.getHostname();
    }

    /**
     * The status is labelled through the project's resource texts, and user, host and trimmed info
     * text are appended only when each is non-empty.
     */
    @Override
    public String toString() {
      return Util.formatDate(dt, Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone()) + " -> "
              + ThemisApplication.getInstance().getProject().getResourceText("themisjob.status." + status)
              + (username != null && !"".equals(username) ? " [" + username + "] " : "")
              + (computer != null && !"".equals(computer) ? " on [" + computer + "] " : "")
              + (infotext != null && !"".equals(infotext) ? " " + infotext.trim() : "");
    }
  }

}
