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
 * 
 *         Object that wraps JDOM element of an checkform item. 
 * 
 */
public abstract class FormItem {
	   /**
	    * One application instance is shared by all items and is used to look up filters by name.
	    */
	   private static ThemisApplication app = ThemisApplication.getInstance();
	   CmsFormularHistory parent;
	
	   private static int counter;
	   Element xml;
	   // UI Components:
	   Node component;
	   Label lblNumber;
	   Label lblLabel;
	   /**
	    * Cache per item from filter name to the number of matching elements; reset() clears it. A
	    * missing filter (-1) is never stored, so it is looked up again each time.
	    */
	   HashMap<String, Integer> filterResults = new HashMap<String, Integer>();
	   /**
	    * This Placeholder is static, so the event set through setEvent applies to the "text" auto
	    * values of every item.
	    */
	   private static Placeholder ph = new Placeholder(null);

	   public static void setEvent(CmsEvent ev) {
	      ph.setEvent(ev);
	   }

		/**
		 * Create a new FormItem based on the given JDOM element.
		 * The FormItem is not yet associated with a specific event! 
		 * @param xml      JDOM element.
		 */
	   public FormItem(Element xml) {
	      this.xml = xml;
	   }

		/**
		 * Sets the parent.
		 * @param form
		 */
		public void setParent(CmsFormularHistory form) {
			this.parent = form;
		}
		
	   /**
	    * Resets the internal counter to 1.
	    */
	   public void startCounter() {
	      // counter is static, so this resets it for all items, not only this one.
	      counter = 1;
	   }

		/**
		 * Factory method to create a new FormItem Object. 
		 * @param xml
		 * @return
		 */
		public static FormItem createItem(Element xml) {
			// The type is lower-cased, so "Heading1" matches too. A missing type becomes "none"
			// and, like any unknown type, gives null, which callers must handle.
			String type = xml.getAttributeValue("type", "none").toLowerCase();
			switch (type) {
			case "heading1":		return new FormItemHeading1(xml);
			case "heading2":		return new FormItemHeading2(xml);
			case "info":			return new FormItemInfo(xml);
			case "text":			return new FormItemText(xml);
			case "shorttext":		return new FormItemShorttext(xml);
			case "date":			return new FormItemDate(xml);
			case "longtext":		return new FormItemLongtext(xml);
			case "checkbox":		return new FormItemCheckbox(xml);
			case "select": 			return new FormItemSelect(xml);
			}
			return null;
		}
		
		/**
		 * Clears the internal filter cache.
		 */
		public void reset() {
			filterResults.clear();
		}
		
	   public String getType() {
	      String classname = getClass().getSimpleName();
	      if (classname.startsWith("FormItem")) {
	         // Strips the 8-character "FormItem" prefix, e.g. FormItemShorttext -> "shorttext",
	         // which is the same name createItem accepts.
	         return classname.substring(8).toLowerCase();
	      }
	      return "unknown";
	   }

		public String getId() {
	      return xml.getAttributeValue("id", "");
	   }

	   public String getNumber() {
	      return "#"+getId();
	   }

	   public Element getElement() {
	      return xml;
	   }

	   public String getLabel() {
	      return xml.getChildText("label");
	   }

	   public void setValue(String txt) {
	      // Creates the value child when it is absent, so later calls to getValue find the text.
	      Element v = xml.getChild("value");
	      if (v == null) {
	         v = new Element("value");
	         xml.addContent(v);
	      }
	      v.setText(txt);
	   }

	   public String getValue() {
	      return xml.getChildText("value");
	   }
	   
	   public boolean hasValue() {
	      // Whitespace-only text counts as no value here, unlike isEmpty(), which only checks for
	      // null or "".
	      return (getValue() != null) && !("".equals(getValue().trim()));
	   }
		   
		/**
		 * @return option values (the values in the XML-file for options and checkboxes).
		 */
		public ArrayList<String> getOptions() {
			// The options attribute takes precedence over option children. For example "a;b;c"
			// gives [a, b, c]; split drops trailing empty entries, so "a;b;" gives [a, b].
			String options = xml.getAttributeValue("options");
			if (options != null && !"".equals(options)) {
				return new ArrayList<String>(Arrays.asList(options.split(";")));
			}
			List<Element> optionElements = xml.getChildren("option");
			if (optionElements == null) {
				return new ArrayList<>();
			}
			ArrayList<String> result = new ArrayList<>();
			for (Element o : optionElements) {
				result.add(o.getText());
			}
			return result;
		}
		
		/**
		 * @return option display texts (the texts shown in options and checkboxes).
		 */
		public ArrayList<String> getOptionsDisplay() {
			ArrayList<String> result = new ArrayList<>();
			List<Element> optionElements = xml.getChildren("option");
			// Each option shows its display attribute, or its text if that attribute is missing.
			// With no option children this falls back to the values themselves.
			if (optionElements != null && !optionElements.isEmpty()) {;
				for (Element o : optionElements) {
					String display = o.getAttributeValue("display");
					if (display == null) display = o.getText();
					result.add(display);
				}
				return result;
			}
			// No options with display-texts. Just repeat values:
			return getOptions();
		}
		
	   public String getCondition() {
	      return xml.getAttributeValue("condition");
	   }
	   
	   /**
	    * @return true: item is enabled, false: item is disabled.
	    */
	   public boolean checkCondition() {
		   // The format is "type.code.value", e.g. "form.5.isempty" or "filter.Open.isnotempty".
		   // Tokens end at dots, so a value=... comparison stops at the next dot.
		   String c = getCondition();
		   if (c == null || "".equals(c)) return true;
		   
		   StringTokenizer tok = new StringTokenizer(c, ".");
		   String type = tok.hasMoreTokens() ? tok.nextToken() : null;
		   String code = tok.hasMoreTokens() ? tok.nextToken() : null;
		   String val = tok.hasMoreTokens() ? tok.nextToken() : null;
		   if (type == null || code == null || val == null) {
			   // A malformed condition is logged and the item stays enabled.
			   ThemisApplication.getLogger().severe("Error in form condition for item '"+getId()+"', condition: '"+c+"'");
			   return true;
		   }
		   switch (type.toLowerCase()) {
		   case "form" :
			   // If there is no parent form or the item is unknown, the condition cannot be
			   // evaluated, so the item is enabled.
			   if (parent == null) return true;
			   FormItem item = parent.getItemById(code);
			   if (item == null) return true;
			   
			   switch (val.toLowerCase()) {
			   // The German keywords are accepted as aliases.
			   case "isempty": case "istleer": return !item.hasValue();
			   case "isnotempty": case "istnichtleer": return item.hasValue();
			   }
			   if (val.toLowerCase().startsWith("value=")) {
				   // Strips "value=" and compares case-sensitively with the other item's current
				   // UI value, not its stored XML value.
				   String requiredValue = val.substring(6);
				   String isVal = item.getComponentValue();
				   return requiredValue.equals(isVal);
			   }
			   return true; // dont know what to decide here!

		   case "filter" : 
			    // An unknown filter gives -1, so both isempty and isnotempty are false and the
			    // item is disabled.
			    int count = getFilterResult(code);
			    switch (val.toLowerCase()) {
				   case "isempty": case "istleer": return count==0;
				   case "isnotempty": case "istnichtleer": return count>0;
				   }
			   	return true; // dont know what to decide here!
		   
		   }
		   return true; // dont know what to decide here!
	   }

	   public int getFilterResult(String filtername) {
		   if (filterResults.containsKey(filtername)) {
			   return filterResults.get(filtername);
		   }
		   
		   CmsFilter filter = app.getProject().getFilterByName(filtername);
		   if (filter == null) return -1;
		   ThemisFilter f = new ThemisFilter(app);
		   f.setTriggerEnabled(false);
		   f.loadFilter(filter);
		   int count = f.getFilteredElementIds().size();
		   filterResults.put(filtername, count);
		   return count;
	   }
	   
	   /**
	    * @return true, if value of this item is an empty string.
	    */
	   public boolean isEmpty() {
	      // Only null or exactly "" counts as empty; whitespace does not (compare hasValue).
	      return ((getValue() == null) || ("".equals(getValue())));
	   }

	   /**
	    * @return true, if value is set for this item from an automatic source (for example a filter)
	    */
	   public boolean isAutoValue() {
	      // The attribute only has to be present; its content is not checked here.
	      return xml.getAttributeValue("auto") != null;
	   }

	   /**
	    * @return true, if value of this item is prefilled with the AutoValue when editing.
	    */
	   public boolean isPrefill() {
	      return xml.getAttributeValue("prefill") != null;
	   }

	   /**
	    * @return true, if value of this item can be changed by the user.
	    */
	   public boolean isAllowEdit() {
	      String allowEdit = xml.getAttributeValue("edit");
	      // A missing edit attribute means editable. Any value other than "true" (in any case)
	      // makes the item read-only.
	      return ((allowEdit == null) || ("true".equalsIgnoreCase(allowEdit)));
	   }

	   /**
	    * @return true, if value of this item cannot be changed by the user.
	    */
	   public boolean isReadOnly() {
		   return !isAllowEdit();
	   }

	   public String getPrefillValue() {
	      String prefill = xml.getAttributeValue("prefill");
	      if (prefill == null) return "";
	      return getAutoValue(prefill);
	   }

	   public String getAutoValue() {
	      String autovalue = xml.getAttributeValue("auto");
	      if (autovalue == null) return "";
	      return getAutoValue(autovalue);
	   }
	   
		  private String getAutoValue(String specification) {
		      // The format is "type.code.spec", e.g. "filter.Open.count" -> "7" and
		      // "filter.Open.isempty" -> "X" or "". The type is matched case-sensitively here,
		      // unlike in checkCondition.
		      ExtStringTokenizer tok = new ExtStringTokenizer(specification, ".");
		      String type = tok.nextToken();
		      String code = tok.nextTokenOrDefault("unknown");
		      String spec = tok.nextTokenOrDefault("");
		      
		      switch (type) {
		      
		      case "filter":
		    	  int count = getFilterResult(code);
		    	  // An unknown filter yields "" instead of "-1".
		    	  if (count < 0) return "";
		    	  switch (spec) {
		    	  case "" : 
		    	  case "anzahl" : 	
		    	  case "count"  : return Integer.toString(count);
		    	  case "isempty" : case "istleer" : return count==0 ? "X" : "";
		    	  case "isnotempty" : case "istnichtleer" : return count>0 ? "X" : "";
		    	  }
		    	  return "";

		      case "text":
		    	  // The code is wrapped in #!# markers for the Placeholder, which resolves it
		    	  // against the event set through setEvent.
		    	  return ph.apply("#!#"+code+"#!#");
		      }
		      return "";
		  }

	   /**
	    * @return label size as given by the 'size' attribute of the label element, "normal" if not set.
	    */
	   public String getLabelSize() {
	      String sizeNormal = "normal";
	      if (xml == null) return sizeNormal;

	      Element label = xml.getChild("label");
	      if (label == null) return sizeNormal;

	      if (label.getAttribute("size")!=null) {
	         return label.getAttributeValue("size");
	      }
	      return sizeNormal;
	   }

	   /**
	    * Adds label an input field to the given panel. 
	    * @param root
	    * @param row   Number of the next row to create
	    * @param viewer
	    * @return
	    */
	   public int addToPanel(GridPane root, int row, boolean viewer) {
		   // Calculate autovalue or prefilled value if not viewer:
		   if (!viewer) {
			   // An auto value overwrites the stored value every time the editor builds. A prefill
			   // only fills a null or "" value. Viewer mode never changes values.
			   if (isAutoValue()) {
				   setValue(getAutoValue());
			   }
			   else if (isPrefill()) {
				  if (getValue() == null || "".equals(getValue())) {
					  setValue(getPrefillValue());
				  }
			   }
		   }
		   
		   // The components must exist first, because setAvailability does nothing while component
		   // is null.
		   int newRow = createFormComponents(root, row);
		   setAvailability(viewer);
		   return newRow;
	   }

	   public void setAvailability(boolean viewer) {
		   // Calculate enabled state depending on conditions and autovalues etc.:
		   if (component!=null) {
			   // An unmet condition takes precedence over viewer and read-only mode, and the
			   // item's content is cleared.
			   if (!checkCondition()) {
				   // condition for this item not met
				   setDisabled();
			   }
			   else if (viewer || isAutoValue() || isReadOnly()) {
				   // Autovalue items and items in viewer mode are disabled
				   setReadOnly();
			   }
			   else {
				   setEnabled();
			   }
		   }
	   }
	   
	   /**
	    * Called from checkbox and select listeners so every item's condition is checked again.
	    * Viewer mode is on when the form's event is not the currently selected one.
	    */
	   public void updateForm() {
		   if (parent != null) {
			   // Eventually a new event was selected and the edit mode has changed!
			   boolean viewer = parent.getEventId() != ThemisApplication.getInstance().getProject().getSelectionManager().getCurrentEventId();

			   // re-check availability of all items:
			   for (FormItem i : parent.getItems()) {
				      i.setAvailability(viewer);
			   }
		   }
	   }
	   
	   public abstract void setComponentDisabled();
	   
	   public void setReadOnly() {
		   // Enables the labels and component first, then lets the subclass lock only the
		   // component, so the labels keep their normal look.
		   setEnabled();
		   setComponentDisabled();
	   }

	   public void setDisabled() {
		   clearComponent();
		   disable(true, true);
	   }

	   public void setEnabled() {
		   disable(false, false);
	   }

	   /**
	    * Disabling the component also clears its content, so applyValue would then write an empty
	    * value.
	    */
	   public void disable(boolean flgComponent, boolean flgLabel) {
	      if (component != null) {
	         component.setDisable(flgComponent);
	         if (flgComponent) clearComponent();
	      }
	      if (lblLabel != null) {
	         lblLabel.setDisable(flgLabel);
	         // A disabled label is shown lighter by reducing its opacity.
	         lblLabel.setStyle("-fx-opacity: "+ (flgLabel ? "0.5" : "1"));
	      }
	      if (lblNumber != null) {
	         lblNumber.setDisable(flgLabel);
	         // A disabled label is shown lighter by reducing its opacity.
	         lblNumber.setStyle("-fx-opacity: "+ (flgLabel ? "0.5" : "1"));
	      }
	   }

	   public void applyValue() {
	      if (component != null) {
	         // Items without a component, such as headings and info, are skipped.
	         setValue(getComponentValue());
	      }
	   }
	   
	   public abstract String getComponentValue();

	   public abstract void clearComponent();

	   /**
	    * Create the UI components for this item
	    * and add them to the given panel.
	    * @param root
	    * @param row		Number of the next row to create.
	    * @return			Number of next full row.
	    */
	   public abstract int createFormComponents(GridPane root, int row);

	   /**
	    * @return textual representation for debugging purpose.
	    */
	   @Override
	   public String toString() {
	      return getClass().getSimpleName()+" #"+getId()+"  -> "+getValue();
	   }
	   
	   public Element getXml() {
	      return xml;
	   }
	   
	   /**
	    * Checks condition descriptions and auto-descriptions for filter-names.
	    * @return
	    */
	   public ArrayList<String> getRequiredFilternames() {
		      // Collects the filter names from the condition and the auto attribute. The result
		      // has at most two entries, which may be the same name.
		      ArrayList<String> result = new ArrayList<String>();
		      String c = getCondition();
		      if (c != null) {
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
	   
}
