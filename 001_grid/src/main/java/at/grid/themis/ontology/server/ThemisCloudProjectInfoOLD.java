/*
 * Holds one project's cloud metadata: its uuid, title, four info properties, a thumbnail, the
 * permission mode, its users and its access codes. It also keeps, for each of plans, templates and
 * content, the checksum and date last agreed with the server next to a pending upload checksum.
 * Data arrives either from the open project through fromProject or from a server reply through
 * fromXml, and leaves through toXml. Both loaders call clear first, so nothing carries over
 * between loads. The upload flow sets the upload checksums, asks changedX whether sending is
 * needed, and after sending calls setXUpdated to adopt the new checksum.
 */
package at.grid.themis.ontology.server;

import at.grid.cms.content.UploadItem;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.ImageHelper;
import at.grid.util.Util;
import at.grid.util.XML;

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
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.openide.util.Exceptions;

public class ThemisCloudProjectInfoOLD {

    //<editor-fold defaultstate="collapsed" desc="Attributes">
    String uuid;
    String title;
    BufferedImage projectImage;
    /**
     * Keys are projectlocation, customer, projectnumber and info; toXml turns every key into an
     * element name and fromXml reads back only these four, so any added key must be a valid XML
     * name and will not survive a round trip.
     */
    Properties projectInfos;

    /**
     * Each md5X/dateX pair is the state the server knows, while the md5XUpload fields hold the
     * checksum of local data about to be sent; changedX compares the two.
     */
    String md5Template;
    Date dateTemplate;
    String md5Plan;
    Date datePlan;
    String md5Content;
    Date dateContent;
    String md5TemplateUpload;
    String md5PlanUpload;
    String md5ContentUpload;
    ThemisCloudServerOLD.Permission permission = ThemisCloudServerOLD.Permission.OPEN;
    
    /**
     * Both lists are cleared in place and never replaced, so the list handed out by getAccessCodes
     * stays the live one.
     */
    ArrayList<ProjectUser> users = new ArrayList<>();
    ArrayList<ServerAccess> access = new ArrayList<>();

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="constructor">
    public ThemisCloudProjectInfoOLD() {
        // With no open project the fields stay null and isAvailable is false; the "no-project"
        // placeholder is only set by calling fromProject directly.
        ThemisProject project = ThemisApplication.getInstance().getProject();
        if (project.isOpen()) {
            fromProject(project);
        }
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Functions">
    public void clear() {
        uuid = null;
        title = null;
        projectInfos = null;
        projectImage = null;
        md5Plan = null;
        md5PlanUpload = null;
        md5Template = null;
        md5TemplateUpload = null;
        md5Content = null;
        md5ContentUpload = null;
        dateContent = null;
        datePlan = null;
        dateTemplate = null;
        permission = ThemisCloudServerOLD.Permission.OPEN;
        users.clear();
        access.clear();
    }

    public boolean isAvailable() {
        // fromProject on a closed project sets uuid and title but leaves projectInfos null, so it
        // still counts as unavailable.
        return uuid != null && title != null && projectInfos != null;
    }
    
    public ThemisCloudServerOLD.Permission getAccessPermission() {
        return permission;
    }
    
    public void setAccessPermission(ThemisCloudServerOLD.Permission p) {
        this.permission = p;
    }
    
    public void fromXml(String xml) {
        try {
            clear();
            Element info = Util.fromXml(xml);
            // Missing uuid or title stays null, whereas the four info properties default to an
            // empty string and so always exist after parsing.
            uuid = XML.getXPathElementText(info, "/info/project/uuid", null);
            title = XML.getXPathElementText(info, "/info/project/title", null);
            projectInfos = new Properties();
            projectInfos.setProperty("projectlocation", XML.getXPathElementText(info, "/info/project/projectlocation", ""));
            projectInfos.setProperty("customer", XML.getXPathElementText(info, "/info/project/customer", ""));
            projectInfos.setProperty("projectnumber", XML.getXPathElementText(info, "/info/project/projectnumber", ""));
            projectInfos.setProperty("info", XML.getXPathElementText(info, "/info/project/info", ""));
            String imageBase64 = XML.getXPathElementText(info, "/info/project/image", null);
            if (imageBase64 != null) {
                InputStream is = new ByteArrayInputStream(Base64.getDecoder().decode(imageBase64));
                projectImage = ImageIO.read(is);
            }
            md5Plan = XML.getXPathElementText(info, "/info/md5/plans", null);
            md5Template = XML.getXPathElementText(info, "/info/md5/templates", null);
            md5Content = XML.getXPathElementText(info, "/info/md5/content", null);

            // Dates use the same format and application time zone as toXml, so a value written and
            // read back keeps its value.
            datePlan = Util.parseDate(XML.getXPathAttributeValue(info, "/info/md5/plans/@date"), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone(), null);
            dateTemplate = Util.parseDate(XML.getXPathAttributeValue(info, "/info/md5/templates/@date"), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone(), null);
            dateContent = Util.parseDate(XML.getXPathAttributeValue(info, "/info/md5/content/@date"), Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone(), null);

            
            // Only the exact text "open", or a missing element, which defaults to "open", gives
            // OPEN; any other text gives USER.
            switch (XML.getXPathElementText(info, "/info/permission", "open")) {
                case "open":
                    permission=ThemisCloudServerOLD.Permission.OPEN;
                    break;
                default:
                    permission=ThemisCloudServerOLD.Permission.USER;
                    break;
            }
            users.clear();
            // A missing attribute yields a null field; toXml later drops users whose username is
            // null and writes null password or role as "".
            for (Element user : XML.getXPathElements(info, "/info/users/user")) {
                users.add(new ProjectUser(user.getAttributeValue("username"), user.getAttributeValue("password"), user.getAttributeValue("role")));
            }

            access.clear();
            List<Element> accesscodes = XML.getXPathElements(info, "/info/accesscodes/accesscode");
            for (Element accesscode : accesscodes) {
                // The string constructor parses validuntil as a date only, so any time of day is
                // lost.
                access.add(new ServerAccess(accesscode.getText(), accesscode.getAttributeValue("validuntil")));
            }
        } catch (JDOMException ex) {
            // Fields assigned before the exception keep their values; the rest stay as clear left
            // them.
            ThemisApplication.getInstance().getProject().getLogger().severe("Error reading project info xml from server: " + ex.getMessage());
        } catch (IOException ex) {
            ThemisApplication.getInstance().getProject().getLogger().severe("Error reading project info xml from server: " + ex.getMessage());
        }
    }
    public static int VERSION=1;
    public String toXml() {
        Element info = new Element("info");
        // The version attribute is written here but fromXml never reads it.
        info.setAttribute("version", Integer.toString(VERSION));
        
        Element md5 = new Element("md5");
        // fromXml finds these children by XPath, so their order here does not matter.
        md5.addContent(new Element("templates").setText(md5Template).setAttribute("date", Util.formatDate(dateTemplate, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone())));
        md5.addContent(new Element("plans").setText(md5Plan).setAttribute("date", Util.formatDate(datePlan, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone())));
        md5.addContent(new Element("content").setText(md5Content).setAttribute("date", Util.formatDate(dateContent, Util.DATETIME_XML, ThemisApplication.getInstance().getTimeZone())));
        info.addContent(md5);
        
        Element perm = new Element("permission");
        // Any permission other than USER is written as "open".
        switch (permission) {
            case OPEN:
                perm.setText("open");
                break;
            case USER:
                perm.setText("user");
                break;
            default:
                perm.setText("open");
        }
        info.addContent(perm);
        
        Element users = new Element("users");
        for(ProjectUser u : this.users) {
            // A null password or role comes back as "" rather than null after a round trip.
            if (u.username!=null) {
                users.addContent(new Element("user").setAttribute("username", u.username).setAttribute("password", u.password==null ? "" : u.password).setAttribute("role", u.role==null ? "" : u.role));
            }
        }
        info.addContent(users);
        
        Element accesscodes = new Element("accesscodes");
        for(ServerAccess a : this.access) {
            // The code text is written untrimmed, while getCode trims; an entry with no expiry
            // writes an empty validuntil.
            accesscodes.addContent(new Element("accesscode").setAttribute("validuntil", a.getValidUntilAsString()).setText(a.code));
        }
        info.addContent(accesscodes);
        
        
        Element project = new Element("project");
        project.addContent(new Element("uuid").setText(uuid));
        project.addContent(new Element("title").setText(title));
        if (projectInfos != null) {
            for (String prop : projectInfos.stringPropertyNames()) {
                project.addContent(new Element(prop).setText(projectInfos.getProperty(prop)));
            }
        }
        
        if (projectImage != null) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write(projectImage, "jpg", os);
                String base64 = Base64.getEncoder().encodeToString(os.toByteArray());
                project.addContent(new Element("image").setText(base64));
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }
        
        info.addContent(project);
        
        return Util.toXml(info);
    }

    
    /**
     * A closed project gets the placeholder uuid "no-project" and an empty title, with
     * projectInfos left null.
     */
    public void fromProject(ThemisProject project) {
        clear();
        if (!project.isOpen()) {
            title = "";
            uuid = "no-project";
            return;
        }
        title = project.getProjectElement().getTitle();
        uuid = project.getProjectElement().getUUIDasString();
        projectInfos = new Properties();
        // Each of the four attributes must be non-null, because Properties, being a Hashtable,
        // rejects null values.
        projectInfos.setProperty("projectlocation", project.getProjectElement().getAttributeValue("projectlocation"));
        projectInfos.setProperty("customer", project.getProjectElement().getAttributeValue("customer"));
        projectInfos.setProperty("projectnumber", project.getProjectElement().getAttributeValue("projectnumber"));
        projectInfos.setProperty("info", project.getProjectElement().getAttributeValue("info"));
        // The image comes from the application's current project rather than the argument; when
        // called from the constructor, the two are the same.
        loadProjectImageFromDatabase();
    }

    public BufferedImage loadProjectImageFromDatabase() {
        // The image is reset first, so on a missing upload item or an IOException the result and
        // the stored image are both null.
        projectImage = null;
        UploadItem item = ThemisApplication.getInstance().getProject().getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
        if (item != null) {
            try {
                // The first upload of the "projectimage" attribute is loaded and passed through
                // Util.resizeImage with 200 before being kept.
                projectImage = Util.resizeImage(ImageHelper.loadImage(item.getFile()), 200);
            } catch (IOException e) {
            }
        }
        return projectImage;
    }
    
    public void setPlanMD5(String md5) {
        md5Plan = md5;
    }
    public void setTemplateMD5(String md5) {
        md5Template = md5;
    }
    public void setContentMD5(String md5) {
        md5Content = md5;
    }
    
    public void setUploadPlanMD5(String md5) {
        md5PlanUpload = md5;
    }
    
    public void setUploadTemplateMD5(String md5) {
        md5TemplateUpload = md5;
    }
    
    public void setUploadContentMD5(String md5) {
        md5ContentUpload = md5;
    }
    
    /**
     * A missing upload checksum always counts as changed; for example, stored "abc" with upload
     * "abc" gives false, but upload null gives true even when stored is also null.
     */
    boolean changedPlans() {
        return md5PlanUpload==null || !md5PlanUpload.equals(md5Plan);
    }
    boolean changedTemplates() {
        return md5TemplateUpload==null || !md5TemplateUpload.equals(md5Template);
    }
    boolean changedContent() {
        return md5ContentUpload==null || !md5ContentUpload.equals(md5Content);
    }

    boolean changedTitle(ThemisCloudProjectInfoOLD otherInfo) {
        // A null other info or a null other title counts as unchanged, so only a known, different
        // title triggers a change.
        return otherInfo!=null && otherInfo.title!=null && !otherInfo.title.equals(title);
    }
    
    public void setPlanUpdated() {
        // Called after a successful upload: adopting the upload checksum makes changedPlans false
        // until a new one is set, and the date becomes the current time.
        md5Plan = md5PlanUpload;
        datePlan = new Date();
    }
    public void setTemplateUpdated() {
        md5Template = md5TemplateUpload;
        dateTemplate = new Date();
    }
    public void setContentUpdated() {
        md5Content = md5ContentUpload;
        dateContent = new Date();
    }

    public Date getDateTemplate() {
        return dateTemplate;
    }
    public Date getDatePlan() {
        return datePlan;
    }
    public Date getDateContent() {
        return dateContent;
    }
    
    public void addServerAccess(String code, Date validUntil) {
        // Both loops break right after remove, which avoids a ConcurrentModificationException from
        // the iterator. Existing codes are compared trimmed, but the argument is not, so " x" does
        // not replace "x".
        for(ServerAccess a : access) {
            if (a.getCode().equals(code)) {
                access.remove(a);
                break;
            }
        }
        // The new entry goes to the end of the list, so replacing a code also moves it last.
        access.add(new ServerAccess(code, validUntil));
    }
    
    public void removeServerAccess(String code) {
        for(ServerAccess a : access) {
            if (a.getCode().equals(code)) {
                access.remove(a);
                break;
            }
        }
    }
    
    
    public ArrayList<String> getValidAccessCodes() {
        Date now = new Date();
        ArrayList<String> codes = new ArrayList<>();
        for(ServerAccess a : access) {
            // Blank codes are skipped, and expiry is compared to the current instant. For example,
            // a validUntil parsed as today at midnight is excluded here, while isValid, which
            // compares whole days, still accepts it.
            if (!"".equals(a.getCode()) && (a.validUntil==null || a.validUntil.after(now))) {
                codes.add(a.getCode());
            }
        }
        return codes;
    }
    
    public ArrayList<ServerAccess> getAccessCodes() {
        // The returned list is the internal one, so changes to it alter what toXml writes.
        return access;
    }
    
    class ProjectUser {
        String username; 
        String password;
        String role;
        public ProjectUser(String username, String password, String role) {
            this.username = username;
            this.password = password;
            this.role = role;
        }
    }
    
    public class ServerAccess {
        String code;
        Date validUntil;

        public ServerAccess(String code, Date validUntil) {
            this.code = code;
            this.validUntil = validUntil;
        }
        public ServerAccess(String code, String validUntil) {
            this.code = code;
            // A null string means no expiry; the date is parsed with the date-only format in the
            // application time zone.
            this.validUntil = validUntil==null?null:Util.parseDate(validUntil, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone(), null);
        }
        
        public String getValidUntilAsString() {
            return validUntil==null ? "" : Util.formatDate(validUntil, Util.DATE_XML, ThemisApplication.getInstance().getTimeZone());
        }
        public String getCode() {
            // Null becomes "" and whitespace is trimmed, so "" is how callers detect a blank code.
            return code==null?"":code.trim();
        }
        public Date getValidUntil() {
            return validUntil;
        }

        public boolean isValid() {
            // Days are taken in the system default zone, not the application time zone used when
            // parsing; a code stays valid through its whole validUntil day.
            LocalDate today = LocalDate.now(ZoneId.systemDefault());
            LocalDate valid = validUntil != null ? validUntil.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : null;
            return !"".equals(getCode()) && (valid==null || valid.isEqual(today) || valid.isAfter(today));
        }
    }
        
    //</editor-fold>
}
