/*
 * Defines a palette of opaque AWT colors, derives status colors from it and maps an observation's
 * state to a fill color, a text color and an urgency level. getObservationColor and
 * getObservationColorLevel test the flags in the same order (controlled, type 3, done, overdue,
 * due), so both give the same level for the same inputs.
 */
package at.grid.themis.ontology;

import java.awt.Color;

public class ThemisColors {

	///////////////////////////////////////////////////////////////////////
	// basic colors
	///////////////////////////////////////////////////////////////////////

	public static Color red			= new Color(255, 59,  48,  255);
	/**
	 * These basic colors are not final, while the COLOR_ constants below copy their RGB once at
	 * class initialization, so reassigning a basic color later does not reach them.
	 */
	public static Color lightred 	= new Color(255, 171, 169, 255);
	
	public static Color green 		= new Color(85,  219, 108, 255);
	public static Color lightgreen 	= new Color(185, 240, 194, 255); 
	
	public static Color yellow		= new Color(255, 214, 49,  255);
	public static Color lightyellow = new Color(255, 238, 170, 255); 
	
	public static Color orange 		= new Color(255, 149, 0,   255);
	public static Color lightorange = new Color(255, 219, 170, 255);
	
	public static Color darkblue 	= new Color(0,   122, 255, 255);
	public static Color blue		= new Color(49,  157, 255, 255);
	public static Color lightblue 	= new Color(170, 210, 255, 255);
	
	public static Color gray		= new Color(160, 160, 160, 255);
	public static Color lightgray	= new Color(200, 200, 200, 255);
	
	public static Color white		= new Color(255, 255, 255, 255);
	public static Color black		= new Color(10,  10,  10,  255);


	
	///////////////////////////////////////////////////////////////////////
	// technical colors
	///////////////////////////////////////////////////////////////////////

	// Defect / User Information / Inspection Results / Inspection Request / Overdue / Due / None / Done / Controlled
	public final static Color COLOR_DEFECT = new Color(ThemisColors.lightred.getRGB());
	/**
	 * new Color(int) takes the packed RGB of the source and builds a separate opaque Color.
	 */
	public final static Color COLOR_INFO = new Color(ThemisColors.lightyellow.getRGB());
	public final static Color COLOR_CHECK = new Color(ThemisColors.lightblue.getRGB());
	public final static Color COLOR_TASK = new Color(ThemisColors.orange.getRGB());
	public final static Color COLOR_OVERDUE = new Color(ThemisColors.red.getRGB());
	public final static Color COLOR_DUE = new Color(ThemisColors.yellow.getRGB());
	public final static Color COLOR_NOACTION = new Color(ThemisColors.white.getRGB());
	public final static Color COLOR_DONE = new Color(ThemisColors.lightgray.getRGB());
	public final static Color COLOR_CHECKED = new Color(ThemisColors.green.getRGB());
	
	// default label color
	public final static Color COLOR_LABEL_DEFAULT = new Color(51, 105, 255);
	
	
	public static DisplayAttributes getObservationColor(int type, boolean isControlled, boolean isDone, boolean isDue, boolean isOverdue) {
		DisplayAttributes disp = new DisplayAttributes();
		
		// Controlled beats every other flag and uses the basic green directly; COLOR_CHECKED holds
		// the same RGB.
		if(isControlled) {
			//green
			disp.color = ThemisColors.green;
			disp.textColor = ThemisColors.white;
		}
		else if(type == 3) {
			//yellow
			disp.color = ThemisColors.COLOR_INFO;
			// Type 3 ignores done, due and overdue and never raises the level.
			disp.textColor = ThemisColors.black;
		}
		else if(isDone){
			//gray
			disp.color = ThemisColors.COLOR_DONE;
			disp.textColor = ThemisColors.black;
		}
		else if(isOverdue) {
			//red
			disp.color = ThemisColors.COLOR_OVERDUE;
			disp.textColor = ThemisColors.white;
			// Only the overdue (2) and due (1) branches set a level, and every other branch leaves
			// the DisplayAttributes default.
			disp.level = 2;
		}
		else if(isDue) {
			//yellow
			disp.color = ThemisColors.COLOR_DUE;
			disp.textColor = ThemisColors.black;
			disp.level = 1;
		}
		else {
			//white
			disp.color = ThemisColors.COLOR_NOACTION;
			disp.textColor = ThemisColors.black;
		}
						
		return disp;
	}
	
	
	public static int getObservationColorLevel(int type, boolean isControlled, boolean isDone, boolean isDue, boolean isOverdue) {
		
		// Mirrors getObservationColor without building attributes: isDone and isOverdue both true
		// give 0, because done is tested first.
		if(isControlled || type == 3 || isDone) return 0;
		else if(isOverdue) return 2;
		else if(isDue) return 1;
		// Reached when nothing is due or overdue.
		return 0;
	}
	
	
	
}
