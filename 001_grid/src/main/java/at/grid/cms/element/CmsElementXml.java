/*
 * Wraps a JDOM description of a CMS element, with `uuid`, `id` and `modified` as root attributes
 * and `meta` and `data` as child sections, and connects it to the stored element it describes.
 * `getElement` finds that element by UUID or creates it from the element type, then rewrites the
 * XML id to the stored id. The id it replaces is kept as the original. Callers then build
 * old-to-new id maps, rewrite reference ids through `updateMapping` or `applyIdMapping`, and write
 * the XML into the element with `updateElement` or save it. The XML, the cached element and the
 * backed-up id and UUID are shared by all these calls.
 */
package at.grid.cms.element;

import at.grid.cms.CmsApplication;
import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.attribute.LongAttribute;
import at.grid.cms.attribute.RelationAttribute;
import at.grid.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.jdom.Element;

public class CmsElementXml {

  Element xml;
  CmsApplication app;
  CmsUser user;
  /**
   * A null UUID or a negative id means nothing has been replaced yet, so the original getters fall
   * back to the current XML values.
   */
  UUID originalUUID = null;
  long originalID = -1;

  /**
   * Cache for the resolved element, filled on the first successful `getElement`.
   */
  CmsElement ele;
  boolean ignoreElement = false;

  /**
   * Serializes the element with `toJDOMElement(true, true)`; a null element is rejected.
   */
  public CmsElementXml(CmsElement e, CmsApplication app, CmsUser user) {
    if (e == null)
      throw new IllegalArgumentException(
        "Constructor does not allow for null objects");
    this.xml = e.toJDOMElement(true, true);
    this.app = app;
    this.user = user;
  }

  /**
   * Adds empty `meta` and `data` children when they are missing, so `getMeta` and `getData` return
   * an element. This changes the passed XML itself.
   */
  public CmsElementXml(Element e, CmsApplication app, CmsUser user) {
    this.xml = e;
    this.app = app;
    this.user = user;
    if (e.getChild("meta") == null)
      e.addContent(new Element("meta"));
    if (e.getChild("data") == null)
      e.addContent(new Element("data"));
  }
  
  public boolean isValid() {
    return getElementCode() != null;
  }

  public boolean isIgnored() {
    return ignoreElement;
  }

  public void setIgnored() {
    this.ignoreElement = true;
  }

  public Element getXml() {
    return xml;
  }

  /**
   * Assigns a new random UUID, keeping the original one
   */
  public void createNewUUID() {
    // The backup is taken from the current value, so a second call stores the first generated UUID
    // rather than the one from the XML.
    originalUUID = getUUID();
    UUID newUUID = UUID.randomUUID();
    xml.setAttribute("uuid", newUUID.toString());
    // replace the uuid in meta as well
    getMeta().removeChild("uuid");
    getMeta().addContent(new Element("uuid").setText(newUUID.toString()));
  }

  /**
   * set new ID, backing up the old one as well
   */
  public void setNewId(long id) {
    // As with UUIDs, calling this more than once loses the first id. `getElement` calls it each
    // time it resolves an element.
    originalID = getId();
    xml.setAttribute("id", Long.toString(id));
    getMeta().removeChild("meta_id");
    getMeta().addContent(new Element("meta_id").setText(Long.toString(id)));
  }

  public boolean isElementIDInDatabase() {
    return app.getDatastorage().hasElement(getId());
  }

  public boolean isElementUUIDInDatabase() {
    return app.getDatastorage().hasElement(getUUID());
  }

  public CmsElement getElementBasedOnUUID() {
    return app.loadElement(getUUID(), user);
  }

  public UUID getUUID() {
    String uuid = xml.getAttributeValue("uuid");
    // `UUID.fromString` throws on text that is not a UUID.
    return uuid == null ? null : UUID.fromString(uuid);
  }

  public UUID getOriginalUUID() {
    return originalUUID == null ? getUUID() : originalUUID;
  }

  public long getId() {
    String id = xml.getAttributeValue("id");
    // A missing attribute gives -1; otherwise the text is parsed with -1 as the fallback.
    return id == null ? -1 : Util.parseLong(id, -1);
  }

  public long getOriginalId() {
    return originalID < 0 ? getId() : originalID;
  }

  public boolean isModified() {
    String v = getRootAttribute("modified", "false");
    // Accepts "true" or "x" in any case; an absent attribute counts as false.
    return "true".equalsIgnoreCase(v) || "x".equalsIgnoreCase(v);
  }

  /**
   * Checks the cache first, then loads by UUID, then creates a new element from the element type.
   * When none is found and the type is empty, it returns null and caches nothing.
   */
  public CmsElement getElement() {
    if (ele != null)
      return ele;
    ele = getElementBasedOnUUID();
    if (ele == null) {
      if (getElementCode() == null || "".equals(getElementCode()))
        return null;
      ele = app.createElement(getElementCode(), user);
    }
    // Example: XML id 12 resolving to stored id 57 gives `getOriginalId` 12 and `getId` 57.
    setNewId(ele.getId());
    return ele;
  }

  ArrayList<String> ignoreUpdateAttributes = new ArrayList<String>();

  public void setIgnoreAttributeForUpdate(String attcode) {
    ignoreUpdateAttributes.add(attcode);
  }

  /**
   * Add xml to existing element and return updated element
   */
  public CmsElement updateElement(ZipFile zip) {
    // Meta is applied before data; attribute codes registered through
    // `setIgnoreAttributeForUpdate` are passed to the data update.
    getElement().update_meta(xml);
    getElement().update(xml, zip, ignoreUpdateAttributes, true);
    return getElement();
  }

  /**
   * Update all relation ids based on mapping
   */
  public void updateMapping(HashMap<Long, Long> map) {
    // Relation attributes are changed in the `data` XML by editing each item's `id` attribute.
    // Other reference attributes are changed on the element's attribute objects. Example: with map
    // {12→57}, an item with id="12" becomes id="57", and ids not in the map stay unchanged.
    ArrayList<CmsAttribute> atts = getElement()
        .getElementReferenceAttributes();
    for (CmsAttribute att : atts) {
      Element e = getData().getChild(att.getCode());
      if (att instanceof RelationAttribute) {
        if (e == null)
          continue;
        List<Element> items = e.getChildren();
        for (Element item : items) {
          long xmlId = Util.parseLong(item.getAttributeValue("id", "-1"), -1);
          if (map.containsKey(xmlId)) {
            item.setAttribute("id", Long
                .toString(map.get(xmlId)));
          }
        }
      } else if (att instanceof LongAttribute) {
        long xmlId = ((LongAttribute) att).getLong();
        if (map.containsKey(xmlId)) {
          ((LongAttribute) att).setValue(map.get(xmlId));
        }
      } else {
        long xmlId = Util.parseLong(att.getValue(), -1);
        if (map.containsKey(xmlId)) {
          att.setValue(Long.toString(map.get(xmlId)));
        }
      }
    }
  }

  /**
   * Get mapping from original to current ids of all subelements
   */
  public HashMap<Long, Long> getSubelementIdMapping() {
    HashMap<Long, Long> map = new HashMap<Long, Long>();
    // Covers only subelement relations and maps each subelement's original id to its current id.
    for (RelationAttribute att : getElement().getRelationAttributes()) {
      if (att.isSubelement() == false)
        continue;
      for (CmsElement e : att.getFullElements()) {
        map.put(e.getOriginalId(), e.getId());
      }
    }
    return map;
  }

  public void saveElementWithoutRelations() {
    CmsElement eleToBeSaved = getElement();
    eleToBeSaved.save(true, true);
  }

  public void applyIdMapping(HashMap<Long, Long> map) {
    for (Map.Entry<Long, Long> entry : map.entrySet())
      getElement().applyIdMapping(entry.getKey(), entry.getValue());
  }

  public Element getData() {
    return xml.getChild("data");
  }

  public String getRootAttribute(String code, String defaultValue) {
    String v = xml.getAttributeValue(code);
    return v == null ? defaultValue : v;
  }

  public String getDataValue(String code) {
    return getData().getChildText(code);
  }

  public String getDataValue(String code, String defaultValue) {
    String v = getData().getChildText(code);
    return v == null ? defaultValue : v;
  }

  public ArrayList<Element> getUploadElements() {
    return null;
  }

  public Element getMeta() {
    return xml.getChild("meta");
  }

  /**
   * Create meta xml and set the element type
   */
  public Element addMeta(String elementtype, String username) {
    // Reuses the existing meta child if there is one, so getMeta reads the element type.
    Element eleMeta = getMeta();
    if (eleMeta == null) {
      eleMeta = new Element("meta");
      xml.addContent(eleMeta);
    }
    // Replaces any earlier element type, so the meta section holds a single `meta_elementtype`.
    eleMeta.removeChild("meta_elementtype");
    eleMeta.addContent(new Element("meta_elementtype").setText(elementtype));
    return eleMeta;
  }

  public String getMetaValue(String code) {
    return getMeta().getChildText(code);
  }

  public String getTitle() {
    return getMetaValue("meta_title");
  }

  public String getElementCode() {
    return getMetaValue("meta_elementtype");
  }

  public String getUsername() {
    return getMetaValue("meta_lastedit_username");
  }

  public String toString() {
    String t = getTitle();
    // Example: "12 -> 57: Home"; the title part is omitted when there is no `meta_title`.
    return getOriginalId() + " -> " + getId() + (t == null ? "" : ": " + t);
  }

}
