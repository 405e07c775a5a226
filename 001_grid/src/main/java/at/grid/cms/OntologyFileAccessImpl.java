/*
 * Implements OntologyFileAccess on the local file system and also holds the application's static
 * configuration. copy, delete and mkdirs decide success by checking the file system afterwards,
 * not by trusting the call. Copies and renamed moves then open write access to all users.
 * Configuration is read lazily from config.properties by the first static getter or data-folder
 * lookup. That read fills shared static flags and, through setAppData, picks the base folder that
 * getApplicationDataFolder uses.
 */
package at.grid.cms;

import at.grid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

public class OntologyFileAccessImpl implements OntologyFileAccess {
    /**
     * Shared by all instances; setAppData sets it to true only for the "user" data folder.
     */
    private static boolean usingUserHome = false;
    /**
     * Copy fromFile to toFile, overwriting an existing target.
     * @param fromFile
     * @param toFile
     * @return true if the target exists afterwards and matches the source
     */
    public boolean copy(File fromFile, File toFile) {
        return copy(fromFile,toFile,true);
    }
    /**
     * Same check as copy, but overwrite=false is passed to Util.copy, so an existing target is
     * handled as that helper decides.
     */
    public boolean copyIgnoreExisting(File fromFile, File toFile) {
        return copy(fromFile,toFile,false);
    }
    /**
     * The result is verified on disk after the target's permissions are opened: a directory source
     * needs a directory target, and a file source needs equal lengths. For example, 4096 against
     * 4096 bytes gives true, 4096 against 0 gives false. Any exception prints a stack trace and
     * gives false.
     */
    public boolean copy(File fromFile, File toFile,boolean overwrite) {
        try {
            Util.copy(fromFile,toFile,overwrite);
            setWritePermission(toFile);
       if (!toFile.exists()) return false;
       if (fromFile.isDirectory()) {
           return (toFile.isDirectory());
       } else {
           long l1 = toFile.length();
           long l2 = fromFile.length();
           return (l1==l2);
       }
       } catch (Exception ex) {
         ex.printStackTrace();
         return false;
       }
    }
    
     public boolean move(File fromFile, File toFile) {
        // A plain rename is tried first. When it fails, the source is copied with overwrite and
        // deleted only if that copy verified, so a failed copy leaves the source in place and
        // returns false.
        boolean ok = fromFile.renameTo(toFile);
        if (!ok) {
            ok = copy(fromFile, toFile);
            if (ok) {
                return delete(fromFile);
            } else {
                return false;
            }
        } else
        {
            // Only the rename path needs this; the copy path already set permissions inside copy.
            toFile.setWritable(true, false);
            return ok;
        }
    }
     public boolean delete(File f) {
         Util.delete(f);
         // Success means the path is gone, so deleting an already absent path also returns true.
         return (!f.exists());
     }
    
         
    public boolean mkdirs(File f) {
        f.mkdirs();
        // True also when the path already existed before the call.
        return (f.exists());
    }
    
        
   public boolean rename(File fromFile, File toFile) {
     return fromFile.renameTo(toFile);
   }
   

    
   /**
    * Return a sorted list of all the files in this folder
    * @return ArrayList<File>
    */
   public ArrayList<File> getFileList(File folder) {
       ArrayList<File> files = new ArrayList<>();
       // A null folder, or one that is not a directory, yields an empty list, never null.
       if (folder!=null) {
           if (folder.isDirectory()) {
               File[] listFiles = folder.listFiles();
               for (File f : listFiles) {
                   files.add(f);
               }
       // Uses File's natural order, a lexicographic comparison of path names whose case
       // sensitivity depends on the platform.
       Collections.sort(files);    
       return files;
          } 
       }
       return files;
   }

    public OutputStream outputStream(File f) throws FileNotFoundException{
        return new FileOutputStream(f);   
    }
    
    public String zipFile(File file, File dumpFileZip) {
        try {
            Path p = Paths.get(file.getAbsolutePath());
            try (FileOutputStream fos = new FileOutputStream(dumpFileZip);
                    ZipOutputStream zos = new ZipOutputStream(fos)) {
                // The entry name is fixed whatever the source is called, so a successful archive
                // holds exactly this one entry.
                zos.putNextEntry(new ZipEntry("themis.h2.db"));
                Files.copy(p, zos);
                zos.closeEntry();
            }
      
        } catch (IOException ex) {
            Logger.getLogger(OntologyFileAccessImpl.class.getName()).log(Level.SEVERE, null, ex);
            String msg = ex.getMessage();
            // Null means success; otherwise the exception message is returned, or "zip error" when
            // the exception has none.
            if (msg==null) msg = "zip error";
            return msg;
        }
        return null;
    }
    
    public boolean checkWriteAccess(File f) {
        if(f==null) return false;
        if (f.isDirectory()) {
                // probe the folder by creating and removing a temporary file
                String rand = Integer.toString((int)(Math.random()*100000000));
                File ff = new File(f, rand);
                boolean result = false;
                try {
                    FileOutputStream os = new FileOutputStream(ff);
                    os.close();
                    result = true;
                } catch (Exception e) {
                }
                delete(ff);
                return result;
            } else {
            if (f.isFile()) {
                return f.canWrite();
            }
            // A path that is neither a directory nor a file, such as one not yet created, is
            // judged by its parent directory. Without an existing parent directory the result is
            // false.
            File ff = f.getParentFile();
            if (ff != null && ff.isDirectory())
                return checkWriteAccess(ff);
        }

        return false;
    }
    
    public void setHidden(File file, boolean hidden) {
        Path p = file.toPath();
        try {
            // An IOException is ignored, so the caller gets no sign whether the attribute was set.
            Files.setAttribute(p, "dos:hidden", hidden);
        } catch (IOException ex) {
        }
    }
    
    
    public File getApplicationDataFolder() {
       
        // Loads the configuration first so appdataFoldername is set; the THEMIS subfolder is
        // returned even if mkdirs failed.
        if (!isConfigRead) readAppConfig();
        File f = new File(appdataFoldername,"THEMIS");
        f.mkdirs();
        return f;
    }
    
    public boolean isUsingUserHome() { 
        if (!isConfigRead) readAppConfig();
        return usingUserHome; 
    }
    
    public void setWritePermission(File f) {
        f.setWritable(true, false);
        f.setExecutable(true, false);
        try {
            Path path = f.toPath();
            // Any failure here, such as an unknown principal or a file system without an ACL view,
            // is swallowed by the empty catch. That leaves only the java.io flags above.
            UserPrincipal authenticatedUsers = path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("Authenticated Users");
            AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
            AclEntry entry = AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(authenticatedUsers)
                    .setFlags( AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)                    
                    .setPermissions(
                      AclEntryPermission.WRITE_NAMED_ATTRS,
                      AclEntryPermission.WRITE_ATTRIBUTES,
                      AclEntryPermission.DELETE,
                      AclEntryPermission.WRITE_DATA,
                      AclEntryPermission.READ_ACL,
                      AclEntryPermission.APPEND_DATA,
                      AclEntryPermission.READ_ATTRIBUTES,
                      AclEntryPermission.READ_DATA,
                      AclEntryPermission.EXECUTE,
                      AclEntryPermission.SYNCHRONIZE,
                      AclEntryPermission.READ_NAMED_ATTRS).build();
            List<AclEntry> acl = view.getAcl();
            // Index 0 puts the ALLOW entry ahead of existing ones; the inherit flags pass it on to
            // files and folders created later inside a directory.
            acl.add(0, entry);
            view.setAcl(acl);
        } catch(Exception e) {
            
        };
    }
    
      
    private static boolean keepLocalData = false;
    private static boolean forceDebug = false;
    private static String debugMode = "false";
    /**
     * Becomes true only after config.properties loaded successfully, so until then every lazy
     * getter retries the read.
     */
    private static boolean isConfigRead = false;
    private static boolean skipJavaCheck = false;
    private static boolean skipDpiScaling = false;
    private static String appdataFoldername = null;
    private static Properties configProperties = new Properties();
    /**
     * Returns the shared live object without triggering a read, so it stays empty until another
     * getter has loaded the file.
     */
    public static Properties getConfigProperties() {
        return configProperties;
    }
    
        private static void readAppConfig() {
        File f = new File("config.properties");
        String name = f.getAbsolutePath();
        String appdata = "system";
        if (f.isFile()) {
            configProperties.clear();
            try {
                FileReader fr = new FileReader(f);
                configProperties.load(fr);

                debugMode = configProperties.getProperty("debug","false");
                // A flag is set only for "yes", "true" or "ja" in any case; a missing key gives
                // false. For example, debug=Ja gives forceDebug true and debugMode "Ja".
                forceDebug =  "yes".equalsIgnoreCase(debugMode) || "true".equalsIgnoreCase(debugMode) || "ja".equalsIgnoreCase(debugMode);
                skipJavaCheck =  "yes".equalsIgnoreCase(configProperties.getProperty("java.skipcheck")) || "true".equalsIgnoreCase(configProperties.getProperty("java.skipcheck")) || "ja".equalsIgnoreCase(configProperties.getProperty("java.skipcheck"));
                skipDpiScaling =  "yes".equalsIgnoreCase(configProperties.getProperty("dpi.skipcheck")) || "true".equalsIgnoreCase(configProperties.getProperty("dpi.skipcheck")) || "ja".equalsIgnoreCase(configProperties.getProperty("dpi.skipcheck"));
                keepLocalData =  "yes".equalsIgnoreCase(configProperties.getProperty("keeplocal")) || "true".equalsIgnoreCase(configProperties.getProperty("keeplocal")) || "ja".equalsIgnoreCase(configProperties.getProperty("keeplocal"));
                appdata =  configProperties.getProperty("appdata","system");
                fr.close();
                isConfigRead = true;
            } catch (FileNotFoundException ex) {
                
            } catch (IOException ex) {
                
            }
        }
        // Without the file only a still unset folder gets the default, so a folder set by
        // setAppData (SET system appdata=…) stays.
        if (f.isFile() || appdataFoldername == null) setAppData(appdata);
    }  
        
    public static void setAppData(String appdata) {
        if (appdata==null) appdata = "system";
        // Matching ignores case, so "USER" takes the user branch; any other text is used unchanged
        // as the folder path.
        switch (appdata.toLowerCase()) { 
            case "user" : {
                // If APPDATA is unset the folder name becomes null, and new File(null, "THEMIS")
                // then resolves against the working directory.
                appdataFoldername = System.getenv("APPDATA");
                usingUserHome  =true;
                break;
            }
            case "system" : {
                File ff = new File("c:/ProgramData");
                if (ff.isDirectory())
                    appdataFoldername = ff.getAbsolutePath();
                else 
                    appdataFoldername = new File("etc").getAbsoluteFile().getAbsolutePath();
                usingUserHome  = false;
                break;
            }
            default : {
                appdataFoldername = appdata;
                usingUserHome  = false;
            }
        }
    }
     
    public static boolean doForceDebug()  {
        if (!isConfigRead) readAppConfig();
        return forceDebug;
    }
    
    public static String getDebugMode()  {
        // Does not trigger the config read, so it returns "false" until another getter has loaded
        // the file.
        return debugMode;
    }
    

    public static boolean doKeepLocalData()  {         
        if (!isConfigRead) readAppConfig();
        return keepLocalData;
    }
    
    public static boolean skipJavaCheck()  {         
        if (!isConfigRead) readAppConfig();
        return skipJavaCheck;
    }
    
    public static boolean skipDpiScaling()  {         
        if (!isConfigRead) readAppConfig();
        return skipDpiScaling;
    }
    
    public File getDirectorySelection( String title,  File root) {
        final JFileChooser chooser = new JFileChooser(root);
            chooser.setDialogTitle(title);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // The modal dialog has no parent window; cancelling or closing it returns null.
            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null;
                           
            return chooser.getSelectedFile();
    }

}
