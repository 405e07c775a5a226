package at.grid.themis.ontology;

import at.grid.cms.attribute.RelationAttribute;
import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.swing.CmsBasicElement;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.util.ProgressHandler;
import at.grid.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public abstract class ThemisFileOutputter {

    /**
     * The application and project are captured when the outputter is constructed. All later writes
     * use this project, even if the current project changes.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    protected ArrayList<String> errors = new ArrayList<>();
    protected ArrayList<String> entries = new ArrayList<>();

    public ArrayList<String> getErrors() {
        return errors;
    }

    public ArrayList<String> getEntries() {
        return entries;
    }

    /**
     * Write keytables and return MD5 hash over XML document.
     *
     * @return md5 of keytables.
     */
    public String writeKeytables() {
        XMLOutputter xmlout = new XMLOutputter(Format.getPrettyFormat());
        Element keytablesElement = new Element("keytables");
        List<String> keytableNames = project.getKeytableNames();

        // Keytables are written in the order given by getKeytableNames.
        for (String keytablename : keytableNames) {
            keytablesElement.addContent(project.getKeytable(keytablename).toXMLElement());
        }
        String xml = xmlout.outputString(keytablesElement);
        write("keytables.xml", xml);

        // The checksum covers exactly the XML string handed to write. The caller can compare it
        // against the written keytables.xml.
        return Util.md5(xml);
    }

    public void writeProject(boolean withFilters) {
        write("project.xml", project.getProjectElement().toXML());

        // Image and logo go to the root under their own file names. With the zip outputter, a
        // second file of the same name is skipped.
        UploadItem projectImage = project.getProjectElement().getUploadAttribute("projectimage").getFirstUploadItem();
        if (projectImage != null) {
            write(projectImage.getFile().getName(), projectImage.getFile());
        }
        UploadItem projectLogo = project.getProjectElement().getUploadAttribute("projectlogo").getFirstUploadItem();
        if (projectLogo != null) {
            write(projectLogo.getFile().getName(), projectLogo.getFile());
        }

        //now write filters as well
        if (withFilters) {
            for (CmsBasicElement f : project.getFilter()) {
                // Filters are reloaded for the current user and written as XML only, without
                // uploads or images.
                write(project.loadElement(f.getId(), project.getUser()), false, false, null);
            }
        }
    }

    /**
     * returns checksum of writeSettings()
     *
     */
    public String writeSettings() {
        String s1 = project.getProjectPropertiesAsString();
        String s2 = app.getSettings().getXmlAsString();

        write("settings.properties", s1);
        write("settings.xml", s2);

        // The returned checksum comes from the settings object. It is not computed over the two
        // strings written above.
        return app.getSettings().getProjectSettingsMD5();
    }

    /**
     * Write elements with ids ids into zip file.
     *
     * @param ids List of element ids.
     * @param withUpload if true, uploaded files are added to the zip stream as
     * well.
     * @param ph ProgressHandler (maybe null)
     * @param counter last counter state from calling method
     * @return Collection of md5s of elements
     */
    public ArrayList<String> writeElements(ArrayList<Long> ids, boolean withUpload, ProgressHandler ph, int counter) {
        ArrayList<String> md5s = new ArrayList<>();
        // counter is a local copy. Increments are not visible to the caller, and it only advances
        // when a progress handler is given.
        for (long id : ids) {
            if (ph != null) {
                ph.progress(counter);
                counter++;
            }
            CmsElement ele = project.loadElement(id, project.getUser());

            // Checksums are collected in the same order as ids.
            md5s.add(ele.getMD5());
            write(ele, withUpload, false, null);

        }

        return md5s;
    }

    public String write(CmsElement ele, boolean withUpload, CmsEvent ev) {
        write(ele, withUpload, false, ev);
        return ele.getMD5();
    }

    /**
     * Writes an Event, a Observation or a Location into the Zip File. If
     * withUpload == true, the uploaded file is put into the zip file as well.
     * The element XML document has the attribute modified="true" if the element
     * was modified within the given event.
     *
     * @param ele Element to add to ZIP File
     * @param ev Event (maybe null). When event != null, the modified attribute
     * will be set to "true" if the element's id is in the event's modified
     * list.
     * @return String md5 of written element
     */
    public String write(CmsElement ele, boolean withUpload, boolean withImages, CmsEvent ev) {
        // A null element writes nothing and returns null instead of a checksum.
        if (ele == null) {
            return null;
        }

        boolean resetUploadAttributeVirtual = false;

        boolean modified = ev != null && ev.isModifiedWithinEvent(ele.getId());

        // Images are included only when requested, and only for observations or locations whose
        // matching setting is on.
        if (withImages && (app.getSettings().getImageForObservation() && ("observation".equals(ele.getElementcode())) || 
                (app.getSettings().getImageForLocation() && "location".equals(ele.getElementcode())))){
            
            // "files" is made non-virtual so the uploads added below appear in the element XML.
            ele.getAttribute("files").setVirtual(false);
            resetUploadAttributeVirtual = true;

            ArrayList<UploadItem> uploads = new ArrayList<>();
            if (ele instanceof CmsObservation) {
                uploads = ((CmsObservation) ele).getUploads(false);
            } else if (ele instanceof CmsLocation) {
                uploads = ((CmsLocation) ele).getUploads();
            }

            for (UploadItem item : uploads) {
                write(item.getFile().getName(), item.getFile());
                // Uploads are added by id only if missing, so repeated writes do not duplicate
                // entries in the attribute.
                if (ele.getUploadAttribute("files").getUploadItemById(item.getId()) == null) {
                    ele.getUploadAttribute("files").addUpload(item);
                }
            }
        }

        Element xmlElement = ele.toJDOMElement();

        if (modified) {
            xmlElement.setAttribute("modified", "true");
        }

        // The entry name is code, id and suffix, e.g. an observation with id 42 becomes
        // "observation_42_element.xml".
        write(ele.getElementcode() + "_" + ele.getId() + "_element.xml", new XMLOutputter(Format.getPrettyFormat()).outputString(xmlElement));

        if ("observation".equals(ele.getElementcode()) || "location".equals(ele.getElementcode())) {
            // Marking "files" virtual again means the withUpload loop below skips it for
            // observations and locations. Their images are written only through the withImages
            // branch.
            ele.getAttribute("files").setVirtual(true);
        }

        if (withUpload) {
            for (UploadAttribute att : ele.getUploadAttributes()) {
                if (!att.isVirtual()) {
                    for (UploadItem item : att.getUploadItems()) {
                        // A missing file is recorded in errors, but write is still called. The
                        // outputter decides how to handle the absent file.
                        if (!item.getFile().isFile()) {
                            errors.add(project.getResourceText("error.zip.file-not-found") + ": " + item.getFile().getAbsolutePath());
                        }
                        write(item.getFile().getName(), item.getFile());
                    }
                }
            }

            for (RelationAttribute att : ele.getRelationAttributes()) {
                // Uploads of subelements are written regardless of their attributes' virtual flag.
                if (att.isSubelement()) {
                    for (CmsElement ele2 : att.getFullElements()) {
                        for (UploadAttribute att2 : ele2.getUploadAttributes()) {
                            for (UploadItem item2 : att2.getUploadItems()) {
                                write(item2.getFile().getName(), item2.getFile());
                            }
                        }
                    }
                }
            }
        }

        return ele.getMD5();
    }

    public abstract void write(String title, String content);

    public abstract void write(String title, File file);

    public abstract void close();
}
