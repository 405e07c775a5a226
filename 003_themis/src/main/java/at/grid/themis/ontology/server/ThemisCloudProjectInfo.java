/*
 * Holds the record a Themis cloud server keeps for one project and converts it to and from a
 * versioned XML document. The record has a uuid, title, thumbnail, descriptive properties, three
 * md5 strings with their change dates, a permission mode, users and access codes.
 * createFromProject builds a fresh record from an open project, createFromXml parses one back, and
 * toXml writes it out, so the two XML methods must agree on element paths and on VERSION.
 * updateProject and updateMD5 refresh an existing record in place. Nested ServerAccess entries
 * hold access codes with optional expiry dates, and fileDetails caches DavResource entries by file
 * name.
 */
package at.grid.themis.ontology.server;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.ImageHelper;
import at.grid.util.Util;
import at.grid.util.XML;

import com.github.sardine.DavResource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom.Element;
import org.jdom.JDOMException;

public class ThemisCloudProjectInfo {

    /**
     * Written as the "version" attribute by toXml; createFromXml rejects any document whose
     * version differs from this value.
     */
    public static int VERSION = 1;
    private final String uuid;
    private String title;
    private BufferedImage projectImage;
    /**
     * Keys used by this class are projectlocation, customer, projectnumber, info, path and
     * computer; toXml never writes path or computer from this map but recomputes them.
     */
    private Properties projectInfos;
    /**
     * Each md5 string is paired with the date it last changed, and updateMD5 keeps the two in
     * step.
     */
    private String md5Template;
    private Date dateTemplate;
    private String md5Plan;
    private Date datePlan;
    private String md5Content;
    private Date dateContent;
    private ThemisCloudServer.Permission permission;
    /**
     * Both lists are owned by reference, so every instance built by the copy constructor shares
     * and mutates the same lists.
     */
    private final ArrayList<ProjectUser> users;
    private final ArrayList<ServerAccess> access;
    /**
     * Not read or written by toXml or createFromXml; it only lives in memory for callers that
     * compare titles.
     */
    private boolean projectTitleDiffers = false;

    public ThemisCloudProjectInfo(String uuid, String title, BufferedImage projectImage, Properties projectInfos, String md5Template, Date dateTemplate, String md5Plan, Date datePlan, String md5Content, Date dateContent, ThemisCloudServer.Permission permission, ArrayList<ProjectUser> users, ArrayList<ServerAccess> access) {
       
        this.uuid = uuid;
        this.title = title;
        this.projectImage = projectImage;
        this.projectInfos = projectInfos;
        this.md5Template = md5Template;
        this.dateTemplate = dateTemplate;
        this.md5Plan = md5Plan;
        this.datePlan = datePlan;
        this.md5Content = md5Content;
        this.dateContent = dateContent;
        this.permission = permission;
        this.users = users;
        this.access = access;
    }

    /**
     * Copies references, not contents: projectInfos, users, access and the image are shared with
     * orig, while fileDetails and projectTitleDiffers start fresh.
     */
    public ThemisCloudProjectInfo(ThemisCloudProjectInfo orig) {

        this.uuid = orig.uuid;
        this.title = orig.title;
        this.projectImage = orig.projectImage;
        this.projectInfos = orig.projectInfos;
        this.md5Template = orig.md5Template;
        this.dateTemplate = orig.dateTemplate;
        this.md5Plan = orig.md5Plan;
        this.datePlan = orig.datePlan;
        this.md5Content = orig.md5Content;
        this.dateContent = orig.dateContent;
        this.permission = orig.permission;
        this.users = orig.users;
        this.access = orig.access;
    }
    
    public ThemisCloudProjectInfo(String uuid, String title, BufferedImage projectImage, Properties projectInfos) {
        // A new record has no md5 strings or dates, OPEN permission and empty user and access
        // lists, so the first updateMD5 call sets all three dates.
        this(uuid, title, projectImage, projectInfos, null, null, null, null, null, null, ThemisCloudServer.Permission.OPEN, new ArrayList<ProjectUser>(), new ArrayList<ServerAccess>());
    }

    /**
     * Parses the XML produced by toXml; optional project fields default to an empty string, and
     * missing uuid, title, image or md5 elements stay null.
     */
    public static ThemisCloudProjectInfo createFromXml(String xml) throws IOException, JDOMException {
        Element info = Util.fromXml(xml);
        int version = Integer.parseInt(info.getAttribute("version").getValue());
        if (VERSION != version) {
            throw new IllegalArgumentException("invalid version (" + version + ")");
        }
        String uuid = XML.getXPathElementText(info, "/info/project/uuid",null);
        String title = XML.getXPathElementText(info, "/info/project/title",null);
        Properties projectInfos = new Properties();
        projectInfos.setProperty("projectlocation", XML.getXPathElementText(info, "/info/project/projectlocation", ""));
        projectInfos.setProperty("customer", XML.getXPathElementText(info, "/info/project/customer", ""));
        projectInfos.setProperty("projectnumber", XML.getXPathElementText(info, "/info/project/projectnumber", ""));
        projectInfos.setProperty("info", XML.getXPathElementText(info, "/info/project/info", ""));
        projectInfos.setProperty("path", XML.getXPathElementText(info, "/info/project/path", ""));
        projectInfos.setProperty("computer", XML.getXPathElementText(info, "/info/project/computer", ""));
        BufferedImage projectImage = null;
        String imageBase64 = XML.getXPathElementText(info, "/info/project/image",null);
        if (imageBase64 != null) {
            // The image text is Base64 for an encoded image file; ImageIO.read picks the format
            // from the bytes.
            InputStream is = new ByteArrayInputStream(Base64.getDecoder().decode(imageBase64));
            projectImage = ImageIO.read(is);
        }
        String md5Plan = XML.getXPathElementText(info, "/info/md5/plans",null);
        String md5Template = XML.getXPathElementText(info, "/info/md5/templates",null);
        String md5Content = XML.getXPathElementText(info, "/info/md5/content",null);
        // A missing or unparsable date attribute yields the null default passed as the last
        // argument, using the application's time zone like toXml.
        Date datePlan = Util.parseDate(XML.getXPathAttributeValue(info, "/info/md5/plans/@date"), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone(), null);
        Date dateTemplate = Util.parseDate(XML.getXPathAttributeValue(info, "/info/md5/templates/@date"), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone(), null);
        Date dateContent = Util.parseDate(XML.getXPathAttributeValue(info, "/info/md5/content/@date"), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone(), null);

        ThemisCloudServer.Permission permission;
        // Any text other than "user", including an absent element, maps to OPEN.
        switch (XML.getXPathElementText(info, "/info/permission", "open")) {
            case "user":
                permission = ThemisCloudServer.Permission.USER;
                break;
            case "open":
            default:
                permission = ThemisCloudServer.Permission.OPEN;
                break;
        }
        ArrayList<ProjectUser> usrs = new ArrayList<>();
        for (Element user : XML.getXPathElements(info, "/info/users/user")) {
            String username = user.getAttributeValue("username");
            String password = user.getAttributeValue("password");
            String role = user.getAttributeValue("role");
            usrs.add(new ProjectUser(username, password, role));
        }

        ArrayList<ServerAccess> acc = new ArrayList<>();
        for (Element a : XML.getXPathElements(info, "/info/accesscodes/accesscode")) {
            // Codes are trimmed on read so whitespace from pretty-printed XML does not become part
            // of the code.
            String code = a.getText();
            if (code != null) {
                code = code.trim();
            }
            String validuntil = a.getAttributeValue("validuntil");
            // An absent "project" attribute means true; any present value other than "true" in any
            // case, such as "yes", means false.
            boolean includeProject = a.getAttribute("project") == null || "true".equalsIgnoreCase(a.getAttributeValue("project"));
            acc.add(new ServerAccess(code, validuntil, includeProject));
        }

        return new ThemisCloudProjectInfo(uuid, title, projectImage, projectInfos, md5Template, dateTemplate, md5Plan, datePlan, md5Content, dateContent, permission, usrs, acc);
    }

    /**
     * Requires an open project; path and computer are left unset here and filled in by toXml when
     * the record is written.
     */
    public static ThemisCloudProjectInfo createFromProject(ThemisProject project) throws IllegalArgumentException {
        if(!project.isOpen()) throw new IllegalArgumentException("Project not open");
        String title = project.getProjectElement().getTitle();
        String uuid = project.getProjectElement().getUUIDasString();
        
        Properties projectInfos = new Properties();
        projectInfos.setProperty("projectlocation", project.getProjectElement().getAttributeValue("projectlocation"));
        projectInfos.setProperty("customer", project.getProjectElement().getAttributeValue("customer"));
        projectInfos.setProperty("projectnumber", project.getProjectElement().getAttributeValue("projectnumber"));
        projectInfos.setProperty("info", project.getProjectElement().getAttributeValue("info"));
        
        BufferedImage projectImage = null;
        // The image comes from the application's current project rather than the argument, and a
        // load failure leaves the record without an image.
        UploadItem item = ThemisApplication.getInstance().getProject().getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
        if(item != null){
            try {
                // Scaled with 200 passed to Util.resizeImage, which keeps the stored thumbnail
                // small.
                projectImage = Util.resizeImage(ImageHelper.loadImage(item.getFile()), 200);
            } catch (IOException ex) {
                //image not loadable
            }
        }
        return new ThemisCloudProjectInfo(uuid, title, projectImage, projectInfos);
    }
    
    /**
     * Builds info with md5, permission, users, accesscodes and project children; createFromXml
     * reads the same XPath locations back.
     */
    public String toXml() {
        Element info = new Element("info");
        info.setAttribute("version", Integer.toString(VERSION));

        Element md5 = new Element("md5");
        // Each md5 element carries its date as an attribute formatted in the application's time
        // zone, matching the parse in createFromXml.
        md5.addContent(new Element("templates").setText(md5Template).setAttribute("date", Util.formatDate(dateTemplate, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone())));
        md5.addContent(new Element("plans").setText(md5Plan).setAttribute("date", Util.formatDate(datePlan, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone())));
        md5.addContent(new Element("content").setText(md5Content).setAttribute("date", Util.formatDate(dateContent, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone())));
        info.addContent(md5);

        Element perm = new Element("permission");
        switch (permission) {
            case USER:
                perm.setText("user");
                break;
            case OPEN:
            default:
                perm.setText("open");
                break;
        }
        info.addContent(perm);

        Element usrs = new Element("users");
        for (ProjectUser u : users) {
            // Users without a username are dropped from the XML, so they do not survive a round
            // trip.
            if (u.username != null) {
                usrs.addContent(new Element("user").setAttribute("username", u.username).setAttribute("password", u.password).setAttribute("role", u.role));
            }
        }
        info.addContent(usrs);
        
        Element accesscodes = new Element("accesscodes");
        for (ServerAccess a : access) {
            // An access code without an expiry date is written with validuntil set to an empty
            // string by getValidUntilAsString.
            accesscodes.addContent(new Element("accesscode").setAttribute("validuntil", a.getValidUntilAsString()).setAttribute("project", a.isIncludeProject()?"true":"false").setText(a.code));
        }
        info.addContent(accesscodes);
        
        Element project = new Element("project");
        project.addContent(new Element("uuid").setText(uuid));
        project.addContent(new Element("title").setText(title));
        if (projectInfos != null) {
            for (String prop : projectInfos.stringPropertyNames()) {
                // Skipped because fresh values for these two keys are appended below, which avoids
                // duplicate elements.
                if ("path".equals(prop) || "computer".equals(prop)) continue;
                project.addContent(new Element(prop).setText(projectInfos.getProperty(prop)));
            }
        }
        // The path and host name always describe the machine writing the XML, not the values held
        // in projectInfos.
        project.addContent(new Element("path").setText(ThemisApplication.getInstance().getProject().getProjectFolder().getAbsolutePath()));
        project.addContent(new Element("computer").setText(Util.getHostname()));
        if (projectImage != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // Always encoded as JPEG, so a thumbnail read from another format changes format
                // on the next write; an encoding failure is logged and the image element is
                // omitted.
                ImageIO.write(projectImage, "jpg", os);

                String base64 = Base64.getEncoder().encodeToString(os.toByteArray());
                project.addContent(new Element("image").setText(base64));
            } catch (IOException ex) {
                ThemisApplication.getLogger().severe(ExceptionUtils.getStackTrace(ex));
            }
        }
        info.addContent(project);
        return Util.toXml(info);
    }
    
    /**
     * Returns trimmed, non-empty codes whose validUntil is null or after the current instant.
     */
    public ArrayList<String> getValidAccessCodes(){
        Date now = new Date();
        ArrayList<String> codes = new ArrayList<>();
        for(ServerAccess a : access){
            String code = a.getCode();
            if(code != null && !"".equals(code)){
                // This compares instants, whereas ServerAccess.isValid compares calendar days in
                // the system zone, so the two can disagree on the expiry day itself.
                if(a.validUntil == null || a.validUntil.after(now)){
                    codes.add(code.trim());
                }
            }
        }
        return codes;
    }
    
    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public BufferedImage getProjectImage() {
        return projectImage;
    }

    public Properties getProjectInfos() {
        return projectInfos;
    }

    public String getMd5Template() {
        return md5Template;
    }

    public Date getDateTemplate() {
        return dateTemplate;
    }

    public String getMd5Plan() {
        return md5Plan;
    }

    public Date getDatePlan() {
        return datePlan;
    }

    public String getMd5Content() {
        return md5Content;
    }

    public Date getDateContent() {
        return dateContent;
    }

    public ThemisCloudServer.Permission getPermission() {
        return permission;
    }

    public ArrayList<ProjectUser> getUsers() {
        return users;
    }

    public ArrayList<ServerAccess> getAccessCodes() {
        return access;
    }

    /**
     * Matches against the raw stored code, which createFromXml has already trimmed; returns the
     * first match, or null if none matches.
     */
    public ServerAccess getAccessCode(String code) {
        if (code == null) {
                return null;
        }
        for (ServerAccess acc : access) {
                if (code.equals(acc.code)) {
                        return acc;
                }
        }
        return null;
    }
    /**
     * The argument is compared as given against the trimmed code from getCode, and a null or blank
     * argument returns false without scanning.
     */
    public boolean hasAccessCode(String accessCode){
        if(accessCode == null || accessCode.trim().isEmpty()) return false;
        return getAccessCodes().stream().anyMatch((a) -> (accessCode.equals(a.getCode())));
    }

    /**
     * For each of plan, template and content, a new value replaces the stored one and stamps the
     * current time only when it differs. A stored null always counts as changed: if md5Plan is
     * null and plan is null, datePlan is still reset.
     */
    public void updateMD5(String plan, String template, String content) {
        if (md5Plan != null && md5Plan.equals(plan)) {
        } else {
            this.md5Plan = plan;
            datePlan = new Date();
        }
        if (md5Template != null && md5Template.equals(template)) {
        } else {
            this.md5Template = template;
            dateTemplate = new Date();
        }
        if (md5Content != null && md5Content.equals(content)) {
        } else {
            this.md5Content = content;
            dateContent = new Date();
        }
    }

    public void updateProject(ThemisProject project) throws IOException{
        // Refuses to overwrite the record with data from a different project; the uuid itself is
        // never changed.
        if (!uuid.equals(project.getProjectElement().getUUIDasString())) throw new IOException("missmaching uuids");
        this.title = project.getProjectElement().getTitle();
        projectInfos.setProperty("projectlocation", project.getProjectElement().getAttributeValue("projectlocation"));
        projectInfos.setProperty("customer", project.getProjectElement().getAttributeValue("customer"));
        projectInfos.setProperty("projectnumber", project.getProjectElement().getAttributeValue("projectnumber"));
        projectInfos.setProperty("info", project.getProjectElement().getAttributeValue("info"));
        // Unlike createFromProject, this also records the local project folder and host name in
        // projectInfos.
        projectInfos.setProperty("path", project.getProjectFolder().getAbsolutePath());
        projectInfos.setProperty("computer", Util.getHostname());

        BufferedImage img = null;
        // The image is taken from the application's current project, and when none can be loaded
        // the stored image is cleared to null.
        UploadItem item = ThemisApplication.getInstance().getProject().getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
        if(item != null){
            try {
                img = Util.resizeImage(ImageHelper.loadImage(item.getFile()), 200);
            } catch (IOException ex) {
                //image not loadable
            }
        }
        this.projectImage = img;
        ThemisApplication.getLogger().info("server project info updated based on project");
    }

    public boolean isProjectTitleDiffers() {
        return projectTitleDiffers;
    }

    public void setProjectTitleDiffers(boolean projectTitleDiffers) {
        this.projectTitleDiffers = projectTitleDiffers;
    }
    
    public void addAccessCode(ServerAccess access){
        this.access.add(access);
    }
    
    /**
     * Removes only the first entry whose trimmed code equals the argument; later duplicates stay.
     */
    public void removeAccessCode(String access){
        //remove code based on its Code, not on contents
        ServerAccess toRemove = null;
        for(ServerAccess a : this.access){
            if(a.getCode().equals(access)){
                toRemove = a;
                break;
            }
        }
        if(toRemove != null) removeAccessCode(toRemove);
    }
    
    public void removeAccessCode(ServerAccess access){
        this.access.remove(access);
    }

    public void setPermission(ThemisCloudServer.Permission perm) {
        permission = perm;
    }
    
    
    /**
     * A user entry as stored in the XML users element; fields are package-private and read
     * directly by toXml.
     */
    public static class ProjectUser {

        String username;
        String password;
        String role;

        public ProjectUser(String username, String password, String role) {
            this.username = username;
            this.password = password;
            this.role = role;
        }

    }
    
    /**
     * An access code with an optional expiry day; includeProject defaults to true, as for codes
     * stored without the project flag.
     */
    public static class ServerAccess{
        String code;
        Date validUntil;
        boolean includeProject = true;
        
        /**
         * As before 6.3 (021): the code includes the project, like a stored code without the flag.
         */
        public ServerAccess(String code, String validUntil) {
            this(code, validUntil, true);
        }

        public ServerAccess(String code, String validUntil, boolean includeProject){
            this.code = code;
            this.includeProject = includeProject;
            // validUntil is parsed as a date without time in the application's time zone; a null
            // string gives no expiry, so the code never expires.
            this.validUntil = (validUntil == null) ? null : Util.parseDate(validUntil, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone(), null);
        }

        public String getValidUntilAsString(){
           return (validUntil == null) ? "" : Util.formatDate(validUntil, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone());
        }
        
        /**
         * Null codes read as empty, and surrounding whitespace is removed before any comparison.
         */
        public String getCode() {
            return code==null ? "" : code.trim();
        }

        public Date getValidUntil() {
            return validUntil;
        }

        public boolean isIncludeProject() {
            return includeProject;
        }
        
        /**
         * Valid when the code is non-empty and the expiry day is today or later in the system time
         * zone; for example, a code expiring today stays valid until midnight.
         */
        public boolean isValid(){
            LocalDate today = LocalDate.now(ZoneId.systemDefault());
            LocalDate valid = validUntil != null ? validUntil.toInstant().atZone(ZoneId.systemDefault()).toLocalDate():null;
            return !"".equals(getCode()) && (valid==null || valid.isEqual(today) || valid.isAfter(today));
        }
    }

    @Override
    public String toString() {
        return getTitle();
    }
    
    /**
     * Filled by setFileDetails, which replaces the whole map's contents with the given entries;
     * lookups by file name return null for unknown names.
     */
    HashMap<String, DavResource> fileDetails = new HashMap<>();
    
    public void setFileDetails(HashMap<String, DavResource> fd){
        fileDetails.clear();
        fileDetails.putAll(fd);
    }
    public DavResource getFileDetails(String fn){return fileDetails.get(fn);}
    public boolean hasFileDetails(String fn){return fileDetails.get(fn) != null;}
    
}
