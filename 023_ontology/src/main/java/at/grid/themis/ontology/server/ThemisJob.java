/*
 * Holds one server job's metadata (title, user, access code, due date, responsible person and
 * status) together with a list of timestamped history entries, and converts it to and from XML.
 * The nested Status enum maps status strings to constants and to the server folder a job belongs
 * in. toXml and fromXml use the same element names, date patterns and application time zone, so a
 * written job can be read back. Ordering uses only the newest history timestamp.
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

/**
 * Serverjob
 */
public class ThemisJob implements Comparable<ThemisJob>{
  
  /**
   * Orders jobs by their newest history timestamp, earliest first. A job with no history entries,
   * or whose entries all have null dates, compares as equal to any other job.
   */
  @Override
  public int compareTo(ThemisJob o) {
    Date dtThis = getLastEditDate();
    Date dtOther = o.getLastEditDate();
    return dtThis==null || dtOther==null ? 0 : dtThis.compareTo(dtOther);
  }

  public enum Content{
    Filter,
    Selection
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
    
    Status(String c){
      this.code = c;
    }
    
    @Override public String toString() {
      return code;
    }
    
    /**
     * Unknown or null strings fall back to open, so setStatus(String) and fromXml never get a null
     * status from this path.
     */
    public static Status fromString(String s){
      if(s==null) return open;
      switch(s){
        case "open": return open;
        case "cancelled": return cancelled;
        case "deleted": return deleted;
        case "accepted": return accepted;
        case "working": return working;
        case "done": return done;
        case "restored": return restored;
        default: return open;
      }
    }
    
    public boolean isDone(){
      return this==done || this==restored;
    }
    
    public boolean isOpen(){
      return this==open || this==cancelled;
    }
    
    public boolean isProgress(){
      return this==accepted || this==working;
    }
    
    /**
     * Switches on the code string. Deleted has no case of its own and lands in jobs-open through
     * the default, as do accepted and cancelled.
     */
    public String getServerFolder(){
      switch(this.code){
        case "open":
        case "accepted":
        case "cancelled": return "jobs-open";
        case "working": return "jobs-working";
        case "done":
        case "restored": return "jobs-done";
        default: return "jobs-open";
      }
    
    }
  }
  
  Content content = Content.Filter;
  
  String title;
  
  // Benutzername
  String username;
  
  // Zugriffscode
  String accesscode;
  
  // Faelligkeitsdatum
  Date duedate;
  
  // Bearbeiter (Untersucher)
  String responsible;
  /**
   * Set together with responsible by setResponsible; fromXml passes -1 as the fallback for the
   * userid attribute.
   */
  long responsibleId;

  
  // Status des Jobs
  Status status;

  
  // Liste der History-Eintraege
  ArrayList<JobHistory> histories = new ArrayList<>();
  
  // eindeutige UUID
  String uuid =  UUID.randomUUID().toString();
  
  // Job erledigt/archiviert
  boolean done;

  public ThemisJob() {
  }
  
  public ThemisJob(String uuid) {
    this();
    setUUID(uuid);
  }
  
  /**
   * Copies only the title, due date, username and the responsible name and id from j. Status,
   * access code, content, histories and UUID of this job stay as they are.
   */
  public void updateJob(ThemisJob j){
    this.title = j.getTitle();
    this.duedate = j.getDuedate();
    this.username = j.getUsername();
    this.responsible = j.getResponsible();
    this.responsibleId = j.getResponsibleId();
  }
  
  /**
   * Reads the field directly, so a null status counts as not done, without the lazy default that
   * getStatus applies.
   */
  public boolean isDone() {
    return this.status == Status.done || this.status == Status.restored;
  }
  
  
  public void setContent(Content c){
    content = c;
  }
  
  public Content getContent(){
    return content;
  }

  public void setUUID(String s){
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
    this.username = u;
  }

  public String getAccessCode() {
    return accesscode;
  }

  public void setAccessCode(String code) {
    this.accesscode = code;
  }
  
  public String getDuedateAsString(){
    return Util.formatDate(duedate, Util.DATE_READ,
            ThemisApplication.getInstance().getTimeZone());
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

  public boolean hasResponsible(){
    return responsible!=null && !"".equals(responsible);
  }
  
  /**
   * Lazily replaces a null status with open and stores it, so later direct reads of the field also
   * see open.
   */
  public Status getStatus() {
    if(status==null) status = Status.open;
    return status;
  }
  
  public String getStatusAsString(){
    return getStatus().toString();
  }

  public void setStatus(Status status) {
    this.status = status;
  }
  
  public void setStatus(String status) {
    this.status = Status.fromString(status);
  }
  
  public ArrayList<JobHistory> getHistories(){
    return histories;
  }
  
  public void addHistory(JobHistory h){
    histories.add(h);
  }
  
  
  /**
   * Scans every history entry and keeps the latest dt; returns null when the list is empty.
   */
  public Date getLastEditDate(){
    Date dt = null;
    if(histories==null) return null;
    for (JobHistory hist : histories) {
      if(dt==null || dt.before(hist.dt)) dt = hist.dt;
    }
    return dt;
  }
  
  public String getUuid(){
    return uuid;
  }
  
  /**
   * Neue eindeutige UUID erzeugen
   */
  public void createNewUuid(){
    uuid = UUID.randomUUID().toString();
  }

  /**
   * Appends the username, not the responsible name, when a responsible is set. For example, uuid
   * abc with username u1 gives abc_u1.job; without a responsible it gives abc.job.
   */
  public String getFilename(){
    String fn =  uuid + (hasResponsible() ? "_"+getUsername() : "") + ".job";
    return fn;
  }
  

  public String toXml(){
    Element root = new Element("themisjob");
    root.setAttribute("version", "1");
    
    root.addContent(new Element("title").setText(title));
    root.addContent(new Element("duedate").setText(Util.formatDate(duedate, Util.DATE_READ,
            ThemisApplication.getInstance().getTimeZone())));
    // A null status is written as open without changing the field.
    root.addContent(new Element("status").setText((status != null ? status : Status.open).toString()));
    root.addContent(new Element("username").setText(username));
    root.addContent(new Element("accesscode").setText(accesscode));
    
    // The responsible element is written only when a name is set. fromXml reads its username and
    // userid attributes, and the text content repeats the name.
    if(responsible!=null)
      root.addContent(new Element("responsible").setAttribute("username", responsible).setAttribute("userid", Long.toString(responsibleId))
              .setText(responsible));
   
    
    Element hists = new Element("histories");
    for (JobHistory h : histories) {
      Element hist = new Element("history");
      // Entries without a timestamp are stamped with the current time when serialized, so reading
      // the XML back gives them a date.
      hist.setAttribute("datetime", Util.formatDate(h.dt != null ? h.dt : new Date(), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone()));
      hist.setAttribute("status", h.status);
      hist.setAttribute("username", h.username!=null ? h.username : "");
      hist.setText(h.infotext);
      hists.addContent(hist);
    }
    root.addContent(hists);
    return Util.toXml(root);
  }
  
  
  public void fromXml(String xml) throws JDOMException, IOException{
    
    SAXBuilder builder = new SAXBuilder();    
    // External general and parameter entities and loading of an external DTD are switched off
    // before the string is parsed.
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
      // A ParseException leaves duedate null instead of aborting the whole read.
      duedate = Util.parseDate(e.getChildText("duedate"), Util.DATE_READ, ThemisApplication.getInstance().getTimeZone());
    } catch (ParseException ex) {
      duedate = null;
    }
    
    Element responsibleElement = e.getChild("responsible");
    // Without a responsible element, the current responsible name and id are kept unchanged.
    if(responsibleElement!=null){
      responsible= responsibleElement.getAttributeValue("username");
      responsibleId= Util.parseLong(responsibleElement.getAttributeValue("userid"), -1L);
    }
    status= Status.fromString(e.getChildText("status"));
    
    Element hists = e.getChild("histories");
    // Parsed entries are appended to the existing list, which is not cleared first. Only Element
    // children become history entries.
    if(hists!=null){
      for (Object hist : hists.getChildren()) {
        if(hist instanceof Element){
          histories.add(new JobHistory((Element) hist));
        }
      }
    }
    
  }
  
  /**
   * Records an entry stamped with the current time, then updates the job status through
   * Status.fromString. An unknown string therefore sets the job to open, while the entry keeps the
   * raw string.
   */
  public void addHistoryUpload(String username, String status){
    histories.add(new JobHistory(username, status));
    setStatus(status);
  }
  
  @Override
  public String toString() {
    return title+(responsible==null || "".equals(responsible) ? "" : " <"+responsible+">");
  }
  
  
  /**
   * Non-static inner class, so entries are created through a ThemisJob instance, as fromXml and
   * addHistoryUpload do; the outer class reads the fields directly.
   */
  public class JobHistory{
    Date dt;
    String username;
    String status;
    String infotext;

    /**
     * Erzeugt die History aus dem XML
     * @param e XMLelement
     */
    public JobHistory(Element e){
      try {
        String dtStr = e.getAttributeValue("datetime");
        if(dtStr!=null){
          // Stamps without a fractional part get .000 appended so they still parse with the
          // DATETIME_XML pattern. For example, a stamp ending in 10:15:30 becomes 10:15:30.000.
          if(!dtStr.contains(".")) dtStr+=".000";
          dt = Util.parseDate(dtStr, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone());
        }
      } catch (ParseException ex) {
        dt = null;
      }
      username = e.getAttributeValue("username");
      status = e.getAttributeValue("status");
      infotext = e.getText();
    }
    
    /**
     * Erstellt einen Eintrag
     * @param username Username
     * @param status Neuer Joib-status
     */
    public JobHistory(String username, String status){
      this.dt = new Date();
      this.username = username;
      this.status = status;
    }
    
    
    @Override
    public String toString() {
      return Util.formatDate(dt, Util.DATETIME_READ, ThemisApplication.getInstance().getTimeZone())
              +" -> "+status+
              (username==null || "".equals(username) ? "" : " ["+username+"] ")
              +(infotext==null || "".equals(infotext) ? "" : " " + infotext.trim());
      
    }
    
    
  }
  

  
  
}
