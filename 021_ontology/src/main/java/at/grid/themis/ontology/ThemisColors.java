package at.grid.themis.ontology;

import at.grid.themis.ontology.element.CmsObservation;
import java.awt.Color;

public class ThemisColors {
	
	public static Color red = new Color(255,59,48,255) ;        // strawberry red
	public static Color lightred = new Color(255,171,169,255) ;
	public static Color green = new Color(85,219,108,255) ;   // malachite
	public static Color lightgreen = new Color(185,240,194,255) ;
	public static Color yellow = new Color(255,214,49,255) ;
	public static Color lightyellow = new Color(255,238,170,255) ;
	public static Color orange = new Color(255,149,0,255) ;
	public static Color lightorange = new Color(255,219,170,255) ;	
	public static Color darkblue = new Color(0,122,255,255) ;
	public static Color blue = new Color(49,157,255,255) ;
	public static Color lightblue = new Color(170,210,255,255) ;
	public static Color gray = new Color(160,160,160,255) ;   // rock
	public static Color lightgray = new Color(200,200,200,255) ;
	public static Color brightgray = new Color(240,240,240,255) ;
	public static Color white = new Color(255,255,255,255) ;  
	public static Color black = new Color(10,10,10,255) ;  // smoke
	
	// color scheme
	
	// not saved & not controlled
	public static final Color COLOR_DEFECT = new Color(lightred.getRGB()) ;             // observation/record with defect
	public static final Color COLOR_INFO = new Color(lightyellow.getRGB()) ;  // observation/record with just information
	public static final Color COLOR_CHECK = new Color(lightblue.getRGB()) ;
	public static final Color COLOR_TASK = new Color(orange.getRGB()) ;             // task observation with no backlink
	public static final Color COLOR_OVERDUE = new Color(red.getRGB()) ;             // overdue task observation
	public static final Color COLOR_DUE = new Color(yellow.getRGB()) ;             // due task observation
	public static final Color COLOR_NOACTION = new Color(white.getRGB()) ;                  // observation/record without defects and/or test actions
	public static final Color COLOR_DONE = new Color(lightgray.getRGB()) ; // observation that has been repaired or not needing repair 	

	// controlled event
	public static final Color COLOR_CHECKED = new Color(green.getRGB()) ;  // observation/record with all test actions ok			
	
	// default color for label categories
	public static final Color COLOR_LABEL_DEFAULT = new Color(51,105,255);
	
	
	/**
	 * Precedence is controlled, then info (type 3), then done, then overdue, then due; the first
	 * matching flag wins.
	 */
	public static DisplayAttributes getObservationColor(int type, boolean isControlled, boolean isDone, boolean isDue, boolean isOverdue) {
		DisplayAttributes disp = new DisplayAttributes();
		if (isControlled) {
			// green has the same RGB as COLOR_CHECKED.
			disp.color = green;
			disp.textColor = white;			
		}
		else if (type == CmsObservation.TYPE_INFO) { // info
			disp.color = COLOR_INFO;
			disp.textColor = black;			
		}
		else if (isDone) {
			disp.color = COLOR_DONE;
			disp.textColor = black;			
		}
		else if (isOverdue) {
			disp.color = COLOR_OVERDUE;
			disp.textColor = white;			
			// Overdue is level 2 and due is level 1, matching getObservationColorLevel.
			disp.level = 2;
		}
		else if (isDue) {
			disp.color = COLOR_DUE;
			disp.textColor = black;			
			disp.level = 1;
		}
		else {
			disp.color = COLOR_NOACTION;
			disp.textColor = black;		
		}		
		return disp;
	}
		
	/**
	 * returns the observation color level (0 - no action/default, 1 - due, 2 - overdue) for the given params.
	 * If the observation is not yet a task, then the color level is 0
	 * @param type
	 * @param isControlled
	 * @param isDone
	 * @param isDue
	 * @param isOverdue
	 * @return
	 */
	public static int getObservationColorLevel(int type, boolean isControlled, boolean isDone, boolean isDue, boolean isOverdue) {
		// This uses the same precedence as getObservationColor, so controlled, info or done items
		// are level 0 even when overdue or due.
		if (isControlled || type == CmsObservation.TYPE_INFO || isDone) {// controlled or info or done
			return 0;			
		}
		else if (isOverdue) {
			return 2;			
		}
		else if (isDue) {
			return 1;			
		}
		else {
			return 0;			
		}		
	}
	
}
