/*
 * Renders small JPEG map excerpts, one per location, by drawing each location's stored position
 * onto its plan image and cropping a square region around it. The constructors that take location
 * ids do the whole job at once through loadPlanSnippets, so the static generate methods just build
 * and drop an instance. The single-argument constructor only reads the snippet size, for the
 * per-location getPlanSnippetFile path. Both paths share one ImagePanel, an icon cache keyed by
 * icon file name and an error counter that switches later failures to a "many errors" dialog.
 * Existing snippet files are reused unless the report asks for regeneration.
 */
package at.grid.themis.ontology.report;

import at.grid.cms.element.CmsElementSummary;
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
import at.grid.util.ProgressHandler;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

public class PlanSnippetGenerator {

	ThemisProject project = ThemisApplication.getInstance().getProject();

	private CmsReport rep;

	/**
	 * Icons already read from disk, keyed by the location's iconfile value, so each icon file is
	 * read at most once per generator.
	 */
	private HashMap<String, Image> icons = new HashMap<String, Image>();
	private HashMap<String, CmsPlan> plans = new HashMap<String, CmsPlan>();
	/**
	 * Edge length in pixels: the minimum crop size, the base for line, font, point and icon sizes,
	 * and part of every snippet file name.
	 */
	private int planSnippetSize = 400;
	/**
	 * Percentage of planSnippetSize, turned into pixels by the drawing methods.
	 */
	private int iconSize = 10;
	private boolean useIcons;

	/**
	 * Only affects drawing done after this call, such as getPlanSnippetFile, because the loading
	 * constructors have already finished before it can be called.
	 */
	public PlanSnippetGenerator withIcon() {
		useIcons = true;
		return this;
	}

	public PlanSnippetGenerator withoutIcon() {
		useIcons = false;
		return this;
	}

	/**
	 * The constructor does all the work, so the instance is not kept.
	 */
	public static void generate(CmsReport rep, List<Long> locationIds) {
		new PlanSnippetGenerator(rep, locationIds, null);
	}
	
	public static void generate(CmsReport rep, List<Long> locationIds, ProgressHandler ph) {
		new PlanSnippetGenerator(rep, locationIds, ph);
	}	
	
	public static void generate(CmsReport rep, long locationId) {
		generate(rep, locationId, null);
	}

	/**
	 * Wraps the single id in a list so the same plan scan applies.
	 */
	public static void generate(CmsReport rep, long locationId, ProgressHandler ph) {
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(locationId);
		new PlanSnippetGenerator(rep, ids, ph);
	}
	
	public PlanSnippetGenerator(CmsReport rep, List<Long> locationIds) {
		this(rep, locationIds, null);
	}
	
	public PlanSnippetGenerator(CmsReport rep, List<Long> locationIds, ProgressHandler ph) {
		this.rep = rep;
		// The field is still false at this point, so icons end up used exactly when the report
		// draws labels.
		useIcons = useIcons || rep.planSnippetLabel;
		planSnippetSize = rep.getPlanSnippetSize();
		iconSize = rep.planIconSize;
		loadPlanSnippets(ph, locationIds);
	}


// Erzeugt gleich alle Planausschnitte auf einmal

	public PlanSnippetGenerator(CmsReport rep) {
		// Leaves useIcons false and iconSize at its default of 10; nothing is drawn until
		// getPlanSnippetFile is called.
		this.rep = rep;
		planSnippetSize = rep.getPlanSnippetSize();
	}

	/**
	 * Walks every plan of the project, loads each plan image once into the shared panel and writes
	 * one snippet for each requested location linked to that plan. Locations are found through the
	 * plan's locations relation, so an id not linked to any plan gets no file. A failure for one
	 * location is shown and printed and the loop carries on; a plan whose image fails to load is
	 * skipped after one dialog.
	 */
	public void loadPlanSnippets(ProgressHandler ph, List<Long> locationIds) {
		ArrayList<Long> planids = new ArrayList<Long>();

		// Sizes scale with the snippet size: at 400 px, lines are 8, font and point markers 20,
		// and an icon size of 10 percent gives 40.
		int lineSize = (int) (planSnippetSize * 0.02);
		int fontSize = (int) (planSnippetSize * 0.05);
		int pointSize = (int) (planSnippetSize * 0.05);
		int iconSize = (int) (planSnippetSize * this.iconSize / 100.0);

		for (CmsElementSummary p : project.getPlans()) {
			planids.add(p.getId());		// Listet alle Planids in der Datenbank
		}
		
		
		// One panel serves all plans: the background is swapped per plan and the geometries are
		// cleared per location.
		panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
		for (long planid : planids) {
			CmsPlan plan = (CmsPlan) ThemisApplication.getInstance().getProject().loadElement(planid,
					ThemisApplication.getInstance().getProject().getUser());
			if (ph != null) ph.setDisplayName("Planausschnitte werden erzeugt ... " + plan.getTitle());

			List<Long> locsOnPlan = plan.getRelationAttribute("locations").getElementIds();

			File imagefile = plan.getPlanFile();
			if (imagefile != null) {
				// A stored path that no longer exists is retried by its file name inside the
				// project's data folder.
				if (!imagefile.exists()) {
					imagefile = new File(new File(project.getProjectFolder(), "data"), imagefile.getName());
				}

				CmsLocation loc = null;
				try {
					panel.setBackgroundImage(imagefile);
					panel.setBackgroundTransparency(rep.getTransparency());
					
					for (long id : locsOnPlan) {
						if (!locationIds.contains(id)) continue;
						
						// Names look like 17_400.jpg, so a different snippet size produces new
						// files instead of reusing old ones.
						File snippetfile = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), id + "_" + planSnippetSize + ".jpg");
						// Skip locations that already have a snippet unless the report asks for
						// regeneration.
						if (snippetfile.isFile() && !rep.planSnippetRegenerate) continue;
						
						
						loc = (CmsLocation) project.loadElement(id, project.getUser());
						
						try {
	
							SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
							
							// Map the stored position into the plan image's pixel space; the
							// cropping below works in those coordinates.
							geom = transformGeometryToPanel(geom, plan, panel.getImageHeight());
							String labelAttStr = app.getSettings().getDisplayLabelAttribute();
							ThemisAttribute labelAtt = labelAttStr == null ? null
									: app.getSettings().getLocationAttribute(labelAttStr);
							boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
							String attString = "";
							if (labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty()) {
								attString = loc.getAttributeValue(labelAtt.getCmsCode());
							}
							String label = PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);
							// The label text is computed in every case but only attached when the
							// report wants labels.
							if (rep.planSnippetLabel) {
								geom.setLabel(label);
								setLabelColors(geom, loc);
							}
	
							geom.getDisplay().setLinewidth(lineSize);
							geom.getDisplay().setFontSize(fontSize);
							
							String iconFilename = loc.getAttributeValue("iconfile");
							File iconFile = null;
							
							// If the named icon file does not exist, only a warning is logged, and
							// the point keeps its default display instead of the colored point
							// style of the else branch.
							if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
								if (icons.containsKey(iconFilename)) {
									geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
									geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
									geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
								}
								else {
									iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
									if (iconFile.isFile()) {
										Image icon = ImagePanel.readIcon(iconFile);
										geom.getDisplayStandard().setPointmarker(icon);
										geom.getDisplaySel().setPointmarker(icon);
										geom.getDisplayOff().setPointmarker(icon);
										icons.put(iconFilename, icon);
									}
									else {
										String m = project.getResourceText("error.plan-cannot-load-icon", 
												ThemisApplication.getInstance().getLocale());
										project.getLogger().warning(m + " (" + iconFile.getName() + ")");
									}
								}
							}
							else {
								// Without an icon the point gets the configured point color at
								// pointSize.
								geom.getDisplay().setDisplay(4, pointSize,
										new Color(app.getColorManager().getColorFromString(app.getSettings().getDisplayColorPoint())));
							}
	
							// Clear the previous location so each snippet shows only its own
							// geometry.
							panel.removeGeometries();
							panel.setIconSize(iconSize);
							panel.addGeometry(geom);
							// Each side is at least planSnippetSize, then both become 1.5 times
							// the larger side, giving a square. Example: a 50 x 30 box at size 400
							// becomes 400 x 400, then 600 x 600.
							Box2D box = geom.getBox();
							double w = box.getWidth();
							if (w < planSnippetSize) {
								w = planSnippetSize;
							}
							double h = box.getHeight();
							if (h < planSnippetSize) {
								h = planSnippetSize;
							}
							h = Math.max(h * 1.5, w * 1.5);
							w = Math.max(h, w * 1.5);
	
							Point centerPoint = geom.getCenterPoint();
	
							double x0 = centerPoint.getX() - 0.5 * w;
	
							int imageHeight = panel.getImageHeight();
							int imageWidth = panel.getImageWidth();
							// Clamp horizontally. With image width 1000, w 600 and center x 900,
							// x0 starts at 600, overflows and becomes 399, one pixel inside the
							// right edge. A crop wider than the image shrinks to the full width
							// and stays square.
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
							// A crop taller than the image becomes the full image height, square,
							// and is recentered horizontally with the same clamping.
							if (y0 + h >= imageHeight) {
								if (h > imageHeight) {
									h = imageHeight;
									y0 = 0;
									w = h;
									x0 = centerPoint.getX() - 0.5 * w;
									if (x0 < 0) {
										x0 = 0;
									} else if (x0 + w > imageWidth) {
										x0 = imageWidth - w - 1;
									}
								} else {
									y0 = imageHeight - h - 1;
								}
							}
	
							// Crop values are truncated to whole pixels before cutting the region
							// out.
							ImageIO.write(panel.getImageSubset((int) x0, (int) y0, (int) w, (int) h), "jpg", snippetfile);
						}
						catch (Exception e) {
							// The counter is only raised, never lowered here, so only the first
							// failure in a generator's life gets the plain message; later ones use
							// the "many" text until resetErrorCounter is called.
							if (errorCounter == 0) {
								app.getDialog()
										.showErrorDialog(project.getResourceText("error.plansnippet-create") + ": " + e.getLocalizedMessage(), loc.getTitle());
								errorCounter++;
							} else {
								app.getDialog()
										.showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": " + e.getLocalizedMessage(), loc.getTitle());
							}
							e.printStackTrace();
						}
					}
				}
				catch (Exception e) {
					// Shown for every plan whose image or transparency cannot be set; the loop
					// then moves to the next plan.
					app.getDialog().showErrorDialog(project.getResourceText("error.plansnippet-create-loadmap") + ": " + e.getLocalizedMessage(), plan.getTitle());
				}
			}
		}
	}

	ImagePanel panel;
	/**
	 * Plan whose image is currently the panel background in getPlanSnippetFile; -1 means none yet.
	 */
	long currentPlanId = -1;
	int errorCounter = 0;

	ThemisApplication app = ThemisApplication.getInstance();

	public void resetErrorCounter() {
		errorCounter = 0;
	}
	
	/**
	 * Erzeugt eine Planausschnitt-Datei für die Location loc.
	 * @param loc Die Location, für die ein Planausschnitt erzeugt werden soll
	 * @return Die File, wo der Planausschnitt gespeichert wurde; oder null, wenn das nicht geht.
	 * @deprecated Planausschnitte werden alle auf einmal mit loadPlanSnippets erzeugt.
	 */
	@Deprecated
	public File getPlanSnippetFile(CmsLocation loc, ProgressHandler ph) {
		// Returns null for a missing location, plan or plan image; unlike loadPlanSnippets there
		// is no retry in the data folder.
		if (loc == null) return null;
		
		CmsPlan plan = loc.getPlan();
		if (plan == null) return null;
		
		
		int lineSize = (int) (planSnippetSize * 0.02);
		int fontSize = (int) (planSnippetSize * 0.05);
		int pointSize = (int) (planSnippetSize * 0.05);
		int iconSize = (int) (planSnippetSize * this.iconSize / 100.0);

		File snippetfile = new File(ThemisApplication.getInstance().getProject().getPlansnippetLocation(), loc.getId() + "_" + planSnippetSize + ".jpg");
		if (snippetfile.isFile() && !rep.planSnippetRegenerate) return snippetfile;
		
		File imagefile = plan.getPlanFile();
		if (imagefile == null || !imagefile.isFile()) {
			return null;
		}

		try {
			if (panel == null) {
				panel = new ImagePanel(ThemisApplication.getInstance().getProject().getLogger());
			}
			// Reload the background only when the plan changes, so calls for several locations on
			// one plan reuse the loaded image.
			if (currentPlanId != plan.getId()) {
				panel.setBackgroundImage(imagefile);
				panel.setBackgroundTransparency(rep.getTransparency());
				currentPlanId = plan.getId();
			}
			try {

				SimpleGeometry geom = SimpleGeometry.fromWKT(loc.getAttributeValue("position"));
				
				geom = transformGeometryToPanel(geom, plan, panel.getImageHeight());
				
				String labelAttStr = app.getSettings().getDisplayLabelAttribute();
				ThemisAttribute labelAtt = labelAttStr == null ? null
						: app.getSettings().getLocationAttribute(labelAttStr);
				boolean labelWithNumber = app.getSettings().getDisplayLabelNumber();
				String attString = "";
				if (labelAtt != null && labelAtt.getCmsCode() != null && !labelAtt.getCmsCode().isEmpty()) {
					attString = loc.getAttributeValue(labelAtt.getCmsCode());
				}
				String label = PlanCreator1.getLabel(labelWithNumber, loc.getFullNumber(), attString);
				if (rep.planSnippetLabel) {
					geom.setLabel(label);
					setLabelColors(geom, loc);
				}

				geom.getDisplay().setLinewidth(lineSize);
				geom.getDisplay().setFontSize(fontSize);
				
				String iconFilename = loc.getAttributeValue("iconfile");
				File iconFile = null;
				
				if (useIcons && iconFilename != null && !"".equals(iconFilename)) {
					if (icons.containsKey(iconFilename)) {
						geom.getDisplayStandard().setPointmarker(icons.get(iconFilename));
						geom.getDisplaySel().setPointmarker(icons.get(iconFilename));
						geom.getDisplayOff().setPointmarker(icons.get(iconFilename));
					}
					else {
						iconFile = ThemisApplication.getInstance().getProject().getUploadFile("icon", iconFilename);
						if (iconFile.isFile()) {
							Image icon = ImagePanel.readIcon(iconFile);
							geom.getDisplayStandard().setPointmarker(icon);
							geom.getDisplaySel().setPointmarker(icon);
							geom.getDisplayOff().setPointmarker(icon);
							icons.put(iconFilename, icon);
						}
						else {
							String m = project.getResourceText("error.plan-cannot-load-icon", 
									ThemisApplication.getInstance().getLocale());
							project.getLogger().warning(m + " (" + iconFile.getName() + ")");
						}
					}
				}
				else {
					geom.getDisplay().setDisplay(4, pointSize,
							new Color(app.getColorManager().getColorFromString(app.getSettings().getDisplayColorPoint())));
				}

				panel.removeGeometries();
				panel.setIconSize(iconSize);
				panel.addGeometry(geom);
				Box2D box = geom.getBox();
				double w = box.getWidth();
				// Same sizing as loadPlanSnippets, reading the size from the report again; for any
				// positive size the zero test is already covered by the smaller-than test.
				if (w == 0 || w < rep.getPlanSnippetSize()) {
					w = rep.getPlanSnippetSize();
				}
				double h = box.getHeight();
				if (h == 0 || h < rep.getPlanSnippetSize()) {
					h = rep.getPlanSnippetSize();
				}
				
				h = Math.max(h*1.5, w*1.5);
				w = Math.max(h, w*1.5);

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
						} else if (x0 + w > imageWidth) {
							x0 = imageWidth - w - 1;
						}
					} else {
						y0 = imageHeight - h - 1;
					}
				}

				ImageIO.write(panel.getImageSubset((int) x0, (int) y0, (int) w, (int) h), "jpg", snippetfile);
				return snippetfile;
			} catch (Exception e) {
				if (errorCounter == 0) {
					app.getDialog()
							.showErrorDialog(project.getResourceText("error.plansnippet-create") + ": " + e.getLocalizedMessage(), loc.getTitle());
					errorCounter++;
				} else {
					app.getDialog()
							.showErrorDialog(project.getResourceText("error.plansnippet-create-many") + ": " + e.getLocalizedMessage(), loc.getTitle());
				}
				e.printStackTrace();
				return null;
			}
		} catch (Exception e) {
			// The plan-level dialog appears only if no earlier failure was counted; after that
			// such failures are only printed.
			if (errorCounter == 0) {
				app.getDialog()
						.showErrorDialog(project.getResourceText("error.plansnippet-create-loadmap") + ": " + e.getLocalizedMessage(), plan.getTitle());
				errorCounter++;
			}
			e.printStackTrace();
			return null;
		}		
	}

	/**
	 * Uses the plan's own geometry when the current plan file carries the calibration, otherwise
	 * the calibration of the calibrated plan file element; an uncalibrated plan returns the
	 * geometry unchanged.
	 */
	public static SimpleGeometry transformGeometryToPanel(SimpleGeometry geom, CmsPlan plan, int imageHeight) {
		if (plan.isCalibrated()) {
			if (plan.isCurrentPlanfileCalibrated()) {
				return geom.retransform(imageHeight, plan.getGeometry());
			}
			return geom.retransform(imageHeight, plan.getCalibPlanfileElement().getCalibration().toGeometry());
		}
		return geom;
	}

	/**
	 * Counterpart of transformGeometryToPanel with the same choice of calibration, calling
	 * transform instead of retransform.
	 */
	public static SimpleGeometry transformGeometryToPlan(SimpleGeometry geom, CmsPlan plan, int imageHeight) {
		if (plan.isCalibrated()) {
			if (plan.isCurrentPlanfileCalibrated()) {
				return geom.transform(imageHeight, plan.getGeometry());
			}
			return geom.transform(imageHeight, plan.getCalibPlanfileElement().getCalibration().toGeometry());
		}
		return geom;
	}

	/**
	 * STATIC and NOCOLOR use the fixed background and text colors. Other methods ask for a
	 * per-location color, fall back to the static color and then to blue, and derive the text
	 * color from that background.
	 */
	private void setLabelColors(SimpleGeometry geom, CmsLocation loc) {
		ColorOption co = app.getSettings().getDisplayColorOption();
		Integer bgcolor;
		if (co.getMethod() == ColorOption.Method.STATIC || co.getMethod() == ColorOption.Method.NOCOLOR) {
			geom.getDisplay().setLabelColor(new Color(co.getStaticColor()));
			geom.getDisplay().setLabelTextColor(new Color(co.getStaticForegroundColor()));
		} else {
			bgcolor = co.getColor(loc, null);
			if (bgcolor == null) {
				bgcolor = co.getStaticColor();
			}
			if (bgcolor == null) {
				bgcolor = Color.BLUE.getRGB();
			}
			geom.getDisplay().setLabelColor(new Color(bgcolor), true);
			geom.getDisplay().setLabelTextColor(new Color(ColorOption.getForegroundColor(bgcolor)), true);
		}
	}
}
