package at.grid.themis.ontology.template;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFile;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsIcon;
import at.grid.util.Util;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TemplateManager {

  ThemisProject project;
  ThemisApplication app;
  ArrayList<Long> missingTemplateIds = new ArrayList<Long>();
  boolean overwriteUUIDalreadyInUse = false;
  boolean createnewUUIDalreadyInUse = false;

  public ArrayList<Long> getMissingTemplateIds() {
    return missingTemplateIds;
  }

  // Asks the user how to proceed when the UUID already belongs to another element with a different title
  private boolean checkUUID(long uuidElementId, CmsElement ele, int row) {
    // Once the user picks "Überschreiben", every later conflict is accepted without asking again,
    // for as long as this manager lives.
    if (overwriteUUIDalreadyInUse) {
      return true;
    }
    // A non-positive id means no element holds the UUID, and a match on the element's own id is no
    // conflict.
    if ((uuidElementId > 0) && ele.getId() != uuidElementId) {
      String t = project.getDatastorage().getElementTitle(uuidElementId);
      // A case-insensitive title match counts as the same element, so the UUID is kept.
      if (ele.getTitle().equalsIgnoreCase(t)) {
        return true;
      }
      // An earlier "Neu erstellen" choice is applied to every later conflict without a dialog.
      if (createnewUUIDalreadyInUse) {
        ele.createNewUUID();
        return true;
      }
      int result = app.getDialog().showInfoOptionDialog("error.template.uuid-already-in-use", project.getResourceText("error.template.title"),
        new Object[]{row, ele.getTitle(), t}, new Object[]{"Überschreiben", "Neu erstellen", "Abbrechen"});
      // Returning false tells the caller to stop the import.
      switch (result) {
        case 0: //Überschreiben
          overwriteUUIDalreadyInUse = true;
          return true;
        case 1: //Neu erstellen
          createnewUUIDalreadyInUse = true;
          ele.createNewUUID();
          return true;
        default: //Abbrechen
          return false;
      }
    } else {
      return true;
    }
  }

  private CmsIcon createIcon(InputStream is, String icon_file, String icon_title) {
    CmsIcon i = null;
    return i;
  }

  private CmsIcon createIcon(File f, String icon_file, String icon_title) {
    CmsIcon i = null;
    // The icon path is resolved relative to the directory of the given file. The result is null if
    // that file is missing or reading or writing fails.
    File file = new File(f.getParentFile(), icon_file);
    if (file.isFile()) {
      try {
        BufferedImage image = ImageIO.read(file);
        File tempFile = new File(app.getProject().getTempfileLocation(), file.getName());
        // The image is decoded and re-encoded into the temp location, keeping the source file's
        // extension as the format name.
        ImageIO.write(image, Util.getFileExtension(file), tempFile);
        i = (CmsIcon) project.createElement("icon", project.getUser());
        i.setAttributeValue("title", icon_title);
        UploadItem item = i.getUploadAttribute("file").addUpload(tempFile);
        item.setStatus(1);
        i.save();
      } catch (IOException ex) {
        Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);

      }

    }
    return i;
  }

  private Properties getRowProperties(HashMap<String, Integer> coldef, Sheet sheet, int row, String newUUID) {
    Properties props = new Properties();
    String key, val;
    for (String key_iter : coldef.keySet()) {
      key = key_iter;
      val = getCellValue(sheet, row, coldef.get(key));
      if (val != null) {
        props.put(key, val.trim());
      }
    }
    if (newUUID != null) {
      // Set after the loop so it replaces any meta_uuid value read from a column.
      props.put("meta_uuid", newUUID);
    }
    return props;
  }

  private String getCellValue(Sheet sh, int row, int col) {
    // Row and column numbers are 1-based; POI indexes from 0.
    Row r = sh.getRow(row - 1);
    // A missing row or cell reads as an empty string, not null.
    if (r == null) {
      return "";
    }

    Cell c = r.getCell(col - 1);
    if (c == null) {
      return "";
    }

    switch (c.getCellType()) {
      case BOOLEAN: return c.getBooleanCellValue() ? "TRUE" : "FALSE";
      case NUMERIC:
        double v = c.getNumericCellValue();
        // Whole numbers drop the fraction, so 3.0 gives "3" while 2.5 gives "2.5".
        if (v == Math.floor(v)) {
          return Integer.toString((int) v);
        } else {
          return Double.toString(c.getNumericCellValue());
        }
      case STRING: return c.getStringCellValue();
      case _NONE: return "";
      default:
        return c.getStringCellValue();
    }
  }

  private String getCellValue(Sheet sh, int row, int col, String defaultValue) {
    String v = getCellValue(sh, row, col);
    // Empty cells fall back to the default, which is passed as text and parsed again.
    if (v == null || "".equals(v)) {
      return defaultValue;
    } else {
      return v;
    }
  }

  private int getCellValueInt(Sheet sh, int row, int col, int defaultValue) {
    String v = getCellValue(sh, row, col, Integer.toString(defaultValue));
    try {
      // Text that is not an integer, such as "2.5", yields the default.
      return Integer.parseInt(v);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  private float getCellValueFloat(Sheet sh, int row, int col, float defaultValue) {
    String v = getCellValue(sh, row, col, Float.toString(defaultValue));
    try {
      return Float.parseFloat(v);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public void loadTemplatesFromZIP(String u) {
    InputStream is;
    OutputStream os = null;
    try {
      is = this.getClass().getResourceAsStream(u);
      // The resource is copied to a temp file because the File overload reads it from disk.
      File f = new File(project.getTempfileLocation(), "vorlage.zip");
      os = new FileOutputStream(f);
      Util.copy(is, os);
      loadTemplatesFromZIP(f);
      f.delete();

    } catch (FileNotFoundException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    } catch (IOException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException ex) {
        Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
      }
    }

  }

  public void loadTemplatesFromZIP(File f) {
    try {
      ThemisFile tf = new ThemisFile().setContentType(ThemisFile.ContentType.TEMPLATE);
      // Failures are logged and not passed to the caller.
      tf.loadFromFile(f, true).getError();
    } catch (IOException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    } catch (JDOMException ex) {
      Logger.getLogger(TemplateManager.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  private Properties getProperties(ZipFile zip, ZipEntry entry) throws IOException {
    InputStream inputStream = zip.getInputStream(entry);
    Properties props = new Properties();
    // Properties.load with a stream reads the entry as ISO 8859-1.
    props.load(inputStream);
    inputStream.close();
    return props;
  }

  private CmsElement createElement(ZipFile zip, ZipEntry entry) throws IOException, JDOMException {
    InputStream inputStream = zip.getInputStream(entry);
    Reader reader = new InputStreamReader(inputStream, "UTF-8");
    InputSource is = new InputSource(reader);
    is.setEncoding("UTF-8");
    SAXBuilder builder = new SAXBuilder();
    // External entities are switched off, and the resolver below returns empty input, so
    // referenced DTDs or entities are never fetched.
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setExpandEntities(false);
    builder.setEntityResolver(new EntityResolver() {
      @Override
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    Document doc = builder.build(is);
    CmsElement e;

    e = project.createElement(doc, project.getUser(), zip);

    return e;
  }
}
