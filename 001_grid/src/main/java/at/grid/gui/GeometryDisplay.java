/*
 * Holds the drawing style of one geometry: marker symbol or image, size, line width and dash
 * pattern, stroke, fill and label colours, font size and visibility. Most setters return the
 * instance for chaining. Many setters take an all flag. When it is set and a geometry is linked,
 * the value goes to that geometry's selected, standard and off displays through their
 * single-argument setters instead of being stored here. getStroke turns linewidth and linetype
 * into the Java2D stroke.
 */
package at.grid.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.Stroke;

/**
 * The constants share one int range: 0 to 4 name marker symbols for type, and 5 to 7 name line
 * styles for linetype.
 */
public class GeometryDisplay {

	//type des Symbol
	public static final int NONE = 0, X = 1,PLUS = 2,RECT = 3, CIRCLE=4, LINE_SOLID=5, LINE_DASH=6, LINE_DOT=7;

	//image point
	Image pointmarker = null;
	//Symbolgroesse [px]
	public int size = 10;
	//Labelsize [px]
	public float fontsize = 12.0F;
	//Strichbreite [px]
	public int linewidth = 5;
	//Farbe
	public java.awt.Color color = java.awt.Color.RED;
	//Label Hintergrundfarbe
	public java.awt.Color labelcolor = new Color(51,105,255);
	//Label Schriftfarbe
	public java.awt.Color labeltextcolor = Color.WHITE;
	//Fuellfarbe
	public java.awt.Color fillcolor  = java.awt.Color.RED;
	// Label mit oder ohne farbigem hintergrund
	public boolean  labelwithbackground  = true;
	//Typ des Symbols
	public int type = CIRCLE;
	//Typ der Linie
	public int linetype = LINE_SOLID;
	//Falls true wird der Punkt (evtl mit Text) im Screen gezeichnet, sonst nicht
	public boolean visible = true;
	
	//Geometrie 
	private SimpleGeometry geom = null;

	
	/**
	 * Leaves geom null, so the all variants of the setters act only on this instance.
	 */
	public GeometryDisplay(int type) {
		this.type=type;
	}
	/**
	 * Links g, whose three displays the all variants of the setters write to.
	 */
	public GeometryDisplay(int type, SimpleGeometry g) {
		this.type=type;
		this.geom=g;
	}

	/**
	 * Copies every style field from disp but keeps this instance's own geometry link. Colours are
	 * rebuilt from their packed RGB value, while the pointmarker image is shared by reference. A
	 * null disp or a null colour in it throws NullPointerException.
	 */
	public GeometryDisplay setDisplay(GeometryDisplay disp) {
		pointmarker = disp.pointmarker;
		size = disp.size;
		fontsize = disp.fontsize;
		linewidth=disp.linewidth;
		color = new Color(disp.color.getRGB());
		labelcolor = new Color(disp.labelcolor.getRGB());
		labeltextcolor = new Color(disp.labeltextcolor.getRGB());
		fillcolor = new Color(disp.fillcolor.getRGB());
		type=disp.type;
		linetype=disp.linetype;
		visible=disp.visible;
		labelwithbackground=disp.labelwithbackground;
		return this;
	}
	
	public GeometryDisplay setDisplay(int type, int size, Color c) {
		return setDisplay(type,size,c,false);
	}
	/**
	 * In the forwarding branch each display is changed through the three-argument overload, which
	 * passes all=false, so forwarding stops after one level. This instance changes there only if
	 * it is one of the three.
	 */
	public GeometryDisplay setDisplay(int type, int size, Color c, boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setDisplay(type,size,c);
			geom.getDisplayStandard().setDisplay(type,size,c);
			geom.getDisplayOff().setDisplay(type,size,c);
		} else {
			this.size = size;
			this.type=type;
			this.color=c;
		}
		return this;
	}
	public GeometryDisplay setType(int t) {
		this.type=t;
		return this;
	}
	public GeometryDisplay setColor(Color c) {
		return setColor(c,false);		
	}
	public GeometryDisplay setColor(Color c,boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setColor(c);
			geom.getDisplayStandard().setColor(c);
			geom.getDisplayOff().setColor(c);
		} else {
			this.color=c;
		}
		return this;
	}
	public Color getColor() {
		return this.color;
	}
	/**
	 * The int is a packed 0xRRGGBB value turned into an opaque Color, so 0xFF0000 gives red. A
	 * null value leaves everything unchanged.
	 */
	public GeometryDisplay setColor(Integer cc,boolean all) {
		if (cc==null) return this;
		Color c = new Color(cc);
		if (all&&geom!=null) {			
			geom.getDisplaySel().setColor(c);
			geom.getDisplayStandard().setColor(c);
			geom.getDisplayOff().setColor(c);
		} else {
			this.color=c;
		}
		return this;
	}

	public GeometryDisplay setLabelWithBackground(boolean f) {
		return setLabelWithBackground(f,false);
	}
	public GeometryDisplay setLabelWithBackground(boolean f,boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setLabelWithBackground(f);
			geom.getDisplayStandard().setLabelWithBackground(f);
			geom.getDisplayOff().setLabelWithBackground(f);
		} else {
			labelwithbackground=f;
		}
		return this;
	}
	public boolean getLabelWithBackground() {
		return this.labelwithbackground;
	}

	public GeometryDisplay setLabelColor(Color c) {
		return setLabelColor(c,false);		
	}
	public GeometryDisplay setLabelColor(Color c,boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setLabelColor(c);
			geom.getDisplayStandard().setLabelColor(c);
			geom.getDisplayOff().setLabelColor(c);
		} else {
			this.labelcolor=c;
		}
		return this;
	}

	public GeometryDisplay setLabelTextColor(Color c) {
		return setLabelTextColor(c,false);		
	}
	public GeometryDisplay setLabelTextColor(Color c,boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setLabelTextColor(c);
			geom.getDisplayStandard().setLabelTextColor(c);
			geom.getDisplayOff().setLabelTextColor(c);
		} else {
			this.labeltextcolor=c;
		}
		return this;
	}

	public GeometryDisplay setLinewidth(int w) {
		return setLinewidth(w, false);		
	}
	/**
	 * A null width is ignored, so an optional value can be passed straight through.
	 */
	public GeometryDisplay setLinewidth(Integer w,boolean all) {
		if (w==null) return this;
		if (all&&geom!=null) {			
			geom.getDisplaySel().setLinewidth(w);
			geom.getDisplayStandard().setLinewidth(w);
			geom.getDisplayOff().setLinewidth(w);
		} else {
			this.linewidth=w;
		}
		return this;
	}
	public int getLinewidth() {
		return linewidth;
	}

	public void setLinetype(int linetype) {
		setLinetype(linetype,false);	
	}
	public void setLinetype(int linetype,boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setLinetype(linetype);
			geom.getDisplayStandard().setLinetype(linetype);
			geom.getDisplayOff().setLinetype(linetype);
		} else {
			this.linetype=linetype;
		}			
	}

	public GeometryDisplay setVisible(boolean v) {
		this.visible= v;
		return this;
	}

	public void setFontSize(float s) {
		setFontSize(s, false);
	}
	public void setFontSize(float s, boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setFontSize(s);
			geom.getDisplayStandard().setFontSize(s);
			geom.getDisplayOff().setFontSize(s);
		} else {
			this.fontsize=s;
		}
	}

	public GeometryDisplay setPointmarker(Image i) {
		return setPointmarker(i,false);
	}
	public GeometryDisplay setPointmarker(Image i, boolean all) {
		if (all&&geom!=null) {			
			geom.getDisplaySel().setPointmarker(i);
			geom.getDisplayStandard().setPointmarker(i);
			geom.getDisplayOff().setPointmarker(i);
		} else {
			this.pointmarker=i;
		}
		return this;
	}
	public Image getPointmarker() {
		return this.pointmarker;
	}

	/**
	 * Legt mit Hilfe des richtigen linetype entsprechenden Strich entsprechender Dicke zurueck
	 */
	public Stroke getStroke() {
		// Dotted lines alternate 3 units drawn and 6 blank, and dashed ones 15 and 10, both at
		// phase 0 with miter limit 10. Any other linetype, NONE included, gives a plain solid
		// stroke. A new stroke is built on each call, so later changes apply on the next call.
		if (linetype==LINE_DOT) return new BasicStroke(linewidth,  BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER, 10, new float[]{3, 6}, 0);
		else if (linetype==LINE_DASH) return new BasicStroke(linewidth,  BasicStroke.CAP_SQUARE,BasicStroke.JOIN_MITER, 10, new float[]{15, 10}, 0);
		else return new BasicStroke(linewidth);
	}
	
	public static GeometryDisplay createCircle(int size, Color c) {
		// The constructor already sets the type; setDisplay adds size and colour, and with geom
		// null the all flag has no effect.
		GeometryDisplay d = new GeometryDisplay(CIRCLE);
		d.setDisplay(CIRCLE, size, c);
		return d;		
	}

	public static GeometryDisplay createPlus(int size, Color c) {
		GeometryDisplay d = new GeometryDisplay(PLUS);
		d.setDisplay(PLUS, size, c);
		return d;		
	}

	public static GeometryDisplay createX(int size, Color c) {
		GeometryDisplay d = new GeometryDisplay(X);
		d.setDisplay(X, size, c);
		return d;		
	}
	
	public void setDashedLine(int i) {
		// Width and line type are set on this instance only and are never forwarded to the
		// geometry's displays.
		setLinewidth(i);
		setLinetype(LINE_DASH);	
	}
	public void setSolidLine(int i) {
		setLinewidth(i);
		setLinetype(LINE_SOLID);	
	}
	public void setDottedLine(int i) {
		setLinewidth(i);
		setLinetype(LINE_DOT);	
	}

}
