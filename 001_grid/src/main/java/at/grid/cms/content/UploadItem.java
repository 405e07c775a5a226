/*
 * Describes one uploaded file of an element and where its bytes are. A stored item is filled from
 * a tdtaFileUpload row and finds its file in the upload folder through its element type and path.
 * A new item keeps its source file and a status that tells the save step whether to move or copy
 * it. setReference and setAttributecode tie an item to its element, and toJDOMElement exports the
 * metadata. Type checks look at the name's extension first and the content type second.
 */
package at.grid.cms.content;

import at.grid.cms.CmsApplication;
import at.grid.cms.storage.DataRecord;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.jdom.Element;

/**
 * A file uploaded to an upload attribute of an element. Stored items are rows of tdtaFileUpload;
 * their file lies in the application's upload folder under its element type and path. A new item
 * points to its source file until the element is saved.
 */
public class UploadItem {

    /** Stored in the upload folder. */
    public static final int STATUS_STORED = 0;
    /** New: the source file is moved into the upload folder on save. */
    public static final int STATUS_MOVE = 1;
    /** New: the source file is copied into the upload folder on save. */
    public static final int STATUS_COPY = 2;

    private final CmsApplication app;
    /**
     * Stays -1 until an id is loaded or assigned from the sequence.
     */
    private long id = -1;
    private long idelement = -1;
    private String elementtype = null;
    private String attributecode = null;
    private String name = null;
    private String path = null;
    private String contenttype = null;
    private long filesize = -1;
    private Date created = null;
    private String fileinfo = null;
    private String filecomment = null;
    private long uploadDetail = 0;
    private boolean deleted = false;
    private int status = STATUS_STORED;
    /**
     * Source file of a new item; while it is set, getFile returns it instead of the file in the
     * upload folder.
     */
    private File file = null;
    /**
     * Free key-value data held only in memory; toJDOMElement does not write it.
     */
    private final HashMap<String, String> properties = new HashMap<>();

    /** An item without file and id; the file is set later (e.g. signature images in reports). */
    public UploadItem(CmsApplication app) {
        this.app = app;
    }

    /** Loads the stored item with the given id; an unknown id leaves the item empty (id -1). */
    public UploadItem(CmsApplication app, long id) {
        this.app = app;
        // Without an application, a data storage or a matching record, all fields keep their
        // defaults.
        if (id >= 0 && app != null && app.getDatastorage() != null) {
            DataRecord rec = app.getDatastorage().getUploadRecord(id);
            if (rec != null) setValues(rec);
        }
    }

    /** Builds a stored item from a row of tdtaFileUpload. */
    public UploadItem(CmsApplication app, DataRecord rec) {
        this.app = app;
        setValues(rec);
    }

    /**
     * A new item for the file name in folder. It gets its id from the "idfileupload" sequence
     * at once, so it can be referenced before the element is saved.
     */
    public UploadItem(CmsApplication app, File folder, String name, String contenttype, long filesize, Date created, int status) {
        this.app = app;
        this.file = new File(folder, name);
        this.name = name;
        // An empty content type is guessed from the name.
        this.contenttype = (contenttype == null || contenttype.isEmpty()) ? guessContenttype(name) : contenttype;
        this.filesize = filesize;
        this.created = created;
        this.status = status;
        // Without a connected data storage the id stays -1.
        if (app != null && app.getDatastorage() != null && app.getDatastorage().isConnected())
            this.id = app.getDatastorage().createId("idfileupload");
    }

    private void setValues(DataRecord rec) {
        id = rec.getLong("idfileupload", -1);
        idelement = rec.getLong("idelement", -1);
        elementtype = rec.getString("elementtype");
        attributecode = rec.getString("code");
        name = rec.getString("name");
        path = rec.getString("path");
        contenttype = rec.getString("contenttype");
        filesize = rec.getLong("filesize", -1);
        created = rec.getDate("created", null, app == null ? null : app.getTimeZone());
        fileinfo = rec.getString("fileinfo");
        filecomment = rec.getString("filecomment");
        uploadDetail = rec.getLong("uploaddetail", 0);
        deleted = rec.getBoolean("deleted", false);
        // Loaded items are always stored ones.
        status = STATUS_STORED;
    }

    private static String guessContenttype(String filename) {
        // A null name gives "", and a name of unknown type gives application/octet-stream.
        if (filename == null) return "";
        String ct = URLConnection.guessContentTypeFromName(filename);
        return ct == null ? "application/octet-stream" : ct;
    }

    private String getExtension() {
        // Uses the name, else the file's name: "Photo.JPG" gives "jpg", and a name without a dot
        // gives "".
        String n = name != null ? name : (file != null ? file.getName() : "");
        int i = n.lastIndexOf('.');
        return i < 0 ? "" : n.substring(i + 1).toLowerCase(Locale.ROOT);
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getIdelement() { return idelement; }
    public String getElementtype() { return elementtype; }
    public String getAttributecode() { return attributecode; }
    public void setAttributecode(String code) { this.attributecode = code; }

    /** Assigns the item to an element. */
    public void setReference(long idelement, String elementtype) {
        this.idelement = idelement;
        this.elementtype = elementtype;
    }

    public String getName() { return name; }
    /** The stored file name (path within the element type's upload folder). */
    public String getFilename() { return path != null ? path : name; }
    public void setPath(String path) { this.path = path; }
    public String getPath() { return path; }
    /**
     * A null content type is guessed from the name on every call.
     */
    public String getContenttype() { return contenttype == null ? guessContenttype(name) : contenttype; }
    public long getFilesize() { return filesize; }
    public Date getCreated() { return created; }
    public String getFileInfo() { return fileinfo; }
    public void setFileInfo(String info) { this.fileinfo = info; }
    public String getFileComment() { return filecomment == null ? "" : filecomment; }
    public void setFileComment(String comment) { this.filecomment = comment; }
    public long getUploadDetail() { return uploadDetail; }
    public void setUploadDetail(long detail) { this.uploadDetail = detail; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean isNew() { return status != STATUS_STORED; }

    /** Marks the item to be stored again (its file copied into the upload folder) on save. */
    public void setNew(boolean isnew) {
        // A stored item keeps its current upload file as source and is marked for copying, so the
        // stored file itself is not moved; an item that is already new keeps its status. false
        // just marks the item stored.
        if (!isnew) {
            status = STATUS_STORED;
        } else if (status == STATUS_STORED) {
            if (file == null) file = getFile();
            status = STATUS_COPY;
        }
    }

    /** Assigns a new id from the "idfileupload" sequence. */
    public void createId() {
        if (app != null && app.getDatastorage() != null) id = app.getDatastorage().createId("idfileupload");
    }

    /** The name the file is stored under in the upload folder: id, underscore, name. */
    public String createFilename() {
        // The characters \ / : * ? " < > | become underscores: id 42 with "a/b.txt" gives
        // "42_a_b.txt", and a null name gives "42_file".
        String n = name == null ? "file" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
        return id + "_" + n;
    }

    public Date getUploaddate() { return created; }

    /** Uses f as the item's file (not stored); name and size follow the file. */
    public void setFile(File f) {
        this.file = f;
        // A null file keeps the current name and size.
        if (f != null) {
            this.name = f.getName();
            this.filesize = f.length();
        }
    }

    /** The source file of a new item, else the stored file in the upload folder. */
    public File getFile() {
        if (file != null) return file;
        // A stored file needs both the element type and a file name; an IOException from the
        // lookup gives null.
        if (app == null || elementtype == null || getFilename() == null) return null;
        try {
            return app.getUploadFile(elementtype, getFilename());
        } catch (IOException e) {
            return null;
        }
    }

    public String getAbsolutePath() {
        File f = getFile();
        return f == null ? null : f.getAbsolutePath();
    }

    public String getUrl(String base) {
        // E.g. base "/cms" and id 7 give "/cms?upload=7"; base is neither changed nor encoded.
        return base + "?upload=" + id;
    }

    public boolean isImage() {
        // A known image extension is enough; otherwise the content type must start with image/.
        switch (getExtension()) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "tif": case "tiff":
                return true;
            default:
                return getContenttype().startsWith("image/");
        }
    }

    public boolean isAudio() {
        // Same rule as isImage, with audio extensions and the audio/ prefix.
        switch (getExtension()) {
            case "mp3": case "wav": case "m4a": case "ogg": case "aac": case "amr": case "3gp": case "wma":
                return true;
            default:
                return getContenttype().startsWith("audio/");
        }
    }

    public String getProperty(String key, String defaultValue) {
        String v = properties.get(key);
        return v == null ? defaultValue : v;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public Element toJDOMElement() {
        Element e = new Element("uploaditem");
        // Null text fields are written as empty strings, and filename is the path, or the name
        // when no path is set. deleted appears only when true, and status, file and properties are
        // not exported.
        e.setAttribute("id", Long.toString(id));
        e.setAttribute("name", name == null ? "" : name);
        e.setAttribute("contenttype", getContenttype());
        e.setAttribute("filename", getFilename() == null ? "" : getFilename());
        e.setAttribute("fileinfo", fileinfo == null ? "" : fileinfo);
        e.setAttribute("filecomment", filecomment == null ? "" : filecomment);
        e.setAttribute("filesize", Long.toString(filesize));
        e.setAttribute("uploaddetail", Long.toString(uploadDetail));
        if (deleted) e.setAttribute("deleted", "true");
        return e;
    }

    @Override
    public String toString() {
        // May be null for an item built without a name.
        return name;
    }
}
