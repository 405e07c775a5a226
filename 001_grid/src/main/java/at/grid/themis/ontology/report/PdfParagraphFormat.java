/*
 * Value holder pairing a font with the spacing before and after a paragraph; the constructor sets
 * all three public fields.
 */
package at.grid.themis.ontology.report;

import com.lowagie.text.Font;

public class PdfParagraphFormat {
	
	public Font font;
	public float spacingBefore = 0f;
	public float spacingAfter = 0f;
	
	public PdfParagraphFormat(final Font f, final float spaceBefore, final float spaceAfter){
		font = f;
		spacingAfter = spaceAfter;
		spacingBefore = spaceBefore;
	}
}
