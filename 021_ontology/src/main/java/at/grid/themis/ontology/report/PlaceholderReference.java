/*
 * Pairs a placeholder text with its key and an optional human-readable label. toString shows them
 * as text (label).
 */
package at.grid.themis.ontology.report;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.attribute.ThemisAttribute;

public class PlaceholderReference {
    String placeholder;
    String placeholderKey;
    String label = null;

    /**
     * Derives the label only for keys of the form obs.type-code, and only while a project is open.
     * For example, obs.history-buildingtitle yields type observation and code buildingtitle. The
     * attribute's label from the settings is used, and if none is found the code buildingtitle
     * still gets a fixed label. Other prefixes, or keys without a dash part, leave the label null.
     */
    public PlaceholderReference(String txt, String key) {
        placeholder = txt;
        placeholderKey = key;

        // fill label
        if (ThemisApplication.getInstance().getProject().isOpen() && key != null) {
            String[] parts = key.split("\\.");
            String elementtype = null, attcode = null;
            ThemisAttribute att = null;
            if (parts.length > 1) {
                switch (parts[0]) {
                    case "obs":
                        // history attributes are looked up as observation attributes
                        String[] parts2 = parts[1].split("-");
                        if (parts2.length > 1) {
                            elementtype = parts2[0];
                            if ("history".equals(elementtype)) elementtype = "observation";
                            attcode = parts2[1];
                            att = ThemisApplication.getInstance().getSettings().getAttribute(elementtype, attcode);
                        }
                        break;
                }
            }
            if (att != null) {
                label = att.getLabel();
            } else {
                if (attcode != null) {
                    switch (attcode.toLowerCase()) {
                        case "buildingtitle": label = "Geb\u00e4ude"; break;
                    }
                }
            }

        }
    }

    public PlaceholderReference(String txt, String key, String lbl) {
        placeholder = txt;
        placeholderKey = key;
        label = lbl;
    }

    public String getPlaceholderText() {
        return placeholder;
    }
    public String getPlaceholderKey() {
        return placeholderKey;
    }

    public String getLabel() {
        // A missing label reads as the empty string here, while toString then shows the bare
        // placeholder.
        return label == null ? "" : label;
    }

    @Override
    public String toString() {
        if (label == null) return placeholder;
        else return placeholder + " (" + label + ")";
    }

}
