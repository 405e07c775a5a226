/*
 * Holds one report column (header, content template, HTML, width, alignment and whether it applies
 * to locations) and sorts the content into image, plan snippet, icon or plain text by the
 * placeholders it contains. The kind flags stay false and getPlaceholders returns null until
 * findPlaceholders has been called.
 */
package at.grid.themis.ontology.report;

import java.util.List;

public class ReportColumnItem {
	private String header;
	private String content;
	private String html;
	private int width;

	public enum Align { LEFT(0),
		CENTER(1),
		RIGHT(2);

		/**
		 * Integer code handed out for PDF cell alignment: 0, 1 and 2 for left, center and right.
		 */
		private final int pdfPCellAlign;

		private Align(int pdfPCellAlign) {
			this.pdfPCellAlign = pdfPCellAlign;
		}

		public int getPdfPCellAlign() {
			return pdfPCellAlign;
		}
	}

	private boolean isForLoc = false;

	private boolean isImage = false;
	private boolean isPlanSnippet = false;
	private boolean isIcon = false;

	private List<String> placeholders;

	private Align align;

	public ReportColumnItem(String header, String content, String html, int width, boolean isForLoc, Align align) {
		this.header = header;
		this.content = content;
		this.html = html;
		this.width = width;
		this.isForLoc = isForLoc;
		this.align = align;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHeader() {
		return header;
	}

	public String getContent() {
		return content;
	}

	public String getHtml() {
		return html;
	}

	public int getWidth() {
		return width;
	}
	public Align getAlign() {
		return align;
	}

	public void setAlign(Align align) {
		this.align = align;
	}

	public boolean isForLoc() {
		return isForLoc;
	}

	public void setIsForLoc(boolean isForLoc) {
		this.isForLoc = isForLoc;
	}

	public boolean isImage() {
		return isImage;
	}

	public boolean isPlanSnippet() {
		return isPlanSnippet;
	}

	/**
	 * Icon columns also count as text, since only the image and plan snippet flags are checked.
	 */
	public boolean isText() {
		return !isImage && !isPlanSnippet;
	}

	/**
	 * The first placeholder matching any kind decides, so at most one flag is set; content with
	 * b.g-icon before b.bild becomes an icon column. Flags are never cleared, so calling this
	 * again after setContent can add a flag but not remove one.
	 */
	public void findPlaceholders() {
		placeholders = Placeholder.getPlaceholders(content);
		for (String ph : placeholders) {
			if (isImage(ph)) {
				isImage = true;
				break;
			} else if (isPlanSnippet(ph)) {
				isPlanSnippet = true;
				break;
			}
			else if (isIcon(ph)) {
				isIcon = true;
				break;
			}
		}
	}

	public List<String> getPlaceholders() {
		return placeholders;
	}

	/**
	 * Accepts b.bild and b.g-bild, either plain or followed by one digit from 1 to 9.
	 */
	private boolean isImage(String placeholder) {
		switch (placeholder) {
			case "b.bild":
			case "b.bild1":
			case "b.bild2":
			case "b.bild3":
			case "b.bild4":
			case "b.bild5":
			case "b.bild6":
			case "b.bild7":
			case "b.bild8":
			case "b.bild9":
			case "b.g-bild":
			case "b.g-bild1":
			case "b.g-bild2":
			case "b.g-bild3":
			case "b.g-bild4":
			case "b.g-bild5":
			case "b.g-bild6":
			case "b.g-bild7":
			case "b.g-bild8":
			case "b.g-bild9": {
				return true;
			}
			default: {
				return false;
			}
		}
	} 
		
	/**
	 * Both spellings, with and without the hyphen, mark a plan snippet column.
	 */
	private boolean isPlanSnippet(String placeholder) {
		switch (placeholder) {
			case "b.g-plan-ausschnitt":
			case "b.g-planausschnitt": {
				return true;
			}
			default: {
				return false;
			}
		}
	}

	private boolean isIcon(String placeholder) {
		if (placeholder.equals("b.g-icon")) return true;
		return false;
	}
	
	public boolean isIcon() {
		return isIcon;
	}
}
