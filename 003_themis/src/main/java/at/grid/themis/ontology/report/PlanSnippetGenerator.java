/*
 * Renders JPEG crops of plan images centred on selected locations and returns, per location id,
 * the file that holds its crop. The static generate methods build a generator and call
 * loadPlanSnippets, which finds the plans related to the locations and loads each plan image as
 * the background of one shared ImagePanel. For each requested location on that plan, it either
 * reuses an existing snippet file or draws the location's geometry (label, icon or point) and
 * writes a square crop around it. Instance state (panel, currentPlanImageFile, the icon cache and
 * errorCounter) carries over between calls on the same generator, including generateSingleSnipped.
 */
package at.grid.themis.ontology.report;

import at.grid.data.Box2D;
import at.grid.gui.ImagePanel;
import at.grid.gui.Point;
import at.grid.gui.SimpleGeometry;
import at.grid.themis.ontology.ColorOption;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.attribute.ThemisAttribute;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsReport;
import at.grid.util.DefaultProgressHandler;
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

public class PlanSnippetGenerator
{
	/**
	 * Both are read from the application singleton once, when the generator is created, and are
	 * used by every later call on this instance.
	 */
	ThemisApplication app = ThemisApplication.getInstance();
	ThemisProject project = ThemisApplication.getInstance().getProject();

    private CmsReport rep;
    /**
     * Cache of decoded icon images keyed by the location's icon file name; it lives as long as the
     * generator, so each icon file is read at most once per instance.
     */
    private HashMap<String, Image> icons = new HashMap<String, Image>();
    private HashMap<String, CmsPlan> plans = new HashMap<String, CmsPlan>();

    /**
     * Edge length in pixels, replaced from the report in the constructor; it names the snippet
     * files and sets line, font, point and crop sizes.
     */
    private int planSnippetSize = 400;
    /**
     * Icon size as a percentage of planSnippetSize, replaced from the report; with 400 and 10 the
     * drawn icon is 40 pixels.
     */
    private int iconSize = 10;

	private boolean useIcons = false;

    /**
     * Sets useIcons directly, after the constructor has evaluated the report and attribute
     * settings, so a call here overrides that result.
     */
    public PlanSnippetGenerator withIcon() {
    	useIcons = true;
    	return this;			// for simpler command chain
    }
    public PlanSnippetGenerator withoutIcon() {
    	useIcons = false;
    	return this;			// for simpler command chain
    }


    /**
     * Convenience entry point with no progress handler; loadPlanSnippets then substitutes a
     * DefaultProgressHandler.
     */
    public static HashMap<Long, File> generate(CmsReport rep, List<Long> locationIds) {
    	return generate(rep, locationIds, null);
    }
    public static HashMap<Long, File> generate(CmsReport rep, List<Long> locationIds, ProgressHandler ph) {
    	PlanSnippetGenerator gen = new PlanSnippetGenerator(rep);
    	return gen.loadPlanSnippets(ph, locationIds);
	}
    public static File generate(CmsReport rep, long locationId) {
    	return generate(rep, locationId, null);
    }
    /**
     * Wraps the single id in a list and picks its entry; returns null if generation was cancelled
     * or the location lies on no related plan.
     */
    public static File generate(CmsReport rep, long locationId, ProgressHandler ph) {
    	PlanSnippetGenerator gen = new PlanSnippetGenerator(rep);
    	HashMap<Long, File> map = gen.loadPlanSnippets(ph, Arrays.asList(new Long[] { locationId }));
    	return map == null ? null : map.get(locationId);
	}

    public PlanSnippetGenerator(CmsReport rep, List<Long> locationIds) {
    	this(rep, locationIds, null);
    }
    /**
     * Icons are switched on when the report shows snippet labels, and stay on only if the location
     * attribute "icon" is in use. When ids are given, snippets are generated at once; the files
     * stay on disk, so a later loadPlanSnippets call finds and reuses them.
     */
    public PlanSnippetGenerator(CmsReport rep, List<Long> locationIds, ProgressHandler ph) {
    	this.rep = rep;
    	useIcons = useIcons || rep.planSnippetLabel;
		useIcons = useIcons && app.getSettings().getLocationAttributeManager().isUsed("icon");
    	planSnippetSize = rep.getPlanSnippetSize();
    	iconSize = rep.planIconSize;

    	if(locationIds != null && !locationIds.isEmpty()) {
    		loadPlanSnippets(ph, locationIds);
    	}
	}
    public PlanSnippetGenerator(CmsReport rep) {
    	this(rep, null, null);
	}

    /**
     * Single-id variant of loadPlanSnippets on this instance, so the panel, icon cache and error
     * counter are shared with earlier calls.
     */
    public File loadPlanSnippet(ProgressHandler ph, long locationId) {
    	ArrayList<Long> ids = new ArrayList<Long>();
    	ids.add(locationId);
   		HashMap<Long, File> map = loadPlanSnippets(ph, ids);
   		return map == null ? null : map.get(locationId);
    }

	/**
	 * Returns location id to snippet file for requested locations found on a related plan whose
	 * file path is set; others are absent. Returns null when the handler is cancelled. A location
	 * on several plans keeps the first plan's crop, because the shared file name already exists
	 * when the later plan reaches it.
	 */
	public HashMap<Long, File> loadPlanSnippets(ProgressHandler ph, List<Long> locationIds) {
		if(ph == null) ph = new DefaultProgressHandler();

		HashMap<Long, File> result = new HashMap<Long, File>();

        ArrayList<Long> planIds = project.getDatastorage().getRelationIds(locationIds, "locationplan", true);			// Only Plans with locations
        if(planIds.isEmpty()) return result;
        // Progress total is one step per plan plus one per requested location.
        ph.switchToDeterminate(locationIds.size() + planIds.size());
        int progressCounter = 0;
        int lineSize = (int)(planSnippetSize * 0.02);
        int fontSize = (int)(planSnippetSize * 0.05);
        int pointSize = (int)(planSnippetSize * 0.05);
        int iconSize = (int)(planSnippetSize * this.iconSize / 100.0);
	    
        panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
        for (long planid : planIds) {
    		CmsPlan plan = (CmsPlan) ThemisApplication.getInstance().getProject().loadElement(planid, ThemisApplication.getInstance().getProject().getUser());
    		ph.progress("Planausschnitte werden erzeugt ... " + plan.getTitle(), ++progressCounter);

            List<Long> locsOnPlan = plan.getRelationAttribute("locations").getElementIds();
            File imagefile = plan.getPlanFile();
            boolean planImageSet = false;
            if(imagefile != null) {
            	// Falls back to a file of the same name in the project's "data" folder.
            	if(!imagefile.exists()) {					// try to load from data folder
	            	imagefile = new File(new File(project.getProjectFolder(), "data"), imagefile.getName());
            	}
            	CmsLocation loc = null;
            	try {
		    	    // If the background cannot be loaded, control jumps to the outer catch, and
		    	    // every location on this plan is skipped with a single dialog.
		    	    panel.setBackgroundImage(imagefile);
		            panel.setBackgroundTransparency(rep.getTransparency());
            		currentPlanImageFile = imagefile;

		    		for (long id: locsOnPlan) {
		    			// The plan may carry locations that were not asked for; those are neither
		    			// drawn nor put in the result.
		    			if(!locationIds.contains(id)) continue;					// nur den gewünschten Locations

		        		// The file name holds the id and the snippet size, so a different size
		        		// gives a new file rather than reusing an old one.
		        		File snippetfile = ThemisApplication.getInstance().getProject().getPlansnippetFile(id + "_" + planSnippetSize + ".jpg");
		        		// Entered before drawing, so the map names this file even if drawing it
		        		// fails below.
		        		result.put(id, snippetfile);
		            	if(snippetfile.isFile()) { 								// if file already exists skip generation
		            		ph.progress(++progressCounter);
		            		continue;
		            	}

		            	loc = (CmsLocation) project.loadElement(id, project.getUser());

		                try {
		                    SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
		                    // Converts the stored position into pixel coordinates of the loaded
		                    // plan image, whose height the transformation needs.
		                    geom = transformGeometryToPanel(geom, plan, panel.getImageHeight());
		                    
		    				String labelAttStr = app.getSettings().getDisplayLabelAttribute();
		    				ThemisAttribute labelAtt = (labelAttStr == null) ? null : app.getSettings().getLocationAttributeManager().getAttribute(labelAttStr);
		    				boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();

		    				String attString = "";
		    				// The label attribute's value is used only when the configured
		    				// attribute exists and has a non-empty CMS code; otherwise the label
		    				// gets an empty string.
		    				if(labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty()) { 			// Attribut laden
		    					attString = loc.getAttributeValue(labelAtt.getCmsCode());
		    				}

		    				String label = PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);
		    				
		                    if (rep.planSnippetLabel) {
		                    	geom.setLabel(label);
		                        ColorOption co = app.getSettings().getDisplayColorOption();
		                        geom.getDisplay().setLabelColor(new java.awt.Color(co.getStaticColor().intValue()));
		                        geom.getDisplay().setLabelTextColor(new java.awt.Color(co.getStaticForegroundColor().intValue()));
		                    }

		                    geom.getDisplay().setLinewidth(lineSize);
		                    geom.getDisplay().setFontSize(fontSize);

	                        String iconFilename = loc.getAttributeValue("iconfile");
	                        File iconFile = null;
	                        // With icons enabled and a file name set, the icon becomes the marker
	                        // for the standard, selected and off display states. A missing icon
	                        // file only logs a warning and sets no marker; without icons a point
	                        // of size pointSize in the configured colour is drawn.
	                        if (useIcons && (iconFilename != null) && (! "".equals(iconFilename))) {
	                        	if (icons.containsKey(iconFilename)) {
	                        		geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
	                        		geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
	                        		geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
	                        	} else {
	                        		iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
		                            if(iconFile.isFile()) {
		                                Image icon = ImagePanel.readIcon(iconFile);
		                                geom.getDisplayStandard().setPointmarker(icon);
		                        		geom.getDisplaySel().setPointmarker(icon);
		                        		geom.getDisplayOff().setPointmarker(icon);
		                                icons.put(iconFilename, icon);
		                            } else {
		                            	String m = project.getResourceText("error.plan-cannot-load-icon", ThemisApplication.getInstance().getLocale());
		                            	project.getLogger().warning(m + " (" + iconFile.getName() + ")");
		                            }
	                        	}
	                        } else {
	                        	geom.getDisplay().setDisplay(4, pointSize,
	                    				new java.awt.Color(app.getColorManager().getColorFromString(
	                    						app.getSettings().getDisplayColorPoint())));	                            
	                        }

		                    // The panel shows one geometry at a time, so each crop contains only
		                    // the current location.
		                    panel.removeGeometries();
		                    panel.setIconSize(iconSize);
	                        panel.addGeometry(geom);
	                        
	                        // The crop is a square with side 1.5 times the largest of box width,
	                        // box height and planSnippetSize. A 100x50 box at size 400 gives
	                        // 600x600; an 800x200 box gives 1200x1200.
	                        Box2D box = geom.getBox();
	                        double w = box.getWidth();
	                        if(w < planSnippetSize) w = planSnippetSize;
	                        double h = box.getHeight();
	                        if(h < planSnippetSize) h = planSnippetSize;
	                        h = Math.max(h * 1.5, w * 1.5);
	                        w = Math.max(h, w * 1.5);
	                        Point centerPoint = geom.getCenterPoint();
	                        double x0 = (centerPoint.getX() - 0.5 * w);
	                        
	                        int imageHeight = panel.getImageHeight();
	                        int imageWidth = panel.getImageWidth();
	                        // Horizontal clamp: with image width 1000, side 600 and centre x 900,
	                        // x0 starts at 600 and is moved to 1000-600-1 = 399. A side wider than
	                        // the image shrinks to the image width and forces the height equal.
	                        if(x0 < 0) x0 = 0;
	                        if(x0 + w >= imageWidth) {
	                        	if(w > imageWidth) {
	                        		w = imageWidth;
	                        		h = w;
	                        		x0 = 0;
	                        	} else {
	                        		x0 = imageWidth - w - 1;
	                        	}
	                        }

	                        // Vertical clamp works the same way. If the side exceeds the image
	                        // height, it shrinks to that height and x0 is recentred and clamped
	                        // again, keeping the crop square.
	                        double y0 = centerPoint.getY() - 0.5 * h;
	                        if(y0 < 0) y0 = 0;
	                        if(y0 + h >= imageHeight) {
	                        	if(h > imageHeight) {
	                        		h = imageHeight;
	                        		y0 = 0;
	                        		w = h;
	                        		x0 = (centerPoint.getX() - 0.5 * w);
	                        		if(x0 < 0) x0 = 0;
	                        		else if(x0 + w > imageWidth) x0 = imageWidth - w - 1;
	                        	} else {
	                        		y0 = imageHeight - h - 1;
	                        	}
	                        }

                    	    // The coordinates are truncated to int; the crop is written as JPEG to
                    	    // the path already entered in the result.
                    	    ImageIO.write(panel.getImageSubset((int)x0, (int)y0, (int)w, (int)h), "jpg", snippetfile);
	                        
	                        ph.progress(++progressCounter);
		                } catch(Exception e) {
		                	if(errorCounter == 0) {
				            	app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create") + ": " +  e.getLocalizedMessage(),
				            		new Object[] {loc.getTitle()});
				            	++errorCounter;
		                	} else {
				            	app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": " +  e.getLocalizedMessage(),
				            		new Object[] {loc.getTitle()});		                		
		                	}
		                	e.printStackTrace();
		                }

		            	// Checked after each requested location; the partial map is dropped, but
		            	// files already written remain and are reused next time.
		            	if(ph.isCancelled()) return null;
		    		}
            	} catch(Exception e) {
	            	// Reached when the plan image cannot be loaded or anything outside the
	            	// per-location try fails; one dialog names the plan.
	            	app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-loadmap") + ": " +  e.getLocalizedMessage(),
		            		new Object[] {plan.getTitle()});
            	}
    		}
        }
        return result;
	}

	/**
	 * Path of the image currently loaded into panel, set by both generation methods so the
	 * background is loaded again only when the plan file changes.
	 */
	File currentPlanImageFile = null;
    /**
     * Draws one location onto its plan and writes the crop to the given file, overwriting it.
     * There is no existing-file check or data-folder fallback, and the plan file path is used as
     * is. progressCounter is a copy, so the caller does not see the increment.
     */
    public void generateSingleSnipped(CmsLocation loc, CmsPlan plan, File snippetfile, ProgressHandler ph, int progressCounter) {
        int lineSize = (int)(planSnippetSize * 0.02);
        int fontSize = (int)(planSnippetSize * 0.05);
        int pointSize = (int)(planSnippetSize * 0.05);
        int iconSize = (int)(planSnippetSize * this.iconSize / 100.0);

        try {
        	// Creates the panel lazily when no loadPlanSnippets call has made one yet.
        	if(panel == null) panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
	        File imagefile = plan.getPlanFile();
        	// Compares by File.equals, so the same image reached by a different path string is
        	// loaded again.
        	if(currentPlanImageFile == null || !currentPlanImageFile.equals(imagefile)) {
        		panel.setBackgroundImage(imagefile);
        		panel.setBackgroundTransparency(rep.getTransparency());
        		currentPlanImageFile = imagefile;
        	}
            SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
            geom = transformGeometryToPanel(geom, plan, panel.getImageHeight());
            
			// Label, icon, point and crop handling below match loadPlanSnippets step for step, so
			// the two produce the same crop for the same location and plan.
			String labelAttStr = app.getSettings().getDisplayLabelAttribute();
			ThemisAttribute labelAtt = (labelAttStr == null) ? null : app.getSettings().getLocationAttributeManager().getAttribute(labelAttStr);
			boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();

			String attString = "";
			if(labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty()) { 			// Attribut laden
				attString = loc.getAttributeValue(labelAtt.getCmsCode());
			}

			String label = PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);
			
            if (rep.planSnippetLabel) {
            	geom.setLabel(label);
                ColorOption co = app.getSettings().getDisplayColorOption();
                geom.getDisplay().setLabelColor(new java.awt.Color(co.getStaticColor().intValue()));
                geom.getDisplay().setLabelTextColor(new java.awt.Color(co.getStaticForegroundColor().intValue()));
            }

            geom.getDisplay().setLinewidth(lineSize);
            geom.getDisplay().setFontSize(fontSize);

            String iconFilename = loc.getAttributeValue("iconfile");
            File iconFile = null;
            if (useIcons && (iconFilename != null) && (! "".equals(iconFilename))) {
            	if (icons.containsKey(iconFilename)) {
            		geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
            		geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
            		geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
            	} else {
            		iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
                    if(iconFile.isFile()) {
                        Image icon = ImagePanel.readIcon(iconFile);
                        geom.getDisplayStandard().setPointmarker(icon);
                		geom.getDisplaySel().setPointmarker(icon);
                		geom.getDisplayOff().setPointmarker(icon);
                        icons.put(iconFilename, icon);
                    } else {
                    	String m = project.getResourceText("error.plan-cannot-load-icon", ThemisApplication.getInstance().getLocale());
                    	project.getLogger().warning(m + " (" + iconFile.getName() + ")");
                    }
            	}
            } else {
            	geom.getDisplay().setDisplay(4, pointSize,
        				new java.awt.Color(app.getColorManager().getColorFromString(
        						app.getSettings().getDisplayColorPoint())));
            }

            panel.removeGeometries();
            panel.setIconSize(iconSize);
            panel.addGeometry(geom);
            
            Box2D box = geom.getBox();
            double w = box.getWidth();
            if(w < planSnippetSize) w = planSnippetSize;
            double h = box.getHeight();
            if(h < planSnippetSize) h = planSnippetSize;
            h = Math.max(h * 1.5, w * 1.5);
            w = Math.max(h, w * 1.5);
            Point centerPoint = geom.getCenterPoint();
            double x0 = (centerPoint.getX() - 0.5 * w);
            
            int imageHeight = panel.getImageHeight();
            int imageWidth = panel.getImageWidth();
            
            if(x0 < 0) x0 = 0;
            if(x0 + w >= imageWidth) {
            	if(w > imageWidth) {
            		w = imageWidth;
            		h = w;
            		x0 = 0;
            	} else {
            		x0 = imageWidth - w - 1;
            	}
            }

            double y0 = centerPoint.getY() - 0.5 * h;
            if(y0 < 0) y0 = 0;
            if(y0 + h >= imageHeight) {
            	if(h > imageHeight) {
            		h = imageHeight;
            		y0 = 0;
            		w = h;
            		x0 = (centerPoint.getX() - 0.5 * w);
            		if(x0 < 0) x0 = 0;
            		else if(x0 + w > imageWidth) x0 = imageWidth - w - 1;
            	} else {
            		y0 = imageHeight - h - 1;
            	}
            }

            ImageIO.write(panel.getImageSubset((int)x0, (int)y0, (int)w, (int)h), "jpg", snippetfile);
           
            ph.progress(++progressCounter);
        } catch(Exception e1) {
        	// Shares errorCounter with loadPlanSnippets, so a failure in either method switches
        	// both to the "many" message.
        	if(errorCounter == 0) {
            	app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create") + ": " +  e1.getLocalizedMessage(),
            		new Object[] {loc.getTitle()});
            	++errorCounter;
        	} else {
            	app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": " +  e1.getLocalizedMessage(),
            		new Object[] {loc.getTitle()});		                		
        	}
        	e1.printStackTrace();
        }
	}
    /**
     * Holds 0 before the first failure and 1 after it.
     */
    int errorCounter = 0;
    public void resetErrorCounter() {
    	errorCounter = 0;
    }

	long currentPlanId = -1;
    /**
     * Null until loadPlanSnippets or generateSingleSnipped creates it; reused afterwards.
     */
    ImagePanel panel;
    
    /**
     * Geometrie an darstellungsbreite von ImagePanel anpassen.
     */
    public static SimpleGeometry transformGeometryToPanel(SimpleGeometry geom, CmsPlan plan, int imageHeight) {
        // Calibrated plans use the plan's own geometry when the current plan file is the
        // calibrated one, otherwise the calibration of the calibrated plan file element.
        // Uncalibrated plans return the geometry object unchanged.
        if (plan.isCalibrated()) {
        	if(plan.isCurrentPlanfileCalibrated()) {
        		return (geom.retransform(imageHeight, plan.getGeometry()));
        	} else {
        		return (geom.retransform(imageHeight, plan.getCalibPlanfileElement().getCalibration().toGeometry()));
        	}
        } else {
            return geom;
        }
    }

    /**
     * Counterpart of transformGeometryToPanel with the same choice of calibration geometry,
     * calling transform instead of retransform.
     */
    public static SimpleGeometry transformGeometryToPlan(SimpleGeometry geom, CmsPlan plan, int imageHeight) {
        if (plan.isCalibrated()) {
        	if(plan.isCurrentPlanfileCalibrated()) {
        		return (geom.transform(imageHeight, plan.getGeometry()));
        	} else {
        		return (geom.transform(imageHeight, plan.getCalibPlanfileElement().getCalibration().toGeometry()));
        	}
        } else {
            return geom;
        }
    }

}
