/*
 * Holds the page settings of a report as public mutable fields: size, orientation, margins, header
 * and footer texts with their offsets, and logo placement. toXml writes them as a new "pageformat"
 * element with page, border, header, footer and logo children, and fromXml reads the same
 * structure back into the fields. Enum values travel as lowercase strings that each side matches.
 * fromXml needs a page child, while border, header, footer and logo are optional and leave their
 * fields as they were when absent.
 */
package at.grid.themis.ontology.report;

import at.grid.util.Util;

import org.jdom.Element;

public class ReportPageSetup {

    public static enum PageSize {

        DINA4,
        DINA3
    }

    public static enum PageOrientation {

        PORTRAIT,
        LANDSCAPE
    }

    public static enum LogoPosition {

        TOPLEFT, TOPCENTER, TOPRIGHT, BOTTOMLEFT, BOTTOMCENTER, BOTTOMRIGHT, NONE
    }

    public float borderTop = 3;
    public float borderLeft = 1.5f;
    public float borderRight = 1.5f;
    public float borderBottom = 2;
    /**
     * When true, fromXml copies the top margin onto left, right and bottom after reading all four.
     * toXml still writes all four values.
     */
    public boolean borderSync = false;

    public float headerOffset = 1f;
    public float footerOffset = 1f;

    public PageSize size = PageSize.DINA4;
    public PageOrientation orientation = PageOrientation.PORTRAIT;

    /**
     * Segments wrapped in "#!#" markers are stored and serialized verbatim here; nothing in this
     * class substitutes them.
     */
    public String headerLeft = "#!#Projekttitel#!# - #!#Protokolltitel#!#";
    public String headerCenter = "";
    public String headerRight = "";

    public String footerLeft = "";
    public String footerCenter = "erstellt mit THEMIS-Software am #!#Jetzt#!#";
    public String footerRight = "#!#Seite#!#";

    public LogoPosition logoPosition = LogoPosition.TOPRIGHT;
    public float logoWidth = 4f;

    /**
     * Builds a fresh element tree on each call and never changes the fields. For example, DINA3
     * with LANDSCAPE yields a page child with orientation="landscape" and size="a3".
     */
    public Element toXml() {
        Element root = new Element("pageformat");
        Element page = new Element("page");
        switch (orientation) {
            case LANDSCAPE:
                page.setAttribute("orientation", "landscape");
                break;
            case PORTRAIT:
                page.setAttribute("orientation", "portrait");
                break;
        }
        switch (size) {
            case DINA4:
                page.setAttribute("size", "a4");
                break;
            case DINA3:
                page.setAttribute("size", "a3");
                break;
        }
        root.addContent(page);
        // Float.toString gives strings such as "1.5" for 1.5f and "3.0" for 3, which fromXml
        // parses back with Util.parseFloat.
        root.addContent(new Element("border").setAttribute("top", Float.toString(borderTop)).
                setAttribute("left", Float.toString(borderLeft)).
                setAttribute("bottom", Float.toString(borderBottom)).
                setAttribute("right", Float.toString(borderRight)).
                setAttribute("sync", borderSync ? "true" : "false"));

        Element header = new Element("header");
        header.addContent(new Element("left").setText(headerLeft));
        header.addContent(new Element("center").setText(headerCenter));
        header.addContent(new Element("right").setText(headerRight));
        // Unlike the margins, the offset is stored as child text rather than as an attribute, and
        // fromXml reads it with getChildText.
        header.addContent(new Element("offset").setText(Float.toString(headerOffset)));
        root.addContent(header);

        Element footer = new Element("footer");
        footer.addContent(new Element("left").setText(footerLeft));
        footer.addContent(new Element("center").setText(footerCenter));
        footer.addContent(new Element("right").setText(footerRight));
        footer.addContent(new Element("offset").setText(Float.toString(footerOffset)));
        root.addContent(footer);

        Element logo = new Element("logo");
        logo.setAttribute("width", Float.toString(logoWidth));
        switch (logoPosition) {
            case BOTTOMCENTER:
                logo.setAttribute("position", "bottomcenter");
                break;
            case BOTTOMRIGHT:
                logo.setAttribute("position", "bottomright");
                break;
            case BOTTOMLEFT:
                logo.setAttribute("position", "bottomleft");
                break;
            case TOPCENTER:
                logo.setAttribute("position", "topcenter");
                break;
            case TOPLEFT:
                logo.setAttribute("position", "topleft");
                break;
            case TOPRIGHT:
                logo.setAttribute("position", "topright");
                break;
            case NONE:
                logo.setAttribute("position", "none");
                break;
        }
        root.addContent(logo);

        return root;
    }

    /**
     * Overwrites the fields in place. The page child is dereferenced without a null check, so root
     * must contain it. Any size other than "a3" and any orientation other than "landscape" falls
     * back to DINA4 and PORTRAIT, and so does a missing attribute; the comparison ignores case.
     */
    public void fromXml(Element root) {
        Element page = root.getChild("page");
        if ("a3".equalsIgnoreCase(page.getAttributeValue("size"))) {
            size = PageSize.DINA3;
        } else {
            size = PageSize.DINA4;
        }
        if ("landscape".equalsIgnoreCase(page.getAttributeValue("orientation"))) {
            orientation = PageOrientation.LANDSCAPE;
        } else {
            orientation = PageOrientation.PORTRAIT;
        }
        Element border = root.getChild("border");
        if (border != null) {
            // The literal second argument to Util.parseFloat is the fallback passed for each
            // margin.
            borderTop = Util.parseFloat(border.getAttributeValue("top"), 1.5f);
            borderLeft = Util.parseFloat(border.getAttributeValue("left"), 1.7f);
            borderRight = Util.parseFloat(border.getAttributeValue("right"), 1.5f);
            borderBottom = Util.parseFloat(border.getAttributeValue("bottom"), 1.5f);
            // Example: top="2.5", left="1", sync="TRUE" leaves all four margins at 2.5, because
            // the comparison ignores case.
            borderSync = "true".equalsIgnoreCase(border.getAttributeValue("sync"));
            if (borderSync) {
                borderLeft = borderTop;
                borderRight = borderTop;
                borderBottom = borderTop;
            }
        }
        Element header = root.getChild("header");
        if (header != null) {
            // JDOM's getChildText returns null for a missing child, so an absent left, center or
            // right element sets that text field to null instead of keeping its default.
            headerLeft = header.getChildText("left");
            headerCenter = header.getChildText("center");
            headerRight = header.getChildText("right");
            // The current offset is passed as the fallback, so a missing offset element keeps the
            // value already held.
            headerOffset = Util.parseFloat(header.getChildText("offset"), headerOffset);
        }
        Element footer = root.getChild("footer");
        if (footer != null) {
            footerLeft = footer.getChildText("left");
            footerCenter = footer.getChildText("center");
            footerRight = footer.getChildText("right");
            footerOffset = Util.parseFloat(footer.getChildText("offset"), footerOffset);
        }
        Element logo = root.getChild("logo");
        if (logo != null) {
            logoWidth = Util.parseFloat(logo.getAttributeValue("width"), 3f);
            // Defaults to "topright" when the attribute is absent. The string switch is
            // case-sensitive and any value not listed lands in TOPLEFT, so "TopRight" becomes
            // TOPLEFT.
            switch (logo.getAttributeValue("position", "topright")) {
                case "topcenter":
                    logoPosition = LogoPosition.TOPCENTER;
                    break;
                case "topright":
                    logoPosition = LogoPosition.TOPRIGHT;
                    break;
                case "bottomleft":
                    logoPosition = LogoPosition.BOTTOMLEFT;
                    break;
                case "bottomcenter":
                    logoPosition = LogoPosition.BOTTOMCENTER;
                    break;
                case "bottomright":
                    logoPosition = LogoPosition.BOTTOMRIGHT;
                    break;
                case "none":
                    logoPosition = LogoPosition.NONE;
                    break;
                default:
                    logoPosition = LogoPosition.TOPLEFT;
            }
        }

    }
}
