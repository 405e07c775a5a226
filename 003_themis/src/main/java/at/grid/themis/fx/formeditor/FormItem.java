package at.grid.themis.fx.formeditor;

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
 * This class describes the structure of one item inside a THEMIS form template
 * or history. The item definition and its value are kept in a JDOM element.
 *
 */
public abstract class FormItem {

    /**
     * Fetched once when the class loads. Every item uses this instance's current project.
     */
    private static ThemisApplication app = ThemisApplication.getInstance();

    CmsFormularHistory parent;
    /**
     * Static, so one counter is shared by all items. startCounter() resets it for every item.
     */
    private static int counter;      // item counter
    Element xml;                     // contains description of this item
    Node component;                  // the JavaFX node for entering values on screen
    Label lblNumber;                 // label for numbers on screen
    Label lblLabel;                  // label with description on screen
    HashMap<String, Integer> filterResults = new HashMap<>(); // saves results for filters

    /**
     * Shared by all items. setEvent() changes the event used for "text." auto values of every
     * item.
     */
    private static Placeholder ph = new Placeholder(null);   // to insert #!#placeholder#!# inside auto values

    /**
     * Creates an instance from the jDom XML Element given. Use
     * {@link #createItem(Element)} to get an instance of the matching subclass.
     *
     * @param xml the JDom element to read the basic information
     *
     */
    public FormItem(Element xml) {
        this.xml = xml;
    }

    /**
     * Must be called before auto or prefill values of type "text" are computed for an event.
     */
    public static void setEvent(CmsEvent ev) {
        ph.setEvent(ev);
    }

    public void setParent(CmsFormularHistory p) {
        parent = p;
    }

    public void startCounter() {
        counter = 1;
    }

    /**
     * Create an instance of the matching class.
     *
     * @param xml an element with an attribute "type" that contains a matching
     * type returned by {@link #getType()}
     * @return an item of the matching subclass of FormItem or null for an
     * unknown type
     */
    public static FormItem createItem(Element xml) {
        // Missing type becomes "none", and lower-casing makes the match case-insensitive. Unknown
        // types return null, so callers must check.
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
     * Clear all cached filter results.
     *
     */
    public void reset() {
        filterResults.clear();
    }

    /**
     * Returns the type of this item, for example 'text', 'heading1' etc.
     *
     * @return the classname without prefix in lower case
     */
    public String getType() {
        String classname = this.getClass().getSimpleName();
        if (classname.startsWith("FormItem")) {
            // 8 is the length of "FormItem", e.g. FormItemShorttext gives "shorttext", which
            // matches the keys in createItem().
            return classname.substring(8).toLowerCase();
        } else {
            return "unknown";
        }
    }

    /**
     * Get the attribute "id" of the item. The id is ment to match your internal
     * numbering system, like "H203" or something similar.
     *
     * @return id of the item or an empty string
     * @see #getNumber()
     */
    public String getId() {
        // An item without id shows as "#" from getNumber().
        return xml.getAttributeValue("id", "");
    }

    /**
     * Find the number that is ment to be shown on the screen, i.e. the id
     * prefixed with '#'.
     *
     * @return a number to show on the screen when the item is shown
     * @see #getId()
     */
    public String getNumber() {
        return "#" + getId();
    }

    /**
     * Get the jDom element with the definition of the item.
     *
     * @return the element with all definitions
     */
    public Element getElement() {
        return xml;
    }

    /**
     * Get the static label of this item.
     *
     * @return label of the field
     */
    public String getLabel() {
        return xml.getChildText("label");
    }

    /**
     * Set internal value. This is only relevant for the form editor. To
     * retrieve and show the object's contents, use {@link #getValue() getValue}
     * or {@link #getComponentValue() getComponentValue} instead.
     *
     * @param txt a string that contains the value of this element
     */
    public void setValue(String txt) {
        // The value element is created on first write, so getValue() stays null until then.
        Element v = xml.getChild("value");
        if (v == null) {
            v = new Element("value");
            xml.addContent(v);
        }
        v.setText(txt);
    }

    /**
     * Read field value as string or null if no value was stored
     *
     * @return field value as string
     */
    public String getValue() {
        return xml.getChildText("value");
    }

    public boolean hasValue() {
        // Trims, unlike isEmpty(). A value of "  " makes both hasValue() and isEmpty() false.
        return (getValue() != null && !"".equals(getValue().trim()));
    }

    /**
     * Get options to select from. This extracts the semicolon separated
     * values of the 'options' attribute or, if that is missing or empty, the
     * texts of the
     *
     * <pre>
     * &lt;option&gt;
     * </pre>
     *
     * tags of the element.
     *
     * @return an arraylist of options, all still encoded
     */
    public ArrayList<String> getOptions() {
        String options = xml.getAttributeValue("options");
        if (options != null && !"".equals(options)) {
            // String.split drops trailing empty parts, so "ja;nein;" gives two options. The copy
            // makes the list modifiable.
            return new ArrayList<>(Arrays.asList(options.split(";")));
        }
        List<Element> optionElements = xml.getChildren("option");
        if (optionElements == null) {
            return new ArrayList<>(); // no elements
        }
        ArrayList<String> result = new ArrayList<>();
        for (Element o : optionElements) {
            result.add(o.getText());
        }
        return result;
    }

    /**
     * Get options from the 'option' tags, but shown with the 'display'
     * attribute, if present. Else the encoded value is used which is retrieved
     * by the {@link #getOptions()} method.
     *
     * @return a list of all displayed values
     */
    public ArrayList<String> getOptionsDisplay() {
        ArrayList<String> result = new ArrayList<>();
        List<Element> optionElements = xml.getChildren("option");
        // Without option children the display list equals the encoded options, including those
        // from the 'options' attribute.
        if (optionElements == null || optionElements.isEmpty()) {
            return getOptions();
        }
        for (Element o : optionElements) {
            String display = o.getAttributeValue("display");
            if (display == null) {
                display = o.getText();
            }
            result.add(display);
        }
        return result;
    }

    /**
     * Get filtername for all filters used in condition or auto value.
     *
     * @return all filternames or an empty list
     */
    public ArrayList<String> getRequiredFilternames() {
        ArrayList<String> result = new ArrayList<>();
        String c = getCondition();
        if (c != null) {
            // Only the first two dot-separated parts matter, e.g. "filter.offen.isempty" adds
            // "offen". The defaults avoid errors on short strings.
            ExtStringTokenizer tok = new ExtStringTokenizer(c, ".");
            String type = tok.nextTokenOrDefault("");
            String code = tok.nextTokenOrDefault("");
            if ("filter".equalsIgnoreCase(type)) {
                result.add(code);
            }
        }
        c = xml.getAttributeValue("auto");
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

    /**
     * Get condition. As condition you can use combine different items, for
     * example, to hide the second Abfrage if the first one has been answered
     * with No.
     *
     * @return a string that contains a condition for this item to be enabled
     * (if the condition is true) or disabled (if the condition is false) or
     * null if there is no
     */
    public String getCondition() {
        return xml.getAttributeValue("condition");
    }

    /**
     * Checks if condition is set. In this case, splits the condition string and
     * finds the target field with its actual value. The comparison is done
     * using strings; if the condition is not set or not valid, it is ignored.
     *
     * @return true, if the form in this element is to be available, false for
     * disabled
     */
    public boolean checkCondition() {
        String c = getCondition();
        if (c == null || "".equals(c)) {
            return true;
        }
        StringTokenizer tok = new StringTokenizer(c, ".");
        String type = tok.hasMoreTokens() ? tok.nextToken() : null;
        String code = tok.hasMoreTokens() ? tok.nextToken() : null;
        String val = tok.hasMoreTokens() ? tok.nextToken() : null;
        if (type == null || code == null || val == null) {
            ThemisApplication.getLogger().severe("Error in form condition for item '" + getId() + "', condition: '" + c + "'");
            return true;
        }
        // The type is lower-cased here, so "Form" and "FORM" both match.
        switch (type.toLowerCase()) {
            case "form": {
                // take results from other form item
                if (parent == null) {
                    return true;
                }
                // An unknown target id counts as a met condition and leaves this item enabled.
                FormItem item = parent.getItemById(code);
                if (item == null) {
                    return true;
                }

                // check value of item
                switch (val.toLowerCase()) {
                    case "isempty":
                    case "istleer":
                        return (!item.hasValue());

                    case "isnotempty":
                    case "istnichtleer":
                        return (item.hasValue());

                    default:
                        if (val.toLowerCase().startsWith("value=")) {
                            // required value match
                            String requiredValue = val.substring(6); // value= has 6 letters
                            String isVal = item.getComponentValue();
                            // A null component value never matches.
                            return requiredValue.equals(isVal);
                        }
                        return true; // unknown command
                }
            }

            case "filter": {
                // An unknown filter gives -1, so both "isempty" and "isnotempty" are false and the
                // item is disabled.
                int count = getFilterResult(code);

                // check result of filter
                switch (val.toLowerCase()) {
                    case "isempty":
                    case "istleer":
                        return (count == 0);

                    case "isnotempty":
                    case "istnichtleer":
                        return (count > 0);

                    default:
                        return true; // unknown command
                }
            }

            default:
                return true;  // nothing more to check
        }
    }

    /**
     * Run this filter and count the results
     *
     * @param filtername a name of the filter to check
     * @return the count of elements corresponding to the selected filter
     */
    public int getFilterResult(String filtername) {
        // Results stay cached per item until reset(), so later data changes are not seen before
        // then.
        if (filterResults.containsKey(filtername)) {
            return filterResults.get(filtername);
        }
        CmsFilter filter = app.getProject().getFilterByName(filtername);
        if (filter == null) {
            // -1 is not cached, so an unknown name is looked up again on every call.
            return -1; // not found
        }
        ThemisFilter f = new ThemisFilter(app, false);
        // Counting must not fire the filter's triggers.
        f.setTriggerEnabled(false); // no filter triggers while counting
        f.loadFilter(filter);
        int count = f.getFilteredElementIds().size();
        filterResults.put(filtername, count);
        return count;
    }

    /**
     * Check if a value for that field exists.
     *
     * @return true if field does not contain a value
     */
    public boolean isEmpty() {
        // No trimming, unlike hasValue().
        return (getValue() == null || "".equals(getValue()));
    }

    /**
     * Check if there is an 'auto' attribute inside the field. An auto attribute
     * only shows the prefill value but does not allow the user to edit this
     * value.
     *
     * @return true if value is automatically filled
     */
    public boolean isAutoValue() {
        return (xml.getAttributeValue("auto") != null);
    }

    /**
     * Check if there is an 'prefill' attribute inside the field. A prefill
     * attribute shows the specified value but allows the user to fill out an
     * own, different value.
     *
     * @return true if field has a prefill value
     */
    public boolean isPrefill() {
        return (xml.getAttributeValue("prefill") != null);
    }

    /**
     * Allow editing, i.e. field is active
     *
     * @return true unless there is an edit=false attribute
     */
    public boolean isAllowEdit() {
        String allowEdit = xml.getAttributeValue("edit");
        // Any value other than "true" (ignoring case), e.g. "no", makes the field read-only.
        return (allowEdit == null || "true".equalsIgnoreCase(allowEdit));
    }

    /**
     * Read-only field, i.e. field is locked
     *
     * @return the opposite of allow edit
     * @see #isAllowEdit()
     */
    public boolean isReadOnly() {
        return !isAllowEdit();
    }

    /**
     * Get prefill attribute. The 'prefill' attribute uses the same form as
     * the 'auto' attribute:
     *
     * <pre>
     * type.code.suboption
     * </pre>
     *
     *
     * @return prefill value string
     */
    public String getPrefillValue() {
        String prefill = xml.getAttributeValue("prefill");
        if (prefill == null) {
            return "";
        }
        // Uses the same type.code.suboption syntax as 'auto'.
        return getAutoValue(prefill);
    }

    /**
     * Get auto fill value. The 'auto' attribute has the form
     *
     * <pre>
     * type.code.suboption
     * </pre>
     * <p>
     * Possible types:
     * <ul>
     * <li><b>filter.filtername.option</b> Options can be 'count', 'isempty' or
     * 'isnotempty' with German equivalents. Default option is 'count' - then
     * the number of results is returned. If one of the other options is
     * selected, an empty string or 'X' is returned.</li>
     * <li><b>text.placeholder.option</b> the placeholder is replaced; for now
     * there are no further options.</li>
     * </ul>
     *
     * @return text that is auto-filled
     */
    public String getAutoValue() {
        String autovalue = xml.getAttributeValue("auto");
        if (autovalue == null) {
            return "";
        }
        return getAutoValue(autovalue);
    }

    /**
     * Getting an automatically filled value for the form field.
     * A prefill attribute shows this value but allows the user to
     * set his own value.
     *
     * @param specification
     * @return automatically filled value
     */
    private String getAutoValue(String specification) {
        ExtStringTokenizer tok = new ExtStringTokenizer(specification, ".");
        String type = tok.nextToken();
        String code = tok.nextTokenOrDefault("unknown");
        String spec = tok.nextTokenOrDefault("");

        // Filter -> evaluate the filter and return
        // the number of filter hits
        switch (type) {
            // Unlike checkCondition(), the type is matched case-sensitively here. "Filter" falls
            // through to "".
            case "filter": {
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
                    default:
                        return "";
                }
            }
            case "text": {
                // E.g. "text.projekttitel" is looked up as "#!#projekttitel#!#" for the event set
                // through setEvent().
                return ph.apply("#!#" + code + "#!#");
            }

            default:
                return "";
        }
    }

    /**
     * Find the size of the label of this item, to change font sizes and stuff.
     * The size can be defined with a 'size' attribute of the 'label' element
     * in this item.
     *
     * @return the value of the 'size' attribute or 'normal' if it is missing
     */
    public String getLabelSize() {
        // Also covers an item built without an element.
        String sizeNormal = "normal";
        if (xml == null) {
            return sizeNormal;
        }
        Element label = xml.getChild("label");
        if (label == null) {
            return sizeNormal;
        } else if (label.getAttribute("size") != null) {
            return label.getAttributeValue("size");
        } else {
            return sizeNormal;
        }
    }

    /**
     * Creates the elements that enter data for this item inside a GridPane.
     *
     * @param root a grid pane to add the element to
     * @param row the number of the row to add this element to
     * @param viewer is true if the form is for event viewer only, false if
     * values can be edited
     * @return the next unused row number
     */
    public int addToPanel(GridPane root, int row, boolean viewer) {
        // Viewer mode never changes stored values. In edit mode an auto value is recomputed and
        // overwrites the value each time the item is shown.
        if (!viewer) {
            // Prefill or set auto value -> change the internal data)
            // If both attributes are present, only 'auto' is used!
            if (isAutoValue()) {
                // recalculated...
                setValue(getAutoValue());
            } else if (isPrefill()) {
                // only if value is missing
                if (getValue() == null || "".equals(getValue())) {
                    // A prefill only fills an empty value, so user input survives redisplay.
                    setValue(getPrefillValue());
                }
            }
        }

        int newRow = createFormComponents(root, row);

        // Must follow createFormComponents(), because setAvailability() does nothing while
        // component is null.
        setAvailability(viewer);

        return newRow;
    }

    /**
     * Implements the correct availability for this component. If the condition
     * is false, the component is disabled. Else, depending on the modus 
     * (edit or view) and the field attributes, a readonly or editable
     * modus is set.
     * 
     * @param viewer if the viewer modus is necessary
     */
    public void setAvailability(boolean viewer) {
        // Update form item from form and disable it, if necessary
        if (component != null) {
            // The condition is checked first, so a failed condition disables even read-only or
            // auto fields.
            if (!checkCondition()) {
                // disable this component
                setDisabled();
            } else if (viewer || isAutoValue() || isReadOnly()) {
                // read-only
                setReadOnly();
            } else {
                // Only reached when edit mode, not auto, not read-only and the condition holds.
                setEnabled();
            }
        }
    }

    /**
     * Updates all form items in the form that include this item.
     *
     */
    public void updateForm() {
        if (parent != null) {
            // The form is view-only when it belongs to an event other than the current one.
            boolean viewer = parent.getEventId() != ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEventId();
            // Every sibling is re-evaluated, because any of them may have a condition on this
            // item.
            for (FormItem i : parent.getItems()) {
                i.setAvailability(viewer);
            }
        }
    }

    /**
     * Grays out the components set during {@link #createFormComponents} so
     * they cannot be edited.
     */
    public abstract void setComponentDisabled();

    /**
     * Shows the item read-only: enables the labels and grays out the
     * components set during {@link #createFormComponents}.
     */
    public void setReadOnly() {
        // Order matters: setEnabled() also enables the component, so the component is disabled
        // afterwards.
        setEnabled();
        setComponentDisabled();
    }

    /**
     * Clears all fields, grays them out and deletes the value.
     *
     */
    public void setDisabled() {
        // Disabling clears the shown value, so a later applyValue() stores an empty value.
        clearComponent();
        disable(true, true);
    }

    /**
     * Enables all fields and labels.
     */
    public void setEnabled() {
        disable(false, false);
    }

    /**
     * Disables all fields.
     *
     * @param flgComponent if the data filling component should be disabled
     * @param flgLabel if the labels should be disabled
     */
    public void disable(boolean flgComponent, boolean flgLabel) {
        if (component != null) {
            component.setDisable(flgComponent);
            // Disabling the component always clears it as well.
            if (flgComponent) {
                clearComponent();
            }
        }
        if (lblLabel != null) {
            lblLabel.setDisable(flgLabel);
            // Opacity is set explicitly so disabled labels are dimmed to 0.5 and restored to 1.
            lblLabel.setStyle("-fx-opacity: " + (flgLabel ? "0.5" : "1"));
        }
        if (lblNumber != null) {
            lblNumber.setDisable(flgLabel);
            lblNumber.setStyle("-fx-opacity: " + (flgLabel ? "0.5" : "1"));
        }
    }

    /**
     * Pass the values from the components and put them into the object. Else
     * the values are lost!
     */
    public void applyValue() {
        // setValue() creates the 'value' child if it is missing.
        if (component != null) {
            // write value from component into jDom structure
            setValue(getComponentValue());
        }
    }

    /**
     * Returns the value of the component with which data for this field is
     * obtained. This value is not encoded for HTML or inserted into the XML
     * element.
     *
     * @return the field's value as an unencoded string
     */
    public abstract String getComponentValue();

    /**
     * Clear all values when the element is disabled or invisible.
     *
     */
    public abstract void clearComponent();

    /**
     * Add this form item to the given panel in the given row. Creates all
     * necessary components and sets the component in the component field.
     * <p>
     * You can use the {@link #setReadOnly()} to show the fields as read only -
     * but only after calling this function!
     *
     * @param root
     * @param row
     * @return the next row number
     */
    public abstract int createFormComponents(GridPane root, int row);

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " #" + getId() + "  -> " + getValue();
    }

    public Element getXml() {
        return xml;
    }

}
