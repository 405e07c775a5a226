/*
 * Static builders for styled JavaFX controls and layout panes. Most of them set a 25-pixel minimum
 * height and call setLayout, which applies a font style and GridPane placement hints, so the nodes
 * fit a label, field and button grid. The column and row constraint helpers supply matching sizing
 * for such a grid.
 */
package at.grid.themis.ontology.javafx;

import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

public class JavaFxFactory {
	public final static String STYLE_TEXT = "-fx-font: 14px \"Calibri\";";
	public final static String STYLE_HEADING = "-fx-font: 18px \"Calibri\"; -fx-font-weight: bold;";
	/**
	 * Base minimum height. Text areas use four times this, 100, and list views are capped at
	 * 4*25+20 = 120.
	 */
	public final static double MINHEIGHT = 25; 
	
	public static Label createLabel (String txt) {
		Label n = new Label(txt);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}

	public static Label createLabelHeading (String txt) {
		Label n = new Label(txt);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_HEADING);
		return n;
	}

	public static CheckBox createCheckbox (boolean checked) {
		return createCheckbox ((String) null,checked);
	}
	
	public static CheckBox createCheckbox (String label, boolean checked) {
		CheckBox n = new CheckBox(label);
		n.setSelected(checked);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}
	
	public static RadioButton createRadioButton (String lbl, boolean sel, ToggleGroup g) {
    	RadioButton btn = new RadioButton(lbl);
    	btn.setMinHeight(MINHEIGHT);
		setLayout(btn,STYLE_TEXT);
    	btn.setToggleGroup(g);
    	if (sel) btn.setSelected(true);
    	return btn;
	}
	
	public static ArrayList<RadioButton> createRadioButtons (String sel,String ... labels) {
		ArrayList<RadioButton> buttons = new ArrayList<>();
		ToggleGroup toggleGroup = new ToggleGroup();
		for(String lbl : labels) {
			// A null sel selects no button. If two labels are equal to sel, the toggle group
			// leaves only the later one selected.
			buttons.add(createRadioButton(lbl,sel != null && sel.equals(lbl),toggleGroup));
		}
		return buttons;
	}

	
	public static DatePicker createDatePicker (Date dt) {
		DatePicker n = new DatePicker();
		if (dt!= null) {
			// Converts the Date through the system default time zone, so the day shown depends on
			// that zone. A null date leaves the picker empty.
			LocalDate ldt = dt.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			n.setValue(ldt);
		}
		n.setMinHeight(MINHEIGHT);
		n.setMaxWidth(Double.MAX_VALUE);
		setLayout(n,STYLE_TEXT);
		return n;
	}
	
	public static TextField createTextField (String val) {
		TextField n = new TextField(val);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}	
	
	public static PasswordField createPasswordField() { return createPasswordField ("");}
	
	public static PasswordField createPasswordField (String val) {
		PasswordField n = new PasswordField();
		n.setText(val);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}	
	
	public static TextArea createTextArea (String val) {
		TextArea n = new TextArea(val);
		n.setMinHeight(MINHEIGHT*4);
		setLayout(n,STYLE_TEXT);
		return n;
	}	

	public static ComboBox createComboBox (ArrayList values, Object sel, boolean withNone) {
		ComboBox n = new ComboBox();
		if (withNone) n.getItems().add("-");
		if (values!=null) n.getItems().addAll(values);
		// sel is matched by equals against values only, so the "-" entry is never preselected
		// here. A sel not in the list leaves nothing selected.
		if (sel!=null && values!=null && values.contains(sel))n.getSelectionModel().select(sel);
		n.setMinHeight(MINHEIGHT);
		n.setMaxWidth(Double.MAX_VALUE);
		setLayout(n,STYLE_TEXT);
		return n;
	}
	public static ComboBox createComboBoxFromKeytable (String tableCode, boolean withNone, long id) {
		ThemisProject project = ThemisApplication.getInstance().getProject();
		ComboBox n = new ComboBox();
		// Each early return hands back the box as built so far, without the width, height and
		// style applied at the end.
		if (!project.isOpen()) return n;
		if (withNone) {
			// The placeholder record has id -1 and is selected when id is negative. A later record
			// whose id equals id takes over the selection, because each select replaces the
			// previous one.
			n.getItems().add(new KeytableRecord(-1L,"-",-1));	
			if (id<0) {
				n.getSelectionModel().select(0);
			}
		}
		Keytable tbl = project.getKeytable(tableCode);
		if (tbl == null) return n;
		// The table maps a language to its records, and the current user's language picks the
		// list. A missing language returns the box with only the placeholder, if one was added.
		ArrayList<KeytableRecord> recs = (ArrayList<KeytableRecord>) tbl.getTable().get(project.getUser().getCurrentLanguage());
		if (recs==null) return n;
		for (KeytableRecord rec : recs) {
			n.getItems().add(rec);	
			if(rec.id==id) {
				n.getSelectionModel().select(rec);
			}
		}
		n.setMaxWidth(Double.MAX_VALUE);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}

	
	public static Button createButton (String txt, EventHandler eh) {
		Button n = new Button(txt);
		n.setOnAction(eh);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}

	public static Button createButton (String txt, String icon, EventHandler eh) {
		// The icon string goes to ImageView as an image URL, which loads the picture.
		Button n = new Button(txt , new ImageView(icon));
		n.setOnAction(eh);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}

	public static ToggleButton createToggleButton (String txt,boolean sel, ToggleGroup g, EventHandler eh) {
		ToggleButton n = new ToggleButton(txt);
		n.setToggleGroup(g);
		n.setSelected(sel);
		n.setOnAction(eh);
		n.setMinHeight(MINHEIGHT);
		setLayout(n,STYLE_TEXT);
		return n;
	}
	
	
	
	
	public static ListView createListView (ArrayList values, Object sel) {
		ListView list = new ListView();
		if (values!=null) list.getItems().addAll(values);
		if (sel!=null && values!=null && values.contains(sel)) list.getSelectionModel().select(sel);
		// Multiple selection is switched on after sel is selected, so at most that one item starts
		// selected.
		list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		list.setMaxHeight(MINHEIGHT*4+20);
		setLayout(list,STYLE_TEXT);
		return list;
	}
	
	public static VBox createVBox (Node ... nodes) {
		VBox p = new VBox();
		p.setSpacing(5);
		p.setPadding(new Insets(10));
		p.setAlignment(Pos.TOP_LEFT);
		if (nodes != null) p.getChildren().addAll(nodes);
		return p;
	}
	
	public static FlowPane createFlowPane (Node ... nodes) {
		FlowPane p = new FlowPane();
		p.setHgap(5);
		if (nodes != null) p.getChildren().addAll(nodes);
		return p;
	}
	
	
	public static GridPane createGridPane () {
		GridPane p = new GridPane();
		p.setPadding(new Insets(10));
		p.setVgap(5);
		p.setHgap(5);
		return p;
	}


	/**
	 * The GridPane hints only take effect once the node sits in a GridPane. The vertical alignment
	 * is set twice to the same value.
	 */
	private static void setLayout (Node n, String style){
		GridPane.setValignment(n, VPos.TOP);
		GridPane.setMargin(n, new Insets(1));
		GridPane.setHgrow(n, Priority.ALWAYS);
		GridPane.setValignment(n, VPos.TOP);
		GridPane.setHalignment(n, HPos.LEFT);
		n.setStyle(style);
	}
	
	public static ColumnConstraints getColumnConstraintsLabel () {
		ColumnConstraints c1 = new ColumnConstraints();
		c1.setHgrow(Priority.NEVER);
		// -1 is the JavaFX computed-size value, so the width follows the content. A percent width
		// that is not above 0 means no percentage sizing.
		c1.setPrefWidth(-1);
		c1.setMaxWidth(-1);
		c1.setHalignment(HPos.LEFT);
		c1.setPercentWidth(0);
		return c1;
	}
	
	public static ColumnConstraints getColumnConstraintsButton () {
		ColumnConstraints c1 = new ColumnConstraints();
		c1.setHgrow(Priority.NEVER);
		c1.setPrefWidth(-1);
		c1.setMaxWidth(-1);
		c1.setHalignment(HPos.RIGHT);
		c1.setPercentWidth(0);
		return c1;
	}	
	
	public static RowConstraints getRowConstraints () {
		// The arguments are minimum, preferred and maximum height, all computed from content, then
		// no vertical growth, centered content and no filling of the row height.
		return new RowConstraints(-1,-1,-1,Priority.NEVER,VPos.CENTER,false);
	}
	public static ColumnConstraints getColumnConstraintsField () {
		ColumnConstraints c1 = new ColumnConstraints();
		// The field column takes all extra width, while the label and button columns keep their
		// content width.
		c1.setHgrow(Priority.ALWAYS);
		c1.setMaxWidth(Double.MAX_VALUE);
		c1.setPercentWidth(-1);
		return c1;
	}
		
}
