/*
 * Describes one downloadable template, parsed from an element of templates.xml, and moves its file
 * between the template source, the local templates data folder and a project folder. createFromXml
 * fills the fields and DemoPackManager then sets serverUrl. getURL and getImageURL then build
 * locations as serverUrl + folder + name, or resolve a jar resource when serverUrl is null.
 * download stores the file under the data folder, getFile points at that cached copy, and
 * saveToFile copies it (from the cache or from the source) into a target folder and can unpack it
 * as a ZIP. Entries made by createFileSource and createNoSource stand for "import from file" and
 * "no template" through their type.
 */
package at.grid.themis.ontology.template;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.util.Util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.jdom.Element;

public class TemplateDescription implements Comparable<TemplateDescription> {

    // base URL of the server, null for internal resources
    public String serverUrl = null;
    
    /**
     * Subfolder relative to both the server base and the data folder. createFromXml makes a
     * non-empty value end with a slash, so plain string joining yields a valid path.
     */
    public String folder = "";
    
    // path and filename on server
    public String file = null;
    
    // unzip archive
    public boolean unzip = false;
    
    // path and filename of teaser image on server
    public String image = null;
    
    public String title = null;
    public String licensetag = null;
    
    // description for reports
    public String description = null;
    
    // filename of file to show automatically
    public String show = null;
    public String hint = null;
    
    /**
     * Application build the template needs. isAvailable compares it with a fixed build number, and
     * 0 (the default when the value is missing or unparsable) is always available.
     */
    public int build = 0;
    
    enum Type { NONE, FILE, INTERNAL };
    /**
     * New instances default to INTERNAL, including those parsed from XML; only the factory methods
     * and setType change it.
     */
    Type type = Type.INTERNAL;
    
    public TemplateDescription() {}

    public TemplateDescription(String title) {
        this.title = title;
    }
    
    public TemplateDescription(String title, String file) {
        this.title = title;
        this.file = file;
    }
    
    // creates an instance for importing a template from file
    public static TemplateDescription createFileSource() {
        TemplateDescription td = new TemplateDescription();
        td.title = ThemisApplication.getInstance().getProject().getResourceText("template.from-file");
        td.description = ThemisApplication.getInstance().getProject().getResourceText("template.from-file-msg");
        td.type = Type.FILE;
        return td;
    }
    
    // creates an instance for no template
    public static TemplateDescription createNoSource() {
        TemplateDescription td = new TemplateDescription();
        td.title = ThemisApplication.getInstance().getProject().getResourceText("template.no-template");
        td.description = ThemisApplication.getInstance().getProject().getResourceText("template.no-template-msg");
        td.type = Type.NONE;
        return td;
    }
    
    public void setType(Type newType) {
        type = newType;
    }
    
     public boolean isFile() {
        return type ==  Type.FILE;
    }
     
     public boolean isInternal() {
        return type ==  Type.INTERNAL;
    }
    
    public static TemplateDescription createFromXml(Element e, String lang) {
        TemplateDescription td = new TemplateDescription();

        // An element without a file child gives an empty description, with title and file null and
        // every other field at its default.
        if(e.getChild("file") == null) {
            return td;
        }
        
        // file (to download from server)
        td.file = e.getChildText("file");
        // unzip is true only when the unzip attribute equals "true" in any letter case; a missing
        // attribute means false.
        td.unzip = "true".equalsIgnoreCase(e.getChild("file").getAttributeValue("unzip"));
        
        td.folder = e.getChildText("folder") == null ? "" : e.getChildText("folder");
        // Example: folder "projekte" becomes "projekte/", so getURL joins to serverUrl +
        // "projekte/" + file.
        if(td.folder != null && !"".equals(td.folder) && !td.folder.endsWith("/")) {
            td.folder += "/";
        }

        td.image = e.getChildText("image");
        // An image value of only whitespace is treated as no image, so getImageURL returns null
        // for it.
        if(td.image != null && "".equals(td.image.trim())) {
            td.image = null;
        }
        
        td.title = e.getChildText("title");
        td.licensetag = e.getChildText("license");
        td.hint = e.getChildText("hint");
        td.build = Util.parseInt(e.getChildText("build"), 0);
        td.description = e.getChildText("description");
        td.show = e.getChildText("show");
         
        return td;
    }
    
    public TemplateDescription setServer(String url) {
        this.serverUrl = url;
        return this;
    }
    
    public boolean checkLicense() {
        if(licensetag == null) {
            // No license tag means the template is available under every license.
            return true;
        }
        return ThemisApplication.getInstance().getLicense().hasFeature(licensetag);
    }
    
    public URL getURL() {
        if(serverUrl == null) {
            // Without a server, file is looked up among the bundled resources and folder is
            // ignored.
            return getClass().getResource("/at/grid/themis/ontology/media/vorlagen/" + file);
        } else {
            // serverUrl must end with slash and folder must end with slash !
            try {
                return new URL(serverUrl+folder + file);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    } 
    
    public URL getImageURL() {
        if(image == null) {
            return null;
        }
        if(serverUrl == null) {
            // neue URL für Resource
            return getClass().getResource("/at/grid/themis/ontology/media/vorlagen/" + image);
        } else {
            // neue URl für Online-Quelle
            // serverUrl must end with slash and folder must end with slash!
            try {
                return new URL(serverUrl+folder + image);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                return null;
            }
        }
    } 
    
    public boolean download(File fld) {
        
        // The template lands in data folder + folder + file, the same place getFile later points
        // to.
        fld = new File(fld, folder);
        
        // build folder if not existing
        fld.mkdirs();
        
        File f = new File(fld, file);
        
        try {
            String conf = ThemisApplication.getInstance().getConfiguration("system.update.source.selection", "0");
            
            InputStream is;
            // Selection "1" reads from the configured source folder, using the same subfolder
            // layout as the server.
            if("1".equals(conf)) {
                String fldName = ThemisApplication.getInstance().getConfiguration("system.update.source");
                File fldSource = new File(new File(fldName), folder);
                is = new FileInputStream(new File(fldSource, file));
            } else {
                URL url = this.getURL();
                is = url.openStream();
            }
            
            FileOutputStream fos = new FileOutputStream(f);
            Util.copy(is, fos);
            Util.closeStream(is);
            Util.closeStream(fos);
            return true;
        } catch (IOException e) {
            // An I/O failure is shown to the user and reported as false; DemoPackManager ignores
            // that result and goes on with the next template.
            ThemisApplication.getInstance().getDialog().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("info.unpack-failed"), e);
        }
        return false;
    }
    
    public boolean saveToFile(File fld) {
        boolean resultOk = false;
        FileOutputStream fos = null;
        ThemisProject project = ThemisApplication.getInstance().getProject();
        try {
            File f = new File(fld, file);
            File dataFolder = ThemisApplication.getInstance().getApplicationDataTemplatesFolder();
            File dataFile = new File(new File(dataFolder, folder), file);
            
            // A cached copy from download is used first, so the source is contacted only for
            // templates that are not in the data folder.
            if(dataFile.isFile()) {
                // template is already in the data folder
                Util.copy(dataFile, f);
            } else {
                // download if needed
                URL url = this.getURL();
                fos = new FileOutputStream(f);
                InputStream is = url.openStream();
                Util.copy(is, fos);
                Util.closeStream(is);
                Util.closeStream(fos);
            }
            // If the copy did not appear, the method returns false and nothing is extracted.
            if(!f.isFile()) {
                // File not found
                return false;
            }
            
            if(this.unzip) {
                // unpack downloaded file to project folder
                // The name of the file is not relevant, it's content will be stored in project folder
                ZipInputStream zis = new ZipInputStream(new FileInputStream(f), Charset.forName("Cp437"));
                byte buffer[] = new byte[2048];

                ZipEntry entry;
                
                while ((entry = zis.getNextEntry()) != null) {

                    project.getLogger().finer("extracting file from ZIP: " + entry.getName());

                    if (entry.isDirectory()) {
                        // Every entry name goes through resolveZipEntry, so an entry pointing
                        // outside fld raises an IOException. For a file entry this is caught for
                        // that entry and extraction goes on; for a directory entry it ends
                        // extraction through the outer handler.
                        project.getFileAccess().mkdirs(resolveZipEntry(fld, entry.getName()));
                    } else {
                        try {
                            File fEntry = resolveZipEntry(fld, entry.getName());
                            // directories MUST be created first
                            project.getFileAccess().mkdirs(fEntry.getParentFile());
                            fos = new FileOutputStream(fEntry);
                            int len = 0;
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                            fos.close();
                            resultOk = true;
                        } catch (IOException e) {
                            ThemisApplication.getInstance().getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e);
                            project.getLogger().severe("Error while unpacking ZIP: " + e.getMessage());
                        } catch (Exception e) {
                            ThemisApplication.getInstance().getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e);
                            project.getLogger().severe("Error while unpacking ZIP: " + e.getMessage());
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    }
                }
                zis.close();
                f.delete();
            }
            // Reached once the copy exists, whether or not every ZIP entry was extracted. resultOk
            // is returned only after an outer I/O error, and is then true if at least one entry
            // had been written.
            return true;
        } catch (IOException e) {
            ThemisApplication.getInstance().getDialog().showErrorDialog(project.getResourceText("info.unpack-failed"), e);
        }
        return resultOk;
    }
    
    private static File resolveZipEntry(File base, String name) throws IOException {
        // Canonical paths resolve ".." and links before the comparison. Example: base /p with
        // entry "../x" resolves to /x and is rejected, and the separator added to the prefix keeps
        // /p2/x from matching base /p.
        File target = new File(base, name);
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("ZIP entry is outside of the target folder: " + name);
        }
        return target;
    }
    
    public BufferedImage getImage() {
        try {
            URL url = getImageURL();
            if(url == null) {
                return null;
            }
            InputStream is = url.openStream();
            // A URL that cannot be read gives null after an error dialog. ImageIO.read also
            // returns null for content in an unknown format.
            BufferedImage bi = ImageIO.read(is);
            is.close();
            return bi;
        } catch (IOException e) {
            ThemisApplication.getInstance().getDialog().showErrorDialog(ThemisApplication.getInstance().getProject().getResourceText("info.unpack-failed"), e);
            return null;
        }
    }
    
    public void setShow(String fileName) {
        this.show = fileName;
    }
    
    public boolean doShow() {
        return show != null;
    }
    
    public File getFileToShow() {
        File dataFolder = ThemisApplication.getInstance().getApplicationDataTemplatesFolder();
        // Falls back to the template file itself when no show file is named.
        return new File(new File(dataFolder, folder), show == null ? file : show);
    }
    
    public File getFile() {
        File dataFolder = ThemisApplication.getInstance().getApplicationDataTemplatesFolder();
        return new File(new File(dataFolder, folder), file);
    }
    
    @Override
    public String toString() {
        // Display text is the file name with ".themis" removed, so "plan.themis" shows as "plan".
        return file.replace(".themis","");
    }
    
    public boolean hasHint() {
        return (this.hint !=null && !"".equals(this.hint));
    }
    
    public String getHint() {
        return this.hint;
    }
    
    /**
     * Check if file is available to show actual version of themis
     */
    public boolean isAvailable() {
        int appbuild = 2219;
        // Templates that need a build above 2219 are hidden from the lists.
        return build <= appbuild;
    }

    @Override
    public int compareTo(TemplateDescription other) {
        // Orders by the bare file name, so the same name in different folders compares as equal.
        return getFile().getName().compareTo(other.getFile().getName());
   }
}
