/*
 * Manages the uploaded files of one CMS element attribute using three lists: live items, items
 * marked deleted, and items queued for removal. Items arrive from user-supplied paths, the data
 * storage, a copy of another UploadAttribute, or an XML/ZIP import. The import matches existing
 * uploads by name and size, extracts new files into the temp location and reloads their drawing
 * geometries. Deleting moves an item from the live list to the deleted list, and
 * removeDeletedItems or purge later move deleted items to the removal list. Callers read that list
 * with getRemovedUploadItems and empty it with clearItemsToBeRemoved.
 */
package at.grid.cms.attribute;

import at.grid.cms.CmsApplication;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.storage.DataRecord;
import at.grid.gui.SimpleGeometry;
import at.grid.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.DataConversionException;
import org.jdom.Element;

public class UploadAttribute extends CmsAttribute {

    /**
     * Limit read from the XML "maxcount" attribute; it stays 0 when the attribute is absent. A
     * value of 0 or less means no limit in getHTMLedit, and 1 makes isSingle true, so addUpload
     * replaces the live item.
     */
    protected int maxcount;
    /**
     * Live, non-deleted items; hasValue, size, getValue, the image lists and the edit HTML use
     * only this list.
     */
    protected List<UploadItem> items;
    /**
     * Items flagged deleted but still reported by getAllUploadItems, so getDatabaseValue,
     * toJDOMElement and the filename lists include them.
     */
    protected List<UploadItem> itemsDeleted;
    /**
     * Filled only by removeDeletedItems and purge; callers read it through getRemovedUploadItems
     * and reset it with clearItemsToBeRemoved.
     */
    protected List<UploadItem> itemsToBeRemoved;
    /**
     * Both values come from one XML value of the form "list;description", e.g. "jpg,png;Images"
     * gives "jpg,png" here and "Images" in extensionDesc.
     */
    protected String extensions = null;
    protected String extensionDesc = null;
    /**
     * When true, an import re-extracts a matched file from the ZIP even if the stored file still
     * exists.
     */
    protected boolean overwriteAlways = false;

    public UploadAttribute(CmsApplication app, CmsElement parent, Element xml) throws DataConversionException {
        super(app, parent, xml);
        if (xml.getAttribute("maxcount") != null) {
            // A non-integer value raises DataConversionException out of the constructor.
            this.maxcount = xml.getAttribute("maxcount").getIntValue();
        }
        if (xml.getAttribute("extensions") != null) {
            this.extensions = xml.getAttributeValue("extensions").split(";")[0];
            this.extensionDesc = xml.getAttributeValue("extensions").split(";")[1];
        }
        // Only the exact string "true" turns overwriting on; any other value, or no value, leaves
        // it off.
        this.overwriteAlways = xml.getAttributeValue("overwrite", "false").equals("true");
        items = new ArrayList<UploadItem>();
        itemsDeleted = new ArrayList<UploadItem>();
        itemsToBeRemoved = new ArrayList<UploadItem>();
    }

    public String getExtensions() {
        return extensions;
    }

    public String getExtensionDescription() {
        return extensionDesc;
    }

    @Override
    public void copyFrom(CmsAttribute att) {
        try {
            // Takes both the live and the deleted items of the source, which must be an
            // UploadAttribute. clear() first flags this attribute's current items deleted instead
            // of dropping them.
            List<UploadItem> items = ((UploadAttribute) att).getAllUploadItems();
            clear();
            for (UploadItem item : items) {
                // Each source file is copied into the temp location under its own name, and the
                // new item is built from that copy's length and the current time.
                File f = new File(app.getTempfileLocation(), item.getName());
                app.getFileAccess().copy(item.getFile(), f);
                UploadItem itemCopy = new UploadItem(app, f.getParentFile(), f.getName(), "", f.length(), new Date(), 2);
                itemCopy.setAttributecode(getCode());
                // Carrying the flag over sends deleted source items into itemsDeleted via
                // addUpload. The loop stops at the first failing copy and keeps the items already
                // added.
                itemCopy.setDeleted(item.isDeleted());
                addUpload(itemCopy);
            }
        } catch (IOException error) {
        }
    }

    @Override
    public String getValue() {
        // Produces comma-separated links for the live items only, with HTML-escaped names; the
        // result is an empty string when there are none.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (UploadItem item : items) {
            if (!first) {
                result.append(", ");
            }
            result.append("<a href=\"").append(item.getUrl(app.getServletUrl() + "element")).append("\">").append(escapeHtml(item.getName())).append("</a>");
            first = false;
        }
        return result.toString();
    }

    @Override
    public void setValue(String value) {
        // The whole value is first tried as one path, so a single file name containing a comma
        // still works. Otherwise each comma-separated part that names an existing file is added,
        // e.g. "a.txt,b.txt" adds two uploads, and parts that are not files are skipped.
        File f = new File(value);
        if (f.isFile()) {
            addUpload(f);
        } else {
            String[] split = value.split(",");
            for (String filename : split) {
                f = new File(filename);
                if (f.isFile()) {
                    addUpload(f);
                }
            }
        }
    }

    @Override
    public void setValue(DataRecord rs, boolean loadfull) {
        // clear() flags the current live items deleted before reloading. Stored items for this
        // parent id and attribute code are then split by their deleted flag, bypassing addUpload's
        // single-item and duplicate rules.
        clear();
        ArrayList<UploadItem> uploadItems = app.getDatastorage().getUploadItems(parent.getId(), getCode(), true);
        for (UploadItem item : uploadItems) {
            if (item.isDeleted()) {
                itemsDeleted.add(item);
            } else {
                items.add(item);
            }
        }
    }

    public void setValue(Element jdom, java.util.zip.ZipFile zip) {
        if (jdom == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<Element> items = jdom.getChildren("uploaditem");
        sb.append(items.size()).append(" UploadItems found, added: ");
        // Snapshot of all current items, live and deleted, used both for matching and for flagging
        // the items the XML no longer lists.
        List<UploadItem> itemsOrigs = getAllUploadItems();
        List<UploadItem> itemsOrigInSource = new ArrayList<UploadItem>(); // list contains the original UploadItems from table which are available in xml also
        for (Element item : items) {
            try {
                String xmlName = item.getAttributeValue("name", "");
                String xmlFilename = item.getAttributeValue("filename", "");
                // A missing or unparsable size or id falls back to -1, the default passed to
                // Util.parseLong.
                long xmlFilesize = Util.parseLong(item.getAttributeValue("filesize", "-1"), -1);
                long xmlId = Util.parseLong(item.getAttributeValue("id", "-1"), -1);

                boolean foundInOrig = false;
                UploadItem foundInOrigItem = null;
                long itemId = -1;
                // The first existing item with the same name matches. When the XML size is
                // positive, the sizes must also differ by under 10 bytes: XML 1000 matches 1005
                // but not 1010, while size -1 or 0 matches on name alone.
                for (UploadItem itemOrig : itemsOrigs) {
                    String eleName = itemOrig.getName();
                    long eleFilesize = itemOrig.getFilesize();
                    boolean sameName = xmlName.equals(eleName);
                    boolean sameSize = true;
                    if (xmlFilesize > 0) {
                        sameSize = Math.abs(xmlFilesize - eleFilesize) < 10;
                    }

                    if (sameName && sameSize) {
                        foundInOrig = true;
                        itemsOrigInSource.add(itemOrig);
                        foundInOrigItem = itemOrig;
                        itemId = itemOrig.getId();
                        break;
                    }
                }
                // A matched item keeps its id. Its file is re-extracted only when overwriteAlways
                // is set or the stored file is missing.
                if (foundInOrig) {
                    // prüfen ob File vorhanden ist
                    if (overwriteAlways || (foundInOrigItem != null && foundInOrigItem.getFile() != null && !foundInOrigItem.getFile().exists())) {
                        // wenn File nicht vorhanden -> weiter updaten
                        if (zip != null) {
                            copyFileFromZip(zip, xmlFilename, xmlName, foundInOrigItem.getFile());
                        }
                        itemId = foundInOrigItem.getId();
                    }
                    // else nicht weiter handeln, file ist vorhanden

                } else {
                    // Unmatched entries become new files in the temp location, and an empty name
                    // becomes "no-name".
                    if (xmlName == null || "".equals(xmlName)) {
                        xmlName = "no-name";
                    }
                    File f = new File(app.getTempfileLocation(), xmlName);
                    String filenameWithoutExt = Util.getFileNameWithoutExtension(f);
                    String filenameExt = Util.getFileExtension(f);
                    // A counter is appended until the name is free, e.g. an existing "report.pdf"
                    // leads to "report1.pdf", then "report2.pdf".
                    int counter = 1;
                    while (f.exists()) {
                        String filenamePlus = filenameWithoutExt + counter + "." + filenameExt;
                        f = new File(app.getTempfileLocation(), filenamePlus);
                        counter++;
                    }
                    // Names that resolve outside the temp directory, e.g. through "../", are
                    // logged and skipped. They are not added to itemsOrigInSource.
                    if (!isInTempfileLocation(f)) {
                        app.getLogger().severe("invalid upload name in import: " + xmlName);
                        continue;
                    }

                    boolean foundFileInZip = false;
                    if (zip != null) {
                        foundFileInZip = copyFileFromZip(zip, xmlFilename, xmlName, f);
                    }
                    // An item is created only when its file was actually extracted from the ZIP;
                    // otherwise nothing is added and itemId stays -1.
                    if (foundFileInZip) {
                    ////// create file done
                    UploadItem newItem = addUpload(f);
                    // An XML id not yet present in storage is reused. The "idfileupload" sequence
                    // is raised past it so later generated ids do not collide: new id 50 with
                    // xmlId 120 sets the sequence to 121 and the item id to 120.
                    if (xmlId >= 0 && !app.getDatastorage().hasUpload(xmlId)) {
                        if (newItem.getId() < xmlId) {
                            app.getDatastorage().setSequenceValue("idfileupload", xmlId + 1);
                        }
                        newItem.setId(xmlId);
                    }
                    itemId = newItem.getId();
                    sb.append(f.getName()).append(", ");
                }
                }
                // An effectively final copy is needed because the geometry lambda below cannot
                // capture the reassigned itemId.
                final long useItemId = itemId;
                // geometries laden
                File fXml = new File(xmlFilename);
                String fn = Util.getFileNameWithoutExtension(fXml) + ".xml";
                java.util.zip.ZipEntry zXml = zip != null ? zip.getEntry(fn) : null;
                if (zXml != null) {
                    try {
                        InputStream inputStream = zip.getInputStream(zXml);

                        org.jdom.input.SAXBuilder builder = new org.jdom.input.SAXBuilder();
                        // keine externen Entities aus importierten Dateien auflösen
                        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        org.jdom.Document draw1 = builder.build(inputStream);
                        Util.closeStream(inputStream);
                        
                        Element root = draw1.getRootElement();
                        // Only a root named "geometries" (any case) is applied. Old drawing rows
                        // of the item are deleted before one row per geometry child is inserted,
                        // so a repeated import replaces the rows instead of duplicating them.
                        if("geometries".equalsIgnoreCase(root.getName())) {
                            // vorher alle Geometries vom Upload löschen
                            app.getDatastorage().executeUpdate("DELETE FROM tdtaDrawing WHERE idFileupload="+itemId, true);
                            
                            // neue Geometries anlegen
                            List<Element> geometries = root.getChildren("geometry");
                            geometries.forEach(dd -> {
                                // getChildren returns a raw list in this JDOM version, hence the
                                // type check on each child.
                                if(dd instanceof Element) {
                                    SimpleGeometry geom = SimpleGeometry.fromXml(dd);
                                    app.getDatastorage().executeUpdate("INSERT INTO tdtaDrawing (idFileUpload, idGeometry, geometry, geometrytype, color, linewidth) VALUES ("
                                            + useItemId + "," + geom.getId() + ",'" + geom.toWKT() + "'," + geom.getType() + "," + geom.getDisplay().getColor().getRGB() + "," + geom.getDisplay().getLinewidth() + ")"
                                            , true);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // geometry nicht vorhanden, kein Fehler
                    }
                }
                
            } catch (IOException ex) {
                // An I/O failure affects only the current entry; it is logged and the loop
                // continues with the next XML item.
                Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        sb.append("deleted: ");
        // mark the original UploadItems which are not in xml as deleted
        for (UploadItem item : itemsOrigs) {
            // Only the deleted flag changes here; the item stays in whichever list currently holds
            // it.
            if (!itemsOrigInSource.contains(item)) {
                item.setDeleted(true);
                sb.append(item.getName()).append(", ");
            }
        }
    }

    private boolean isInTempfileLocation(File f) throws IOException {
        // Canonical paths resolve ".." and links, so the check compares real locations. It is true
        // only for strict descendants of the temp directory, never for the directory itself.
        Path base = new File(app.getTempfileLocation(), "").getCanonicalFile().toPath();
        Path target = f.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    private static String escapeHtml(String s) {
        // "&" is replaced first so the ampersands of the entities added afterwards are not escaped
        // again; String.valueOf turns null into "null".
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private boolean copyFileFromZip(java.util.zip.ZipFile zip, String xmlFilename, String xmlName, File f) throws IOException {
        // Looks the entry up by the XML filename first and then by the display name. It returns
        // true only after writing the entry over f, and logs and returns false when neither entry
        // exists.
        java.util.zip.ZipEntry entry = zip.getEntry(xmlFilename);
        if (entry == null) {
            // fallback if there is no entry under the filename
            entry = zip.getEntry(xmlName);
        }
        if (entry != null) {
            InputStream inputStream = zip.getInputStream(entry);
            FileOutputStream fos = new FileOutputStream(f);
            Util.copy(inputStream, fos);
            Util.closeStream(inputStream);
            Util.closeStream(fos);
            return true;
        } else {
            app.getLogger().severe("cannot find upload in ZIP: " + xmlFilename);
        }
        return false;
    }

    @Override
    public boolean checkValue(String value) {
        // Any value is accepted; uploads are not checked here.
        return true;
    }

    @Override
    public boolean hasValue() {
        return !items.isEmpty();
    }

    @Override
    public void clear() {
        // Flags every live item deleted and moves it to itemsDeleted; items already in
        // itemsDeleted stay there.
        for (UploadItem item : items) {
            item.setDeleted(true);
        }
        itemsDeleted.addAll(items);
        items.clear();
    }

    // /!\ leert die Listen, ohne die Items als gelöscht zu markieren
    public void clearWithoutDelete() {
        // Dropped items are neither flagged nor queued for removal, so they vanish from
        // getAllUploadItems and every list built from it.
        itemsDeleted.clear();
        items.clear();
    }
    
    @Override
    public String getDatabaseValue() {
        // Builds a parenthesised id list over all items including deleted ones, e.g. "(3,7,9)".
        // With no items it yields "(-1)", so the list is never empty.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        result.append("(");
        for (UploadItem item : getAllUploadItems()) {
            if (!first) {
                result.append(",");
            }
            result.append(item.getId());
            first = false;
        }
        if (first) {
            result.append("-1");
        }
        result.append(")");
        return result.toString();
    }

    @Override
    public int getType() {
        return 15;
    }

    public boolean isSingle() {
        return this.maxcount == 1;
    }

    @Override
    protected String getHTMLedit(String name, String js) {
        StringBuilder html = new StringBuilder();
        String img = app.getResourceUrl();
        // The hidden input carries the field name; one line per live item follows, with its id, a
        // link and a trash icon that calls the script's deleteUpload with parent id, code and item
        // id.
        html.append("<input type=\"hidden\" meta_id=\"cms_").append(name).append("\" name=\"").append(name).append("\" />");
        for (UploadItem item : items) {
            html.append("[").append(item.getId()).append("] ");
            html.append("<a href=\"").append(item.getUrl(app.getServletUrl() + "element")).append("\">").append(escapeHtml(item.getName())).append("</a>");
            html.append("&nbsp;<img src=\"").append(img).append("buttons/ele_trash.gif\" onclick=\"" + js + ".deleteUpload(").append(parent.getId()).append(",'").append(getCode()).append("',").append(item.getId()).append(")\">");
            html.append("<br>");
        }
        // file entry
        if (this.maxcount <= 0 || items.size() < this.maxcount) {
            html.append("<input type=\"file\" meta_id=\"cms_").append(name).append("\" name=\"").append(name).append(".1\" />");
        }

        // add button
        if (this.maxcount <= 0 || items.size() < this.maxcount - 1) {
            html.append("&nbsp;&nbsp;<img onclick=\"" + js + ".addUpload2(").append(parent.getId()).append(",'").append(getCode()).append("',2,'").append(app.getServletUrl()).append("','" + js + "')\" src=\"").append(img).append("buttons/ele_add.gif\"><br/>");
        }
        html.append("<div id=\"gridont_" + parent.getId() + "_" + getCode() + "_newfiles\"></div>"); // fügt immer eine leere div hinzu - dient als referenz für addUpload2
        // The apply button calls the script's addUpload, which also receives the attribute group.
        html.append("&nbsp;&nbsp;Zwischenspeichern:&nbsp; <img onclick=\"" + js + ".addUpload(").append(parent.getId()).append(",'").append(getCode()).append("',2,'").append(app.getServletUrl()).append("','").append(getAttributegroup()).append("','" + js + "')\" src=\"").append(img).append("buttons/apply.gif\"><br/>");
        return html.toString();
    }

    @Override
    public String toHTMLedit(String style, String js) {
        StringBuilder html = new StringBuilder();
        // Wraps label and editor in one table row whose value cell id combines parent id and
        // attribute code.
        html.append("<tr style=\"").append(style).append("\"><td class=\"grid_ele_label\" valign=\"top\">");
        html.append(getLabel());
        html.append("</td><td id=\"gridcms_dlg_element_").append(parent.getId()).append("_").append(getCode()).append("\" class=\"grid_ele_value\" valign=\"top\">");
        html.append(getHTMLedit(getCode(), js));
        html.append("</td></tr>");
        return html.toString();
    }

    @Override
    public Element toJDOMElement() {
        // The element is named by the attribute code and holds all items, deleted ones included,
        // so their deleted state is exported too.
        Element e = new Element(this.code);
        for (UploadItem item : getAllUploadItems()) {
            e.addContent(item.toJDOMElement());
        }
        return e;
    }

    public String getFilenames() {
        return getFilenames(",");
    }

    public String getFilenames(String separator) {
        // Joins the names of all items, deleted ones included; with no items the result is an
        // empty string.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (UploadItem item : getAllUploadItems()) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item.getName());
            first = false;
        }
        return sb.toString();
    }

    public ArrayList<String> getFilenamesAsArrayList() {
        ArrayList<String> names = new ArrayList<String>();
        for (UploadItem item : getAllUploadItems()) {
            names.add(item.getName());
        }
        return names;
    }

    public boolean hasUploads() {
        return (items.size() > 0);
    }

    public void addUpload(String id, HashMap<Long, UploadItem> uploads) {
        try {
            // A non-numeric or unknown id ends in the catch and is only logged. Unlike
            // addUpload(UploadItem), this always re-references the item and applies neither the
            // single-item nor the duplicate rule.
            UploadItem item = uploads.get(Long.parseLong(id));
            item.setReference(parent.getId(), parent.getElementcode());
            if (item.isDeleted()) {
                itemsDeleted.add(item);
            } else {
                items.add(item);
            }
        } catch (Exception ex) {
            Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, "Cannot add upload: " + ex.getMessage(), ex);
        }
    }

    public void addUpload(UploadItem item) {
        try {
            // an item already stored for another element (e.g. a history upload shown by its
            // observation) keeps its reference; saving an element re-references its own items
            if (!isVirtual() && item.getElementtype() == null) {
                item.setReference(parent.getId(), parent.getElementcode());
            }
            // In single mode a non-deleted item replaces the live ones, and the replaced items are
            // dropped without being flagged or moved to itemsDeleted.
            if (isSingle() && !item.isDeleted()) {
                items.clear();
            }

            UploadItem foundItem = null;
            // Items are compared by id; without a break, the last live item with that id wins.
            for (UploadItem it : items) {
                if (it.getId() == item.getId()) {
                    foundItem = it;
                }
            }
            // For a known id, a deleted item moves the entry to itemsDeleted. A non-deleted
            // duplicate is ignored and the existing instance is kept.
            if (foundItem != null) {
                if (item.isDeleted()) {
                    itemsDeleted.add(item);
                    items.remove(foundItem);
                }

            } else {
                if (item.isDeleted()) {
                    itemsDeleted.add(item);
                } else {
                    items.add(item);
                }

            }

        } catch (Exception ex) {
            Logger.getLogger(UploadAttribute.class.getName()).log(Level.SEVERE, "Cannot add upload: " + ex.getMessage(), ex);
        }
    }
    
    public UploadItem addUpload(File f) {
        // Builds an item from the file's directory, name and length, and stamps it with this
        // attribute's code before adding.
        if (f == null) {
            return null;
        }
        UploadItem item = new UploadItem(app, f.getParentFile(), f.getName(), "", f.length(), new Date(), 2);
        item.setAttributecode(code);
        addUpload(item);
        return item;
    }

    public UploadItem addUpload(String filename, java.util.zip.ZipFile zip) {
        UploadItem item = null;
        try {
            File f = new File(app.getTempfileLocation(), filename);
            // A name that resolves outside the temp directory returns null without touching the
            // ZIP.
            if (!isInTempfileLocation(f)) {
                return item;
            }
            // extract files from zip
            if (zip != null) {
                // Only the last path component of the name is looked up in the ZIP. Without a ZIP
                // or entry, the item is still created from the path, whether or not the file
                // exists.
                java.util.zip.ZipEntry entry = zip.getEntry(f.getName());
                if (entry != null) {
                    InputStream inputStream = zip.getInputStream(entry);
                    FileOutputStream fos = new FileOutputStream(f);
                    Util.copy(inputStream, fos);
                    Util.closeStream(inputStream);
                    Util.closeStream(fos);
                }
            }
            return addUpload(f);
        } catch (IOException e) {
        }
        return item;
    }

    public UploadItem getUploadItemById(long id) {
        // Searches live items only, so a deleted item is never found by id.
        for (UploadItem item : items) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    public List<UploadItem> getUploadItems() {
        // Returns the live list itself, so changes by the caller alter this attribute.
        return items;
    }

    public List<UploadItem> getAllUploadItems() {
        // A new list with live items first and then deleted ones; changing it leaves the attribute
        // untouched.
        ArrayList<UploadItem> allitems = new ArrayList<UploadItem>();
        allitems.addAll(items);
        allitems.addAll(itemsDeleted);
        return allitems;
    }

    /**
     * Listet alle Bilder als Arraylist auf
     */
    public ArrayList<UploadItem> getImageUploadItems() {
        return getImageUploadItems(-1);
    }

    /**
     * Listet alle Bilder nach idUploadDetail auf
     * bei "detail = -1" wird die Liste mit Bildern aller idUploadDetail zurückgegeben
     */
    public ArrayList<UploadItem> getImageUploadItems(long detail) {
        ArrayList<UploadItem> imageitems = new ArrayList<UploadItem>();
        // Only live items are searched, and a negative detail selects every image.
        for (UploadItem item : items) {
            if (item.isImage()) {
                // alle Bilder
                if (detail < 0) {
                    imageitems.add(item);
                } else if (item.getUploadDetail() == detail) {
                    // Bilder nach idUploadDetail
                    imageitems.add(item);
                }
            }
        }
        return imageitems;
    }

    public UploadItem getUploadItem(int index) {
        // An index past the end returns null; a negative index still reaches List.get and throws.
        if (items.size() <= index) {
            return null;
        }
        return items.get(index);
    }

    /**
     * Liefert das erste UploadItem wenn vorhanden sonst NULL
     *
     * @return UploadItem oder NULL
     */
    public UploadItem getFirstUploadItem() {
        if (size() > 0) {
            return getUploadItem(0);
        }
        return null;
    }

    /**
     * Liefert den Filenamen (ohne Path) zurück oder einen leeren String wenn
     * UploadItems leer waren
     *
     * @return Filename oder ""
     */
    public String getFirstUploadItemName() {
        if (size() > 0) {
            return getFirstUploadItem().getName();
        }
        return "";
    }

    public File getFirstUploadItemFile() {
        if (size() > 0) {
            return getFirstUploadItem().getFile();
        }
        return null;
    }

    
    public int size() {
        return items.size();
    }

    public void deleteUpload(long id) {
        // An id not among the live items does nothing.
        UploadItem item = getUploadItemById(id);
        if (item != null) {
            deleteUpload(item);
        }
    }

    public void deleteUpload(UploadItem item) {
        item.setDeleted(true);
        // When removal by equality fails, a different instance with the same id is removed
        // instead. The given item is appended to itemsDeleted either way.
        boolean success = items.remove(item);
        if (!success) {
        UploadItem item2 = getUploadItemById(item.getId());
        if(item2!=null)  {
        items.remove(item2);
        }}
        itemsDeleted.add(item);
    }

    public void removeDeletedItems() {
        // Moves every deleted item into the removal list; purge performs the same move.
        itemsToBeRemoved.addAll(itemsDeleted);
        itemsDeleted.clear();
    }

    public void clearItemsToBeRemoved() {
        // Empties only the removal list; live and deleted items are left alone.
        itemsToBeRemoved.clear();
    }

    public void purge() {
        itemsToBeRemoved.addAll(itemsDeleted);
        itemsDeleted.clear();
    }

    public List<UploadItem> getRemovedUploadItems() {
        return itemsToBeRemoved;
    }
}
