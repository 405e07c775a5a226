package at.grid.themis.ontology.javafx.formeditor;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsFilter;
import at.grid.themis.ontology.element.CmsFormularHistory;
import at.grid.themis.ontology.filter.ThemisFilter;
import at.grid.themis.ontology.report.Placeholder;
import at.grid.util.ExtStringTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.jdom.Element;

/**
 * Klasse zum Verwalten von Formular-Eintraegen.
 *
 */
public abstract class FormItem {

    /**
     * Resolved once when the class loads, so the application instance must exist before any form
     * item is used. The filter lookups in getFilterResult go through it.
     */
    private static ThemisApplication app = ThemisApplication.getInstance();

    /** Verweis auf das uebergeordnete Formular */
    CmsFormularHistory parent;

    /** Counter to assign numbers to FormItems. */
    private static int counter;

    /** XML-Darstellung eines FormItems */
    Element xml;
    /** Komponente in der Formular-Ansicht */
    Node component;
    /** Label Nummer */
    Label lblNumber;
    /** Label Beschriftung */
    Label lblLabel;

    /** Results from filter queries for conditions */
    HashMap<String, Integer> filterResults = new HashMap<>();

    /** helper for placeholders */
    private static Placeholder ph = new Placeholder(null);

    /**
     * Creates a form item from XML
     *
     * @param xml
     */
    public FormItem(Element xml) {
        this.xml = xml;
    }

    /**
     * setEvent
     *
     * @param ev
     */
    public static void setEvent(CmsEvent ev) {
        // The placeholder helper is static, so this event applies to the "text" auto values of
        // every form item until it is set again.
        ph.setEvent(ev);
    }

    /**
     * setParent
     * @param p
     */
    public void setParent(CmsFormularHistory p) {
        parent = p;
    }

    /**
     * Starts the counter for form items
     */
    public void startCounter() {
        // This is an instance method, yet it resets the static counter that all items share.
        counter = 1;
    }

    /**
     * Maps the "type" attribute, ignoring case, to a subclass. A missing type reads as "none" and,
     * like any unknown type, yields null, so callers must skip null.
     */
    public static FormItem createItem(Element xml) {
        String type = xml.getAttributeValue("type", "none").toLowerCase();
        switch (type) {
            case "heading1":
                return new FormItemHeading1(xml);
            case "heading2":
                return new FormItemHeading2(xml);
            case "info":
                return new FormItemInfo(xml);
            case "text":
                return new FormItemText(xml);
            case "shorttext":
                return new FormItemShorttext(xml);
            case "date":
                return new FormItemDate(xml);
            case "longtext":
                return new FormItemLongtext(xml);
            case "checkbox":
                return new FormItemCheckbox(xml);
            case "select":
                return new FormItemSelect(xml);
            default:
                return null;
        }
    }

    /**
     * Reset the item for use in new form
     */
    public void reset() {
        // Clears only the cached filter counts so the next form runs its queries again. The XML
        // value is kept.
        filterResults.clear();
    }

    /**
     * Name des Eintragstyps; leitet den Namen aus der Klasse ab (FormItemXXX -> "xxx")
     *
     * @return
     */
    public String getType() {
        // E.g. FormItemShorttext -> "shorttext". The 8 is the length of "FormItem", so the results
        // match the type names in createItem.
        String classname = getClass().getSimpleName();
        if (classname.startsWith("FormItem")) {
            return classname.substring(8).toLowerCase();
        }
        return "unknown";
    }

    /**
     * ID des Eintrags; wird intern (mit Raute) als Nummer angezeigt
     *
     * @return
     */
    public String getId() {
        return xml.getAttributeValue("id", "");
    }

    /**
     * Nummer des Eintrags formatiert als #id
     *
     * @return
     */
    public String getNumber() {
        return "#" + getId();
    }

    /**
     * Liefert das XML zurueck
     *
     * @return
     */
    public Element getElement() {
        return xml;
    }

    /**
     * Liefert die Beschriftung zurueck
     *
     * @return
     */
    public String getLabel() {
        return xml.getChildText("label");
    }

    /**
     * Schreibt einen Wert in das XML
     *
     * @param txt
     */
    public void setValue(String txt) {
        // The value child is created on first write, so getValue returns text afterwards instead
        // of null.
        Element v = xml.getChild("value");
        if (v == null) {
            // create xml element and append it to the formitem
            v = new Element("value");
            xml.addContent(v);
        }
        v.setText(txt);
    }

    /**
     * Liefert den Wert des Eintrags.
     *
     * @return
     */
    public String getValue() {
        return xml.getChildText("value");
    }

    /**
     * Whitespace alone counts as no value here. isEmpty treats only null and "" as empty, so " "
     * is neither empty nor hasValue.
     */
    public boolean hasValue() {
        return getValue() != null && !"".equals(getValue().trim());
    }

    /**
     * Liefert Optionen fuer Pick-Boxen zurueck. Optionen werden entweder als Attribut "options" mit mehreren, durch Semikolon Getrennten Werten
     * oder durch XML-Elemente "option" bereitgestellt.
     *
     * @return
     */
    public ArrayList<String> getOptions() {
        String options = xml.getAttributeValue("options");
        // A non-empty options attribute wins over option children. E.g. "a;b;c" gives [a, b, c].
        // split drops trailing empty entries, so "a;b;" gives [a, b].
        if (options != null && !"".equals(options)) {
            return new ArrayList<String>(Arrays.asList(options.split(";")));
        }
        List<Element> l = xml.getChildren("option");
        if (l == null) {
            return new ArrayList<String>();
        }
        ArrayList<String> result = new ArrayList();
        for (Element o : l) {
            result.add(o.getText());
        }
        return result;
    }

    /**
     * Gibt das Attribut "condition" zurueck, welches nur dann angewendet wird, wenn das Element existiert
     *
     * @return
     */
    public String getCondition() {
        return xml.getAttributeValue("condition");
    }

    /**
     * Prueft, ob die Bedingung erfuellt ist
     *
     * @return true wenn die Bedingung nicht existiert oder erfuellt ist, sonst false
     */
    public boolean checkCondition() {
        String c = getCondition();
        if (c == null || "".equals(c)) {
            return true;
        }
        // The condition has the form type.code.val, e.g. "form.12.istleer" or
        // "filter.Name.isnotempty". It is split at every dot, so a value after "value=" cannot
        // contain a dot.
        StringTokenizer tok = new StringTokenizer(c, ".");
        String type = tok.hasMoreTokens() ? tok.nextToken() : null;
        String code = tok.hasMoreTokens() ? tok.nextToken() : null;
        String val = tok.hasMoreTokens() ? tok.nextToken() : null;
        if (type == null || code == null || val == null) {
            ThemisApplication.getLogger().severe("Error in form condition for item '" + getId() + "', condition: '" + c + "'");
            return true;
        }
        // Unknown types, a missing parent or item, and unknown val words all end in true, leaving
        // the item available.
        switch (type.toLowerCase()) {
            case "form":
                if (parent == null) {
                    return true;
                }
                FormItem item = parent.getItemById(code);
                if (item == null) {
                    return true;
                }
                switch (val.toLowerCase()) {
                    case "isnotempty":
                    case "istnichtleer":
                        return item.hasValue();
                    case "isempty":
                    case "istleer":
                        return !item.hasValue();
                    default:
                        // Only the prefix ignores case. The text after "value=" keeps its case and
                        // is compared exactly against the other item's live component value, so
                        // unsaved edits count.
                        if (val.toLowerCase().startsWith("value=")) {
                            String requiredValue = val.substring(6);
                            String isVal = item.getComponentValue();
                            return requiredValue.equals(isVal);
                        }

                }
                break;
            case "filter":
                // get value from filter, then check
                int count = getFilterResult(code);
                // An unknown filter yields -1, which makes both isempty and isnotempty false and
                // so disables the item.
                switch (val.toLowerCase()) {
                    case "isempty":
                    case "istleer":
                        return count == 0;
                    case "isnotempty":
                    case "istnichtleer":
                        return count > 0;
                }
        }
        return true;
    }

    /**
     * Runs filter query (with caching of filter results)
     * @param filtername
     * @return -1 for error, else number of results
     */
    public int getFilterResult(String filtername) {
        // was this queried before?
        if (filterResults.containsKey(filtername)) {
            // Results are cached per item until reset(). The -1 for an unknown filter is never
            // stored, so that lookup repeats on every call.
            return filterResults.get(filtername);
        }
        CmsFilter filter = app.getProject().getFilterByName(filtername);
        if (filter == null) {
            // unknown filter -> return -1 to show an error
            return -1;
        } else {
            // apply filter and get number of results
            ThemisFilter f = new ThemisFilter(app);
            f.setTriggerEnabled(false);
            f.loadFilter(filter);
            // Only the number of matching ids is kept.
            int count = f.getFilteredElementIds().size();
            filterResults.put(filtername, count);
            return count;
        }
    }

    /**
     * Checks if item is empty
     *
     * @return
     */
    public boolean isEmpty() {
        return getValue() == null || "".equals(getValue());
    }

    /**
     * Prueft, ob der Wert per Attribut "auto" aus der Ontologie befuellt werden soll
     *
     * @return
     */
    public boolean isAutoValue() {
        // Only the presence of the attribute matters, so auto="" also counts.
        return this.xml.getAttributeValue("auto") != null;
    }

    /**
     * Prueft, ob der Wert per Attribut "prefill" aus der Ontologie vorbelegt wird.
     *
     * @return
     */
    public boolean isPrefill() {
        return this.xml.getAttributeValue("prefill") != null;
    }

    /**
     * Prueft ob das Bearbeiten des Feldes erlaubt ist
     *
     * @return true, wenn "edit" nicht gesetzt oder auf "true" gesetzt ist, sonst false.
     */
    public boolean isAllowEdit() {
        String allowEdit = xml.getAttributeValue("edit");
        // Any value other than "true" (ignoring case), e.g. "no", makes the item read-only.
        return allowEdit == null || "true".equalsIgnoreCase(allowEdit);
    }

    /**
     * Prueft, ob das Feld read-only sein soll
     *
     * @return
     */
    public boolean isReadOnly() {
        return !isAllowEdit();
    }

    /**
     * Holt den ausgelesenen Prefill-Wert aus der Ontologie
     *
     * @return
     */
    public String getPrefillValue() {
        String prefill = xml.getAttributeValue("prefill");
        if (prefill == null) {
            // Without a prefill attribute this returns "" rather than null.
            return "";
        }
        return getAutoValue(prefill);
    }

    /**
     * Holt den ausgelesenen Erstwert aus der Ontologie
     *
     * @return
     */
    public String getAutoValue() {
        String autovalue = xml.getAttributeValue("auto");
        if (autovalue == null) {
            return "";
        }
        return getAutoValue(autovalue);
    }

    /**
     * Returns values for auto/prefill, depending on the parameter
     * @param specification
     * @return
     */
    private String getAutoValue(String specification) {
        // The format is type.code.spec. E.g. "filter.Open.count" gives "3" when filter Open
        // returns 3 results, and "filter.Open.istleer" gives "X" only when it returns none. A
        // missing code becomes "unknown" and a missing spec "". Unlike checkCondition, the type
        // here is matched with case.
        ExtStringTokenizer tok = new ExtStringTokenizer(specification, ".");
        String type = tok.nextToken();

        String code = tok.nextTokenOrDefault("unknown");
        String spec = tok.nextTokenOrDefault("");

        switch (type) {
            case "filter": {
                // get value from filter, default: number of results
                int count = getFilterResult(code);
                // An unknown filter gives an empty field rather than "-1".
                if (count < 0) {
                    return "";
                }
                switch (spec) {
                    case "":
                    case "count":
                    case "anzahl":
                        return Integer.toString(count);
                    case "isempty":
                    case "istleer":
                        return count == 0 ? "X" : "";
                    case "isnotempty":
                    case "istnichtleer":
                        return count > 0 ? "X" : "";
                }
                return "";
            }
            case "text":
                // For "text", the code is wrapped in "#!#" markers and resolved by the static
                // placeholder helper against the event set through setEvent.
                return ph.apply("#!#" + code + "#!#");
            default:
                return "";
        }
    }

    /**
     * Liefert die Schriftgroesse ("small" oder "normal") zurueck, um klein geschriebene Beschriftungen zu unterstuetzen
     *
     * @return
     */
    public String getLabelSize() {
        String sizeNormal = "normal";
        if (xml == null) {
            return sizeNormal;
        }
        Element label = xml.getChild("label");
        if (label == null) {
            return sizeNormal;
        }
        // Returns the size attribute as it stands; callers compare it against "small".
        if (label.getAttribute("size") != null) {
            return label.getAttributeValue("size");
        }
        return sizeNormal;
    }

    /**
     * Befuellt das Panel mit Labels, Beschriftungen und Eingabefeldern. Ermittelt automatisch, ob das Erzeugen oder Befuellen mit Daten noetig
     * ist.
     *
     * @param root
     * @param row
     * @param viewer
     * @return
     */
    public int addToPanel(GridPane root, int row, boolean viewer) {
        // Viewer mode never touches the stored XML. In edit mode auto values are recomputed on
        // every render and overwrite the stored value. Prefill writes only into an empty value, so
        // user input survives.
        if (!viewer) {
            // reset value if auto-fill (autovalue/prefill)
            if (isAutoValue()) {
                setValue(getAutoValue());
            } else if (isPrefill()) {
                // prefill only when empty
                if (getValue() == null || "".equals(getValue())) {
                    setValue(getPrefillValue());
                }
            }
        }
        // Components must exist before setAvailability runs; it does nothing while component is
        // null.
        int newRow = createFormComponents(root, row);
        setAvailability(viewer);
        return newRow;
    }

    /**
     * Stellt sicher, dass Komponente deakiviert oder readonly gesetzt wird, wenn noetig
     *
     * @param viewer
     */
    public void setAvailability(boolean viewer) {
        if (component != null) {
            // A failed condition takes priority and clears the input, even in viewer mode.
            // Read-only keeps the value shown.
            if (!checkCondition()) {
                setDisabled();
            } else if (viewer || isAutoValue() || isReadOnly()) {
                setReadOnly();
            } else {
                setEnabled();
            }
        }
    }

    /**
     * Updates the form when an item changes and recalculates, based on the form condition
     */
    public void updateForm() {
        if (parent != null) {
            // The form counts as viewer-only when it belongs to an event other than the one
            // currently selected.
            boolean viewer = parent.getEventId() != ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEventId();
            // Every item is re-evaluated, because any condition may refer to the item that
            // changed.
            for (FormItem i : parent.getItems()) {
                i.setAvailability(viewer);
            }
        }
    }

    /**
     * Haelt die Komponente disabled
     *
     */
    public abstract void setComponentDisabled();

    /**
     * readonly setzen
     *
     */
    public void setReadOnly() {
        // Enabling first restores the labels to full opacity; the subclass then locks only the
        // input.
        setEnabled();
        setComponentDisabled();
    }

    /**
     * Deaktiviert die Anzeige: Komponente deaktivierern und leeren,
     * Label und Nummer deaktivieren
     *
     */
    public void setDisabled() {
        // Clearing means a later applyValue writes an empty value for items whose condition fails.
        clearComponent();
        disable(true, true);
    }

    /**
     * Aktiviert die Anzeige: Komponente, Nummer und Label aktivieren
     */
    public void setEnabled() {
        disable(false, false);
    }

    /**
     * Deaktiviert/Aktiviert die Komponente und Eingabefelder
     *
     * @param flgComponent
     * @param flgLabel
     */
    public void disable(boolean flgComponent, boolean flgLabel) {
        if (component != null) {
            component.setDisable(flgComponent);
            if (flgComponent) {
                clearComponent();
            }
        }
        if (this.lblLabel != null) {
            this.lblLabel.setDisable(flgLabel);
            // Opacity 0.5 dims disabled labels; 1 restores them.
            this.lblLabel.setStyle("-fx-opacity: " + (flgLabel ? "0.5" : "1"));
        }
        if (this.lblNumber != null) {
            this.lblNumber.setDisable(flgLabel);
            this.lblNumber.setStyle("-fx-opacity: " + (flgLabel ? "0.5" : "1"));
        }
    }

    /**
     * Uebernimmt den Wert der Formularkomponente ins XML
     *
     */
    public void applyValue() {
        // setValue() creates the value child if it is missing.
        if (component != null) {
            //@todo: check if hasChanged, then update
            setValue(getComponentValue());
        }
    }

    /**
     * Gets the value from the component (if any)
     *
     * @return
     */
    public abstract String getComponentValue();

    /**
     * Clear component
     */
    public abstract void clearComponent();

    /**
     * Befuellt das Panel mit Komponenten
     *
     * @param root
     * @param row
     * @return neuer row-Index
     */
    public abstract int createFormComponents(GridPane root, int row);

    @Override
    public String toString() {
        return getClass().getSimpleName() + " #" + getId() + "  -> " + getValue();
    }

    /**
     * Returns the element of the FormItem as XML Element
     * @return
     */
    public Element getXml() {
        return xml;
    }

    /**
     * Returns ArrayList with the filter names from form condition or autovalue
     * @return
     */
    public ArrayList<String> getRequiredFilternames() {
        // Lists the filters named in the condition and in "auto", matching "filter" in any case.
        // Filters used by prefill are not listed.
        ArrayList<String> result = new ArrayList<>();
        String c = this.getCondition();
        if (c != null) {
            ExtStringTokenizer tok = new ExtStringTokenizer(c, ".");
            String type = tok.nextTokenOrDefault("");
            String code = tok.nextTokenOrDefault("");
            if ("filter".equalsIgnoreCase(type)) {
                result.add(code);
            }
        }
        c = this.xml.getAttributeValue("auto");
        if (c != null) {
            ExtStringTokenizer tok = new ExtStringTokenizer(c, ".");
            String type = tok.nextTokenOrDefault("");
            String code = tok.nextTokenOrDefault("");
            if ("filter".equalsIgnoreCase(type)) {
                result.add(code);
            }
        }
        return result;
    }
}
