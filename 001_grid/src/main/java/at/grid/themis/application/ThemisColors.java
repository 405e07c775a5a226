/*
 * Holds the colour palette of the user interface and maps an observation's state to the colours it
 * is drawn with. The base colours are mutable public fields, while the COLOR_ constants copy their
 * RGB values once when the class loads. getObservationColor picks from both sets by a fixed
 * precedence, and level computation is delegated to the ontology class of the same name.
 */
package at.grid.themis.application;

import at.grid.themis.ontology.DisplayAttributes;
import at.grid.themis.ontology.element.CmsObservation;

import java.awt.Color;

public class ThemisColors {
    /**
     * All colors that can be used throughout the Themis application
     * for user interface design.
     */

    public static Color red = new Color(255, 59, 48, 255);          //#FF3B30
    public static Color lightred = new Color(255, 171, 169,255);    //#FFABA9
    public static Color green = new Color(85, 219, 108,255);        //#55DB6C
    public static Color lightgreen = new Color(185, 240, 194,255);  //#B9F0C2
    public static Color yellow = new Color(255, 214, 49,255);       //#FFD631
    public static Color lightyellow = new Color(255, 238, 170,255); //#FFEEAA
    public static Color orange = new Color(255, 149, 0,255);        //#FF9500
    public static Color lightorange = new Color(255, 219, 170,255); //#FFDBAA
    public static Color darkblue = new Color(0, 122, 255,255);      //#007AFF
    public static Color blue = new Color(49, 157, 255,255);         //#319DFF
    public static Color lightblue = new Color(170, 210, 255,255);   //#AAD2FF
    public static Color gray = new Color(160, 160, 160,255);        //#A0A0A0
    public static Color lightgray =  new Color(200, 200, 200,255);  //#C8C8C8
    public static Color brightgray = new Color(240, 240, 240,255);  //#F0F0F0
    public static Color white = new Color(255, 255, 255,255);       //#FFFFFF
    public static Color black = new Color(10, 10, 10,255);          //#0A0A0A

    /**
     * Colorcombinations that are used for specific application elements.
     */
    public static final Color COLOR_DEFECT = new Color(lightred.getRGB());
    public static final Color COLOR_INFO = new Color(lightyellow.getRGB());
    public static final Color COLOR_CHECK = new Color(lightblue.getRGB());
    public static final Color COLOR_TASK = new Color(orange.getRGB());
    
    public static final Color COLOR_OVERDUE = new Color(red.getRGB());
    public static final Color COLOR_DUE = new Color(yellow.getRGB());
    public static final Color COLOR_NOACTION = new Color(white.getRGB());
    public static final Color COLOR_DONE = new Color(lightgray.getRGB());
    public static final Color COLOR_CHECKED = new Color(green.getRGB());
    
    /**
     * The only combination not derived from a base colour.
     */
    public static final Color COLOR_LABEL_DEFAULT = new Color(51, 105, 255);

    /**
     * Delegates to the ontology implementation of the color level.
     */
    public static int getObservationColorLevel(int type, boolean isControlled, boolean isDone, boolean isDue, boolean isOverdue) {
        // Fully qualified because this class has the same simple name; an unqualified call would
        // recurse into this method.
        return at.grid.themis.ontology.ThemisColors.getObservationColorLevel(type, isControlled, isDone, isDue, isOverdue);
    }

    /**
     * Returns background color, text color and level for an observation state.
     */
    public static DisplayAttributes getObservationColor(int type, boolean isControlled, boolean isDone, boolean isDue, boolean isOverdue) {
        DisplayAttributes disp = new DisplayAttributes();
        // Checks run in a fixed order and the first match wins: controlled beats the info type,
        // which beats done, then overdue, then due. For example, an observation that is neither
        // controlled, info nor done, but both due and overdue, gets red with white text and level
        // 2.
        if (isControlled) {
            disp.color = ThemisColors.green;
            disp.textColor = ThemisColors.white;
        } else if (type == CmsObservation.TYPE_INFO) {
            disp.color = ThemisColors.COLOR_INFO;
            disp.textColor = ThemisColors.black;
        } else if (isDone) {
            disp.color = ThemisColors.COLOR_DONE;
            disp.textColor = ThemisColors.black;
        } else if (isOverdue) {
            disp.color = ThemisColors.COLOR_OVERDUE;
            disp.textColor = ThemisColors.white;
            // Only the overdue and due branches set level; the others keep whatever
            // DisplayAttributes starts with.
            disp.level = 2;
        } else if (isDue) {
            disp.color = ThemisColors.COLOR_DUE;
            disp.textColor = ThemisColors.black;
            disp.level = 1;
        } else {
            disp.color = ThemisColors.COLOR_NOACTION;
            disp.textColor = ThemisColors.black;
        }
        return disp;
    }

}
