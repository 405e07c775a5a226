/*
 * Renders, for each requested location, a cropped JPEG of its plan image with the location's
 * geometry drawn on top, and stores it in the project's plan snippet folder as
 * "<locationId>_<size>.jpg". The constructors that take location ids do all the work at once
 * through loadPlanSnippets, which walks every plan in the project, loads its image into one shared
 * ImagePanel and renders each matching location on it. getPlanSnippetFile renders a single
 * location and reloads the panel background only when the plan changes. An existing snippet file
 * is reused unless the report specification asks for regeneration. Icons are cached by file name
 * across locations, and an error counter switches the error dialog text after the first failure.
 */
package at.grid.themis.application.util;

import at.grid.cms.element.CmsElementSummary;
import at.grid.data.Box2D;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.export.ReportSpecification;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.netbeans.api.progress.ProgressHandle;

public class PlanSnippetGenerator {

  /**
   * Taken from the application singleton when the object is created; other steps fetch the project
   * again through getInstance().getProject().
   */
  ThemisProject project = ThemisApplication.getInstance().getProject();

  private ReportSpecification rep;
  /**
   * Keyed by the location's "iconfile" value. Only icons that were read are stored, so a missing
   * icon file is looked up and warned about again for every location that names it.
   */
  private HashMap<String, Image> icons = new HashMap<String, Image>();
  private HashMap<String, CmsPlan> plans = new HashMap<String, CmsPlan>();
  /**
   * Edge length in pixels that the crop starts from; both report-based constructors replace the
   * default with rep.getPlanSnippetSize().
   */
  private int planSnippetSize = 400;
  /**
   * Percentage of the snippet size: with size 400 and value 10, the pixel icon size is 400 * 10 /
   * 100 = 40.
   */
  private int iconSize = 10;
  private boolean useIcons;
  /**
   * Created by loadPlanSnippets, or lazily by getPlanSnippetFile, and reused for every location
   * drawn afterwards.
   */
  ImagePanel panel;

  /**
   * Id of the plan whose image is loaded into the panel; it is set only in getPlanSnippetFile, and
   * -1 makes that method's first call always load the background.
   */
  long currentPlanId = -1;
  /**
   * Zero until the first failed location; after that the "many" message is shown instead.
   */
  int errorCounter = 0;
  ThemisApplication app = ThemisApplication.getInstance();

  // renders the marker with plan icon
  public PlanSnippetGenerator withIcon() {
    // Returns this for chaining; the id-taking constructors finish rendering before this can be
    // called, so the flag only affects later getPlanSnippetFile calls.
    useIcons = true;
    return this;
  }

  // renders the marker without plan icon
  public PlanSnippetGenerator withoutIcon() {
    useIcons = false;
    return this;
  }

  /**
   * The constructor does the rendering and the instance is dropped, so the icon cache and error
   * counter last for one call only.
   */
  public static void generate(ReportSpecification rep, List<Long> locationIds) {
    new PlanSnippetGenerator(rep, locationIds, null);
  }
  public static void generate(ReportSpecification rep, List<Long> locationIds, ProgressHandle ph) {
    new PlanSnippetGenerator(rep, locationIds, ph);
  }
  public static void generate(ReportSpecification rep, long locationId) {
    generate(rep, locationId, null);
  }
  /**
   * Wraps the single id in a list so the list-based constructor can be used.
   */
  public static void generate(ReportSpecification rep, long locationId, ProgressHandle ph) {
    ArrayList<Long> ids = new ArrayList<Long>();
    ids.add(locationId);
    new PlanSnippetGenerator(rep, ids, ph);
  }

  public PlanSnippetGenerator(ReportSpecification rep, List<Long> locationIds) {
    this(rep, locationIds, null);
  }
  public PlanSnippetGenerator(ReportSpecification rep, List<Long> locationIds, ProgressHandle ph) {
    this.rep = rep;
    // useIcons is still false here, so icons end up switched on exactly when the report asks for
    // labels.
    this.useIcons = this.useIcons || rep.planSnippetLabel;
    this.planSnippetSize = rep.getPlanSnippetSize();
    this.iconSize = rep.planIconSize;
    // Rendering runs inside the constructor, so callers get finished files as soon as it returns.
    loadPlanSnippets(ph, locationIds);
  }

  /**
   * Renders nothing and keeps iconSize at 10 and useIcons at false until withIcon; snippets then
   * come from getPlanSnippetFile.
   */
  public PlanSnippetGenerator(ReportSpecification rep) {
    this.rep = rep;
    this.planSnippetSize = rep.getPlanSnippetSize();
  }

  /**
   * Writes snippets for every location in locationIds that is linked to some plan of the project;
   * a location not linked to any plan gets no file.
   */
  public void loadPlanSnippets(ProgressHandle ph, List<Long> locationIds) {
    ArrayList<Long> planids = new ArrayList<Long>();
    int lineSize = (int) (planSnippetSize * 0.02);
    int fontSize = (int) (planSnippetSize * 0.05);
    int pointSize = (int) (planSnippetSize * 0.05);
    int iconSize = (int) (planSnippetSize * this.iconSize / 100.0);
    
    // Only ids are gathered here; each plan is then fully loaded in the loop below.
    for (CmsElementSummary p : project.getPlans()) {
      planids.add(p.getId());
    }
    // One panel per run, shared by all plans; its background is replaced for every plan.
    panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
    for (long planid : planids) {

      CmsPlan plan = (CmsPlan) ThemisApplication.getInstance().getProject().loadElement(planid, ThemisApplication.getInstance().getProject().getUser());
      
      if (ph != null) {
        ph.setDisplayName("Planausschnitte werden erzeugt ... " + plan.getTitle());
      }
      
      // Ids of the locations related to this plan; the loop below skips those the caller did not
      // ask for.
      List<Long> locsOnPlan = plan.getRelationAttribute("locations").getElementIds();
      File imagefile = plan.getPlanFile();
      // Plans without an image file produce no snippets.
      if (imagefile == null) {
        continue;
      }
      // Falls back to a file with the same name in the project's "data" folder.
      if (!imagefile.exists()) {
        imagefile = new File(new File(project.getProjectFolder(), "data"), imagefile.getName());
      }
      CmsLocation loc = null;
      // If loading the background fails, the outer catch shows a dialog and the loop goes on with
      // the next plan, skipping this plan's locations.
      try {
        panel.setBackgroundImage(imagefile);
        panel.setBackgroundTransparency(rep.getTransparency());
        for (long id : locsOnPlan) {
          if (!locationIds.contains(id)) {
            continue;
          }
          // File name binds id and size: location 17 at size 400 is "17_400.jpg", so another size
          // gets its own file.
          File snippetfile = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), id + "_" + planSnippetSize + ".jpg");
          if (!snippetfile.isFile() || rep.planSnippetRegenerate) {
            //Laed Location
            loc = (CmsLocation) project.loadElement(id, project.getUser());
            try {

              SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
              // Converts the location's WKT position into pixel coordinates on the panel's plan
              // image.
              geom = THEMIS.transformGeometryToPanel(geom, plan, panel);

              //Beschriftung der Punkte
              String labelAttStr = app.getSettings().getDisplayLabelAttribute();
              ThemisAttribute labelAtt = labelAttStr == null ? null : app.getSettings().getLocationAttribute(labelAttStr);
              boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
              
              String attString = "";
              // The attribute value is added to the label only when the configured attribute has a
              // non-empty CMS code.
              if (labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty())                {
                attString = loc.getAttributeValue(labelAtt.getCmsCode());
              }
              String label =  PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);
              // Here label colors always come from the static color option, whatever its method;
              // getPlanSnippetFile also supports per-location colors.
              if (rep.planSnippetLabel) {
                geom.setLabel(label);
                // darstellung
                ColorOption colorOption = app.getSettings().getDisplayColorOption();
                // Change color for label text (set LabelTextColor of label display to the contrast
                geom.getDisplay().setLabelColor(new Color((int) colorOption.getStaticColor()));
                geom.getDisplay().setLabelTextColor(new Color(colorOption.getStaticForegroundColor()));
              }
              // darstellung
              geom.getDisplay().setLinewidth(lineSize);

              geom.getDisplay().setFontSize(fontSize);
              // Add plan icons to marker
              String iconFilename = loc.getAttributeValue("iconfile");
              File iconFile = null;
              // With icons on and a file name set, the icon is put on the standard, selected and
              // off displays; otherwise the default display gets marker style 4 in the configured
              // point color.
              if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
                if (icons.containsKey(iconFilename)) {
                  geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
                  geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
                  geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
                } else {
                  iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
                  if (iconFile.isFile()) {
                    Image icon = ImagePanel.readIcon(iconFile);
                    geom.getDisplayStandard().setPointmarker(icon);
                    geom.getDisplaySel().setPointmarker(icon);
                    geom.getDisplayOff().setPointmarker(icon);
                    icons.put(iconFilename, icon);
                  } else {
                    String message = project.getResourceText("error.plan-cannot-load-icon", ThemisApplication.getInstance().getLocale());
                    project.getLogger().warning(message + " (" + iconFile.getName() + ")");
                  }
                }
              } else {
                geom.getDisplay().setDisplay(4, pointSize, new Color(app.getColorManager().getColorFromString(app.getSettings().getDisplayColorPoint())));
              }

              // Clears the previous location so each snippet shows only one geometry.
              panel.removeGeometries();
              /* Add Icon size */
              panel.setIconSize(iconSize);
              panel.addGeometry(geom);
              Box2D box = geom.getBox();

              // The crop is a square whose side is 1.5 times the larger geometry dimension,
              // floored at the snippet size: a 10x10 box at size 400 gives 400x400, then h =
              // max(600, 600) = 600 and w = max(600, 600) = 600.
              double w = box.getWidth();
              if (w < planSnippetSize) {
                w = planSnippetSize;
              }
              double h = box.getHeight();
              if (h < planSnippetSize) {
                h = planSnippetSize;
              }
              // After this step h is at least 1.5 * w, so the next line makes w equal to h.
              h = Math.max(h * 1.5, w * 1.5);
              w = Math.max(h, w * 1.5);
              Point centerPoint = geom.getCenterPoint();
              double x0 = centerPoint.getX() - 0.5 * w;
              int imageHeight = panel.getImageHeight();
              int imageWidth = panel.getImageWidth();
              // Keeps the crop inside the image: with width 2000, center x 1800 and w 600, x0 =
              // 1500 and 1500 + 600 >= 2000, so x0 becomes 2000 - 600 - 1 = 1399.
              if (x0 < 0) {
                x0 = 0;
              }
              if (x0 + w >= imageWidth) {
                // A crop wider than the image is shrunk to the image width and kept square.
                if (w > imageWidth) {
                  w = imageWidth;
                  h = w;
                  x0 = 0;
                } else {
                  x0 = imageWidth - w - 1;
                }
              }
              double y0 = centerPoint.getY() - 0.5 * h;
              if (y0 < 0) {
                y0 = 0;
              }
              if (y0 + h >= imageHeight) {
                // A crop taller than the image is shrunk to the image height, kept square,
                // re-centered horizontally and clamped again.
                if (h > imageHeight) {
                  h = imageHeight;
                  y0 = 0;
                  w = h;
                  x0 = centerPoint.getX() - 0.5 * w;
                  if (x0 < 0) {
                    x0 = 0;
                  } else {
                    if (x0 + w > imageWidth) {
                      x0 = imageWidth - w - 1;
                    }
                  }
                } else {
                  y0 = imageHeight - h - 1;
                }
              }
              // The crop rectangle is truncated to int and written as JPEG, overwriting any
              // earlier snippet for this id and size.
              ImageIO.write(panel.getImageSubset((int) x0, (int) y0, (int) w, (int) h), "jpg", snippetfile);

            } catch (Exception e) {
              // Only the first failure uses the single-error message; later ones use the "many"
              // text until resetErrorCounter is called.
              if (errorCounter == 0) {
                Dialogs.getInstance().showErrorDialog(project.getResourceText("error.plansnippet-create") + ": " + e.getLocalizedMessage(), loc.getTitle());
                errorCounter++;
              } else {
                Dialogs.getInstance().showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": " + e.getLocalizedMessage(), loc.getTitle());
              }
              e.printStackTrace();
            }
          }

        }
      } catch (Exception e) {
        // Shown for each plan whose image cannot be loaded and does not change the error counter.
        Dialogs.getInstance().showErrorDialog(project.getResourceText("error.plansnippet-create-loadmap") + ": " + e.getLocalizedMessage(), plan.getTitle());

      }

    }
  }

  /**
   * Makes the next failure show the single-error message again.
   */
  public void resetErrorCounter() {
    errorCounter = 0;
  }

  /**
   *
   * @param loc the cmsLocation for which a plansnippet should be generated
   * @return the generated plan snippet, and null, if something went wrong
   */
  @Deprecated
  public File getPlanSnippetFile(CmsLocation loc, ProgressHandle ph) {

    // Returns null at once when there is no location or the location has no plan.
    if (loc == null) {
      return null;
    }
    CmsPlan plan = loc.getPlan();
    if (plan == null) {
      return null;
    }

    int lineSize = (int) (planSnippetSize * 0.02);
    int fontSize = (int) (planSnippetSize * 0.05);
    int pointSize = (int) (planSnippetSize * 0.05);
    int iconSize = (int) (planSnippetSize * this.iconSize / 100.0);
    
    //first, see if the planSnippetfile exists:
    File snippetfile = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), loc.getId() + "_" + planSnippetSize + ".jpg");
    // A cached snippet is returned without drawing unless the report asks for regeneration.
    if (snippetfile.isFile() && !rep.planSnippetRegenerate) {
      return snippetfile;
    }
    File imagefile = plan.getPlanFile();
    // Unlike loadPlanSnippets there is no fallback to the "data" folder; a missing image returns
    // null.
    if (imagefile == null || !imagefile.isFile()) {
      return null;
    }

    try {
      if (panel == null) {
        panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
      }

      // Reloads the background only when the plan differs from the last call, so runs of locations
      // on one plan share the loaded image.
      if (currentPlanId != plan.getId()) {
        panel.setBackgroundImage(imagefile);
        panel.setBackgroundTransparency(rep.getTransparency());
        currentPlanId = plan.getId();
      }

      try {

        SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
        geom = THEMIS.transformGeometryToPanel(geom, plan, panel);

        //Beschriftung der Punkte
        ThemisApplication app = ThemisApplication.getInstance();
        String labelAttStr = app.getSettings().getDisplayLabelAttribute();
        ThemisAttribute labelAtt = labelAttStr == null ? null : app.getSettings().getLocationAttribute(labelAttStr);
        boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
        
        String attString = "";
        if (labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty()) {
          attString = loc.getAttributeValue(labelAtt.getCmsCode());
        }
        String label = PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);
        if (rep.planSnippetLabel) {
          geom.setLabel(label);
          // darstellung
          ColorOption colorOption = app.getSettings().getDisplayColorOption();
          // Static and no-color methods use the fixed label colors; other methods take the
          // location's own color, falling back to the static color and then to blue, with a text
          // color derived from that background.
          if (colorOption.getMethod() == ColorOption.Method.STATIC || colorOption.getMethod() == ColorOption.Method.NOCOLOR) {
            // Change color for label text (set LabelTextColor of label display to the contrast
            geom.getDisplay().setLabelColor(new Color((int) colorOption.getStaticColor()));
            geom.getDisplay().setLabelTextColor(new Color(colorOption.getStaticForegroundColor()));
          } else {
            Integer bgcolor = colorOption.getColor(loc, null);
            if (bgcolor == null) {
              bgcolor = colorOption.getStaticColor();
            }
            if (bgcolor == null) {
              bgcolor = Color.BLUE.getRGB();
            }
            geom.getDisplay().setLabelColor(new Color(bgcolor), true);
            geom.getDisplay().setLabelTextColor(new Color(ColorOption.getForegroundColor(bgcolor)), true);
          }
        }
        // darstellung
        geom.getDisplay().setLinewidth(lineSize);

        geom.getDisplay().setFontSize(fontSize);
        // Add plan icons to marker
        String iconFilename = loc.getAttributeValue("iconfile");
        File iconFile = null;
        if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
          if (icons.containsKey(iconFilename)) {
            geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
            geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
            geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
          } else {
            iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
            if (iconFile.isFile()) {
              Image icon = ImagePanel.readIcon(iconFile);
              geom.getDisplayStandard().setPointmarker(icon);
              geom.getDisplaySel().setPointmarker(icon);
              geom.getDisplayOff().setPointmarker(icon);
              icons.put(iconFilename, icon);
            } else {
              String message = project.getResourceText("error.plan-cannot-load-icon", ThemisApplication.getInstance().getLocale());
              project.getLogger().warning(message + " (" + iconFile.getName() + ")");
            }
          }
        } else {
          geom.getDisplay().setDisplay(4, pointSize, new Color(app.getColorManager().getColorFromString(app.getSettings().getDisplayColorPoint())));
        }

        panel.removeGeometries();
        /* Add Icon size */
        panel.setIconSize(iconSize);
        panel.addGeometry(geom);
        Box2D box = geom.getBox();

        double w = box.getWidth();
        // For a point the box is 0 wide, so w starts at the report's snippet size.
        if (w == 0 || w < rep.getPlanSnippetSize()) {
          w = rep.getPlanSnippetSize();
        }
        double h = box.getHeight();
        if (h == 0 || h < rep.getPlanSnippetSize()) {
          h = rep.getPlanSnippetSize();
        }
        h = Math.max(h * 1.5, w * 1.5);
        w = Math.max(h, w * 1.5);
        Point centerPoint = geom.getCenterPoint();

        double x0 = centerPoint.getX() - 0.5 * w;
        int imageHeight = panel.getImageHeight();
        int imageWidth = panel.getImageWidth();
        if (x0 < 0) {
          x0 = 0;
        }
        if (x0 + w >= imageWidth) {
          if (w > imageWidth) {
            w = imageWidth;
            h = w;
            x0 = 0;
          } else {
            x0 = imageWidth - w - 1;
          }
        }
        double y0 = centerPoint.getY() - 0.5 * h;
        if (y0 < 0) {
          y0 = 0;
        }
        if (y0 + h >= imageHeight) {
          if (h > imageHeight) {
            h = imageHeight;
            y0 = 0;
            w = h;
            x0 = centerPoint.getX() - 0.5 * w;
            if (x0 < 0) {
              x0 = 0;
            } else {
              if (x0 + w > imageWidth) {
                x0 = imageWidth - w - 1;
              }
            }
          } else {
            y0 = imageHeight - h - 1;
          }
        }
        ImageIO.write(panel.getImageSubset((int) x0, (int) y0, (int) w, (int) h), "jpg", snippetfile);
        // Returned only after the JPEG has been written.
        return snippetfile;

      } catch (Exception e) {
        if (errorCounter == 0) {
          Dialogs.getInstance().showErrorDialog(project.getResourceText("error.plansnippet-create") + ": " + e.getLocalizedMessage(), loc.getTitle());
          errorCounter++;
        } else {
          Dialogs.getInstance().showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": " + e.getLocalizedMessage(), loc.getTitle());
        }
        e.printStackTrace();
      }

    } catch (Exception e) {
      // Only the first failure at this level shows a dialog; later ones are just printed.
      if (errorCounter == 0) {
        Dialogs.getInstance().showErrorDialog(project.getResourceText("error.plansnippet-create-loadmap") + ": " + e.getLocalizedMessage(), plan.getTitle());
        errorCounter++;
      }
      e.printStackTrace();
    }
    // Reached whenever drawing or loading failed and an error has been reported.
    return null;
  }
}
