/*
 * Abstract writer that turns project parts (keytables, the project element with its image and
 * logo, settings, and elements with their uploads) into named entries. The actual storage is left
 * to subclasses through write(title, content) and write(title, file, elementtype). Most write
 * methods return an MD5 so callers can record checksums. An upload file that does not exist does
 * not stop the output; its path is appended to errors.
 */
package at.grid.themis.ontology;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Base class for writing Themis project content to an output target.
 */
public abstract class ThemisFileOutputter {
    /**
     * Both values are read once when the outputter is created, so all writes refer to the project
     * open at that moment.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();
    /**
     * Messages for upload files that were not found, collected instead of throwing.
     */
    protected ArrayList<String> errors = new ArrayList<String>();
    /**
     * Never filled here; subclasses use it to record entry titles they have already written.
     */
    protected ArrayList<String> entries = new ArrayList<String>();

    public ArrayList<String> getErrors() {
        return errors;
    }

    public ArrayList<String> getEntries() {
        return entries;
    }

    /**
     * Writes keytables
     */
    public String writeKeytables(){
        // One child per keytable, in the order getKeytableNames returns the names.
        final Element keytablesElement = new Element("keytables");
        final List<String> keytableNames = project.getKeytableNames();
        for (String keytablename: keytableNames) {
            keytablesElement.addContent(project.getKeytable(keytablename).toXMLElement());
        }
        final String xml = Util.toXml(keytablesElement);
        write("keytables.xml", xml);
        // The checksum is computed over exactly the XML string that was written.
        return Util.md5(xml);
    }

    /**
     * writes the project element together with its image and logo.
     */
    public String writeProject() {
        write("project.xml", project.getProjectElement().toXML());
        // add the project image file
        UploadItem projectImage = project.getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
        if (projectImage != null){
            write(projectImage.getFile().getName(), projectImage.getFile(), "project");
        };
        // and the project logo
        UploadItem projectLogo = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItem();
        if (projectLogo != null){
            write(projectLogo.getFile().getName(), projectLogo.getFile(), "project");
        }
        // Returns the element's own MD5, not a checksum of the written XML.
        return project.getProjectElement().getMD5();
    }

    /**
     * writes global settings for the project.
     */
    public String writeSettings() {
        String projectProperties = project.getProjectPropertiesAsString();
        write("settings.properties", projectProperties);
        // Works on a copy, so removing children below does not alter the live settings.
        final Document doc = app.getSettings().getSettingsAsCopy();
        // remove server and report entries from the settings copy
        if (doc.getRootElement().getChild("project") != null &&
            doc.getRootElement().getChild("project").getChild("server") != null
        ) {
            doc.getRootElement().getChild("project").removeChild("server");
        }
        // JDOM's removeChild returns false when the child is absent, so missing report entries
        // need no check.
        if (doc.getRootElement().getChild("project") != null) {
            doc.getRootElement().getChild("project").removeChild("report");
            doc.getRootElement().getChild("project").removeChild("reportspec");
        }

        write("settings.xml", Util.toXml(doc));
        // The checksum comes from the settings object, not from the reduced document written
        // above.
        return app.getSettings().getProjectSettingsMD5();
    }

    /**
     * Writes the elements with the given ids and returns their MD5 sums.
     */
    public ArrayList<String> writeElements(ArrayList<Long> ids, boolean withUpload, ProgressHandler ph, int counter) {
        // Checksums are collected in the same order as ids.
        final ArrayList<String> md5s = new ArrayList<>();

        for (Long l : ids) {
            long id = l.longValue();
            // counter is a local copy, so the caller's value is not advanced. Starting at 10 with
            // three ids reports 10, 11 and 12, each before its element is loaded.
            if (ph != null) {
                ph.progress(counter);
                counter++;
            }
            // Elements are written without images and without an event, so none gets the modified
            // flag.
            final CmsElement ele = project.loadElement(id, project.getUser());
            md5s.add(ele.getMD5());
            write(ele, withUpload, false, null);
            // Cancellation is checked after each write, so the returned list includes the element
            // that was just written.
            if (ph != null && ph.isCancelled()) {
                return md5s;
            }
        }
        return md5s;
    }

    /**
     * writes the element and, if requested, its uploads and images; returns the element's MD5 sum.
     */
    public String write(CmsElement ele, boolean withUpload, boolean withImages, CmsEvent ev) {
        // A null element returns null instead of a checksum and writes nothing.
        if (ele == null) return null;
        boolean resetUploadAttributeVirtual = false;

        // An element counts as modified if the event changed it. An observation also counts if it
        // was controlled in the event; with no event, -1 is passed as the event id.
        boolean modified = ev != null && ev.isModifiedWithinEvent(ele.getId());
        if (ele instanceof CmsObservation && !modified) modified = ((CmsObservation)ele).isControlledInEvent(ev == null ? -1 : ev.getId());

        // && binds tighter than ||, so withImages must hold and either the observation setting or
        // the location setting must match.
        if (
            withImages &&
                (
                    app.getSettings().getImageForObservation() && "observation".equals(ele.getElementcode()) ||
                    app.getSettings().getImageForLocation() && "location".equals(ele.getElementcode())
                )
        ) {
            // make the files attach to this element
            ele.getAttribute("files").setVirtual(false);
            resetUploadAttributeVirtual = true;
            // Uploads are copied into a separate list, so the loop below does not iterate the
            // attribute's own list while it adds to it.
            ArrayList<UploadItem> uploads = new ArrayList<>();
            uploads.addAll(ele.getUploadAttribute("files").getUploadItems());
            write(uploads, ele.getElementcode());
            for (UploadItem item: uploads) {
                // Items whose id is already present are skipped, so no upload is attached twice.
                if (ele.getUploadAttribute("files").getUploadItemById(item.getId()) == null) {
                    ele.getUploadAttribute("files").addUpload(item);
                }
            }
        }

        Element xmlElement = ele.toJDOMElement();
        // The attribute is only added when true; unmodified elements carry no modified attribute.
        if (modified) xmlElement.setAttribute("modified", "true");
        // For example, an observation with id 17 is written as "observation_17_element.xml".
        write(ele.getElementcode() + "_" + ele.getId() + "_element.xml", Util.toXml(xmlElement));
        // Marks "files" virtual again after serialization. The upload loop below skips virtual
        // attributes, so these files are written only in the image branch above.
        if ("observation".equals(ele.getElementcode()) || "location".equals(ele.getElementcode())) {
            ele.getAttribute("files").setVirtual(true);
        }

        if (withUpload) {
            // write uploads
            for (UploadAttribute att: ele.getUploadAttributes()) {
                if(!att.isVirtual()) {
                    for (UploadItem item : att.getUploadItems()) {
                        if (item.getFile().isFile()) {
                            write(item.getFile().getName(), item.getFile(), ele.getElementcode());
                        } else {
                            errors.add(project.getResourceText("error.zip.file-not-found") + ": " + item.getFile().getAbsolutePath());
                        }
                    }
                }
            }
            // write sub element uploads
            for (RelationAttribute att: ele.getRelationAttributes()) {
                if (att.isSubelement()) {
                    List<CmsElement> elements = att.getFullElements();
                    for (CmsElement e: elements) {
                        for (UploadAttribute a: e.getUploadAttributes()) {
                            for (UploadItem i: a.getUploadItems()) {
                                if (i.getFile().isFile()) {
                                    write(i.getFile().getName(), i.getFile(), e.getElementcode());
                                } else {
                                    errors.add(project.getResourceText("error.zip.file-not-found") + ": " + i.getFile().getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
        }
        // The MD5 reflects any uploads re-added to "files" above.
        return ele.getMD5();
    }

    /**
     * writes the uploaded files and their drawings for the given element type.
     */
    public void write(ArrayList<UploadItem> uploads, String elementtype) {
        for (UploadItem item: uploads) {
            if (item.getFile().isFile()) {
                write(item.getFile().getName(), item.getFile(), elementtype);
                // write all drawings in one xml file
                ArrayList<SimpleGeometry> drawings = project.getDrawings(item.getId());
                if (!drawings.isEmpty()) {
                    Element geometries = new Element("geometries");
                    drawings.forEach(g -> {
                        geometries.addContent(g.toXml());
                    });

                    String fn = Util.getFileNameWithoutExtension(item.getFile());
                    File f = new File(project.getTempfileLocation(), fn + ".xml");
                    try {
                        Util.stringToFile(Util.toXml(geometries), f);
                        write(f.getName(), f, elementtype);
                    } catch (IOException e) {

                    }
                }
            } else {
                errors.add(project.getResourceText("error.zip.file-not-found") + ": " + item.getFile().getAbsolutePath());
            }
        }
    }

    /**
     * Stores a file under the given title for an element type.
     */
    public abstract void write(String title, File file, String elementtype);

    /**
     * Stores string content under the given title.
     */
    public abstract void write(String title, String content);

    /**
     * Finishes the output.
     */
    public abstract void close();

    /**
     * Abandons the output.
     */
    public abstract void cancel();
}
