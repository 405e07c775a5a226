/*
 * Builds JavaFX controls, layout panes and grid constraints so that forms get a uniform look. Most
 * control builders pass through the private setLayout(Node, String), which sets a 5 px GridPane
 * margin, top-left alignment and horizontal growth, and applies one of the composed STYLE_ inline
 * CSS strings; many also set MINHEIGHT as the minimum height. Short overloads fill in defaults and
 * delegate to the fullest overload. The GridPane hints only take effect once a node is added to a
 * GridPane. The keytable combo box reads the open project from the application singleton and lists
 * its records in the user's current language.
 */
package at.grid.themis.ontology.javafx;

import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.themis.fx.ThemisFxIcon;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class JavaFxFactory {
    
    public static final String STYLE_FONT_SIZE_SMALL = "-fx-font-size: 11px;";
    public static final String STYLE_FONT_SIZE = "-fx-font-size: 14px;";
    public static final String STYLE_FONT_SIZE_MEDIUM = "-fx-font-size: 18px;";
    public static final String STYLE_FONT_SIZE_LARGE = "-fx-font-size: 22px;";
    public static final String STYLE_FONT_FAMILY = "-fx-font-family: \"Calibri\";";
    public static final String STYLE_FONT_BOLD = "-fx-font-weight: bold;";
    /**
     * The colour is set under several property names so one fragment works on Labeled controls,
     * which use -fx-text-fill, and on Text shapes, which use -fx-fill.
     */
    public static final String STYLE_TEXT_COLOR_GREY = "-fx-text-color: grey; -fx-fill: grey; -fx-text-fill: grey;";
    public static final String STYLE_TEXT_COLOR_LIGHT_GREY = "-fx-text-color: lightgrey; -fx-fill: lightgrey; -fx-text-fill: lightgrey;";
    /**
     * Composite styles join the atomic fragments with a space; each fragment ends in a semicolon,
     * so STYLE_TEXT becomes "-fx-font-size: 14px; -fx-font-family: \"Calibri\";".
     */
    public static final String STYLE_TEXT = JavaFxFactory.STYLE_FONT_SIZE + " " + JavaFxFactory.STYLE_FONT_FAMILY;
    public static final String STYLE_TEXT_SMALL = JavaFxFactory.STYLE_FONT_SIZE_SMALL + " " + JavaFxFactory.STYLE_FONT_FAMILY;
    public static final String STYLE_TEXT_DISABLED = JavaFxFactory.STYLE_FONT_SIZE + " " + JavaFxFactory.STYLE_FONT_FAMILY + " " + JavaFxFactory.STYLE_TEXT_COLOR_LIGHT_GREY;
    public static final String STYLE_TEXT_HINT = JavaFxFactory.STYLE_FONT_SIZE + " " + JavaFxFactory.STYLE_FONT_FAMILY + " " + JavaFxFactory.STYLE_TEXT_COLOR_GREY;
    public static final String STYLE_HEADING = JavaFxFactory.STYLE_FONT_SIZE_LARGE + " " + JavaFxFactory.STYLE_FONT_FAMILY + " " + JavaFxFactory.STYLE_FONT_BOLD;
    public static final String STYLE_HEADING2 = JavaFxFactory.STYLE_FONT_SIZE_MEDIUM + " " + JavaFxFactory.STYLE_FONT_FAMILY + " " + JavaFxFactory.STYLE_FONT_BOLD;
    
    /**
     * Minimum height in pixels for single-line controls; createTextAreaSmall scales it to a range
     * of 50 to 75 px.
     */
    public static final double MINHEIGHT = 25;
    
    /**
     * All members are static, so an instance carries no state.
     */
    public JavaFxFactory() {}
    
    /**
     * The GridPane constraints are stored on the node itself and are only read by a parent
     * GridPane. This variant leaves the node's inline style untouched, so the node keeps its
     * default or its own look.
     */
    public static void setLayout(Node n) {
        
        GridPane.setValignment(n, VPos.TOP);
        GridPane.setHalignment(n, HPos.LEFT);
        GridPane.setHgrow(n, Priority.ALWAYS);
        GridPane.setMargin(n, new Insets(5.0));
        
    }
    
    /**
     * Unlike the public variant, this one replaces the node's whole inline style string,
     * overwriting any style set earlier.
     */
    private static void setLayout(Node n, String style) {
        
        GridPane.setMargin(n, new Insets(5.0));
        GridPane.setHgrow(n, Priority.ALWAYS);
        GridPane.setValignment(n, VPos.TOP);
        GridPane.setHalignment(n, HPos.LEFT);
        n.setStyle(style);
        
    }
    
    /**
     * Starts empty so the caller can set the hint text later.
     */
    public static Label createLabelHint() {
    	
    	return createLabelHint("");
    	
    }
    
    public static Label createLabelHint(String txt) {
    	
    	return createLabel(txt, STYLE_TEXT_HINT);
    	
    }
    
    public static Label createLabel(String txt) {
        
        return createLabel(txt, STYLE_TEXT);
        
    }
    
    /**
     * Wrapping comes first; the ellipsis applies only when the wrapped text still does not fit the
     * available space.
     */
    public static Label createLabelHeading(String txt) {
        
        Label lbl = createLabel(txt, STYLE_HEADING);
        lbl.setTextOverrun(OverrunStyle.ELLIPSIS);
        lbl.setWrapText(true);
        
        return lbl;
        
    }
    
    public static Label createLabelHeading2(String txt) {
        
        return createLabel(txt, STYLE_HEADING2);
        
    }
    
    /**
     * Central label builder that the other label methods use. Wrapping lets long text break over
     * lines, and the minimum height keeps each grid row at least 25 px tall.
     */
    public static Label createLabel(String txt, String style) {

        Label n = new Label(txt); 
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, style);
        n.setWrapText(true);
        
        return n;
        
    }
    
    public static Text createTextHint() {
    	
    	return createTextHint("");
    	
    }
    
    public static Text createTextHint(String txt) {
    	
    	return createText(txt, STYLE_TEXT_HINT);
    	
    }
    
    public static Text createTextHint(String txt, GridPane pane) {
    	
    	Text t = createTextHint(txt);
    	
		// The wrapping width tracks the pane width, so the text rewraps on resize. The 10 px
		// subtracted matches the 5 px left and right margins from setLayout: a pane 400 wide wraps
		// at 390.
		t.wrappingWidthProperty().bind(pane.widthProperty().subtract(10));    	
    	return t;
    	
    }
    
    public static Text createText(String txt) {
        
        return createText(txt, STYLE_TEXT);
        
    }
    
    public static Text createTextHeading(String txt) {
        
        return createText(txt, STYLE_HEADING);
        
    }    
    
    public static Text createTextHeading2(String txt) {
        
        return createText(txt, STYLE_HEADING2);
        
    }
    
    /**
     * Text is a shape, not a control, so no minimum height is set; only the style and the grid
     * hints apply.
     */
    public static Text createText(String txt, String style) {
        
        Text n = new Text(txt); 
        JavaFxFactory.setLayout(n, style);
        
        return n;
        
    }
    
    
    
    public static CheckBox createCheckbox(boolean checked) {
        
        // A null label gives a checkbox with no text beside the box.
        return createCheckbox(null, checked);
        
    }
    
    public static CheckBox createCheckbox(String label, boolean checked) {
        
        CheckBox n = new CheckBox(label);
        n.setSelected(checked);
        n.setWrapText(true);
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        n.setAlignment(Pos.TOP_CENTER);
        
        return n;
        
    }
    
    /**
     * sel can only select. In a shared ToggleGroup, selecting this button deselects whichever
     * button in the group was selected before.
     */
    public static RadioButton createRadioButton(String lbl, boolean sel, ToggleGroup g) {
        
        RadioButton n = new RadioButton(lbl);
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        n.setToggleGroup(g);
        if (sel) { n.setSelected(true); }
    
        return n;
        
    }
    
    /**
     * All buttons share one new ToggleGroup, so at most one stays selected. Each label is compared
     * with sel using equals, and a null sel selects none. If several labels equal sel, each is
     * selected in turn and the group keeps only the last one. The caller must place the returned
     * buttons in a layout.
     */
    public static ArrayList<RadioButton> createRadioButtons(String sel, String... labels) {
        
        ArrayList<RadioButton> buttons = new ArrayList<>();
         
        ToggleGroup toggleGroup = new ToggleGroup();
                
        for (String lbl : labels) {
            buttons.add(createRadioButton(lbl, sel != null && sel.equals(lbl), toggleGroup));
        }
        
        return buttons;
        
    }
    
    public static DatePicker createDatePicker(Date dt) {
        
        DatePicker n = new DatePicker();
        if (dt != null) {
            // Converts the instant to a calendar date in the system default zone and drops the
            // time of day. An instant late in the evening UTC can therefore become the next day in
            // a zone ahead of UTC. A null date leaves the picker empty.
            LocalDate ldt = dt.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            n.setValue(ldt);
        }
        n.setMinHeight(MINHEIGHT);
        // Controls are capped at their preferred width by default, so without an unbounded maximum
        // the grid's horizontal growth could not widen the picker.
        n.setMaxWidth(Double.MAX_VALUE);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    }
    
    public static TextField createTextField() {
        
        return createTextField("");
        
    }
    
    public static TextField createTextField(String val) {
        
        TextField n = new TextField(val);
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    }
    
    public static PasswordField createPasswordField() {
        
        return createPasswordField("");
        
    }
    
    public static PasswordField createPasswordField(String val) {
        
        PasswordField n = new PasswordField();
        // The text is set after construction because PasswordField has no constructor that takes
        // text.
        n.setText(val);
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    }
    
    public static TextArea createTextArea(String val) {
        
        TextArea n = new TextArea(val);
        // Uses the unstyled layout variant and sets no minimum height, so the area keeps the
        // default font and size.
        JavaFxFactory.setLayout(n);
                
        return n;
        
    }
    
    public static TextArea createTextAreaSmall(String val) {
        
        TextArea n = new TextArea(val);
        // Limits the area to between two and three rows of MINHEIGHT, that is 50 to 75 px.
        n.setMinHeight(2 * MINHEIGHT);
        n.setMaxHeight(3 * MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
                
        return n;
        
    }
    
    public static ComboBox createComboBox(List values, int sel, boolean withNone) {
        
        Object selValue = null;
        // An index outside 0..size-1, such as -1, leaves selValue null, so nothing is selected.
        if (sel >= 0 && sel < values.size()) {
            selValue = values.get(sel);
        }
        
        return createComboBox(values, selValue, withNone);
        
    }
    
    public static ComboBox createComboBox(List values, Object sel, boolean withNone) {
        
        ComboBox n = new ComboBox();
        // With withNone, "-" becomes item 0 but is not selected here; the selection stays empty
        // unless sel is found in values.
        if (withNone) { n.getItems().add("-"); }
        if (values != null) { n.getItems().addAll(values); }
        // select(Object) picks the first item equal to sel. The contains check keeps values that
        // are not in the list from being selected.
        if (sel != null && values != null && values.contains(sel)) { n.getSelectionModel().select(sel); }
        n.setMinHeight(MINHEIGHT);   
        n.setMaxWidth(Double.MAX_VALUE);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    }
    
    public static ComboBox createComboBoxFromKeytable(String tableCode, boolean withNone, long id) {
        
        ThemisProject project = ThemisApplication.getInstance().getProject();
        
        ComboBox n = new ComboBox();

        // With no open project the combo returns empty, without the sizing and styling applied at
        // the end.
        if (!project.isOpen()) {
            return n;
        }
        
        if (withNone) { 
            
            // The placeholder record has id -1 and is selected only for a negative id. A later
            // record whose id equals id replaces that selection.
            n.getItems().add(new KeytableRecord(-1, "-", -1));
            
            if (id < 0) {
                n.getSelectionModel().select(0);
            }
            
        }
        
        Keytable tbl = project.getKeytable(tableCode);
        
        // Like the other early returns, this skips the sizing and styling below.
        if (tbl == null) {
        	return n;
        }
        
        // The keytable holds one record list per language; only the list for the current user's
        // language is shown.
        ArrayList<KeytableRecord> recs = tbl.getTable().get(project.getUser().getCurrentLanguage());
        
        if (recs == null) {
        	return n;
        }
        
        for (KeytableRecord rec : recs) {
            n.getItems().add(rec);
            // When several records carry the same id, the last one stays selected.
            if (rec.id == id) { n.getSelectionModel().select(rec); }
        }
        
        n.setMaxWidth(Double.MAX_VALUE);
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    }
    
    public static Button createButton(String txt, EventHandler eh) {
        
        return createButton(txt, null, null, eh);
        
    }
    
    public static Button createButton(String txt, String tooltip, EventHandler eh) {
        
        return createButton(txt, null, tooltip, eh);
        
    }
    
    public static Button createButton(String txt, String icon, String tooltip, EventHandler eh) {
        
        // ImageView(String) loads the image from the given URL string. A tooltip is added only
        // when its text is not blank.
        Button n = (icon == null) ? new Button(txt) : new Button(txt, new ImageView(icon));
        if (eh != null) { n.setOnAction(eh); }
        if (tooltip != null && tooltip.trim().length() > 0) { n.setTooltip(new Tooltip(tooltip)); }
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    }
    
    public static Button createButtonFileSelect(final File initialDirectory, final String txt, final String title, final TextField fldName, final FileChooser.ExtensionFilter flt) {
    	
    	// Each click opens a new modal chooser without an owner window. Cancelling returns null
    	// and leaves the text field unchanged; otherwise the field gets the absolute path.
    	Button btn = createButton(txt, e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(title);
            chooser.getExtensionFilters().add(flt);
            chooser.setInitialDirectory(initialDirectory);
            File f = chooser.showOpenDialog(null);
            if (f != null) { fldName.setText(f.getAbsolutePath()); }        				
    	});
    	
    	// The minimum width keeps the button caption from being truncated in narrow rows.
    	btn.setMinWidth(100);
    	
    	return btn;    	
    	
    }
    
    public static Button createButtonDirectorySelect(final File initialDirectory, final String txt, final String title, final TextField fldName) {
    	
    	// Works like the file variant but picks a directory, and applies no extension filter.
    	Button btn = createButton(txt, e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(title);
            chooser.setInitialDirectory(initialDirectory);
            
            File f = chooser.showDialog(null);            
            
            if (f != null) { fldName.setText(f.getAbsolutePath()); }        				
    	});
    	
    	btn.setMinWidth(100);
    	
    	return btn;    	
    	
    }
    
    public static Button createSvgButton(String icon, EventHandler eh) {
    	
        return createSvgButton(icon, null, eh);
        
    }
    
    public static Button createSvgButton(String icon, String tooltip, EventHandler eh) {

        // Icon-only button: a 24 px icon inside a button at least 40 px square. It uses the
        // unstyled layout, and the handler is set as given, even when null.
        Button n = new Button("", new ThemisFxIcon(icon, 24));
        n.setMinWidth(40);
        n.setMinHeight(40);
        n.setOnAction(eh);
        if (tooltip != null) { n.setTooltip(new Tooltip(tooltip)); }
        
        JavaFxFactory.setLayout(n);
        
        return n;
        
    }
    
    public static ToggleButton createToggleButton(String txt, boolean sel, ToggleGroup g, EventHandler eh) {
        
        // Selection is set after joining the group, so selecting this button deselects any other
        // selected member of g.
        ToggleButton n = new ToggleButton(txt);
        n.setToggleGroup(g);
        n.setSelected(sel);
        n.setOnAction(eh);
        n.setMinHeight(MINHEIGHT);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    }
    
    public static ListView createListView(ArrayList values, Object sel) {
        
        ListView n = new ListView();
        // A null list leaves the view empty; sel is selected only if it is contained in values.
        if (values != null) { n.getItems().addAll(values); }
        if (sel != null && values != null && values.contains(sel)) { n.getSelectionModel().select(sel); }
        // Multiple selection is enabled after the initial select, and that first selection is
        // kept. The height cap of 120 px keeps the list from stretching its grid row.
        n.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        n.setMaxHeight(120.0);
        JavaFxFactory.setLayout(n, STYLE_TEXT);
        
        return n;
        
    } 
    
    public static VBox createVBox(Node... nodes) {
        
        VBox p = new VBox();
        p.setSpacing(5);
        p.setPadding(new Insets(10.0));
        p.setAlignment(Pos.TOP_LEFT);
        // The null check covers an explicit null varargs array; an empty call adds nothing.
        if (nodes != null) { p.getChildren().addAll(nodes); }
        
        return p;
        
    }
    
    public static HBox createHBox(Node... nodes) {
        
        HBox p = new HBox();
        p.setSpacing(5);
        p.setPadding(new Insets(10.0));
        p.setAlignment(Pos.TOP_LEFT);
        if (nodes != null) { p.getChildren().addAll(nodes); }
        
        return p;
        
    }
    
    /**
     * Inside an HBox, this empty region takes all spare width and pushes the nodes after it to the
     * far edge.
     */
    public static Region createHorizontalSpacer() {

    	Region r = new Region();    	
    	HBox.setHgrow(r, Priority.ALWAYS);
    	
    	return r;
    	
    }

    /**
     * The vertical counterpart: in a VBox it pushes the following nodes to the bottom.
     */
    public static Region createVerticalSpacer() {
    	
    	Region r = new Region();
    	VBox.setVgrow(r, Priority.ALWAYS);
    	
    	return r;
    	
    }
    
    public static FlowPane createFlowPane(Node... nodes) {
        
        FlowPane p = new FlowPane();
        p.setHgap(5);
        if (nodes != null) { p.getChildren().addAll(nodes); }
        
        return p;
        
    }
    
    public static GridPane createGridPane() {
        
        GridPane p = new GridPane();
        p.setPadding(new Insets(10, 10, 10, 10));
        p.setVgap(5);
        p.setHgap(5);
        
        return p;
        
    }
    
    public static ColumnConstraints getColumnConstraintsLabel() {
        
        // Label column: no growth, computed preferred and maximum width (-1.0), left aligned. A
        // percent width that is not positive is ignored, so the content decides the width.
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHgrow(Priority.NEVER);
        c1.setPrefWidth(-1.0);
        c1.setMaxWidth(-1.0);
        c1.setHalignment(HPos.LEFT);
        c1.setPercentWidth(0.0);  
        
        return c1;
        
    }
    
    public static ColumnConstraints getColumnConstraintsField() {
        
        // Field column: grows to take the remaining width with no upper bound.
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHgrow(Priority.ALWAYS);
        c1.setMaxWidth(Double.MAX_VALUE);
        c1.setPercentWidth(-1.0); 
        
        return c1;
        
    }
    
    public static ColumnConstraints getColumnConstraintsButton() {
        
        // Like the label column but right aligned, for buttons at the row end.
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setHgrow(Priority.NEVER);
        c1.setPrefWidth(-1.0);
        c1.setMaxWidth(-1.0);
        c1.setHalignment(HPos.RIGHT);
        c1.setPercentWidth(0.0);
        
        return c1;
        
    }    
    
    public static RowConstraints getRowConstraints() {       
        
        // Arguments are min, pref and max height (all computed), no vertical growth, centred
        // alignment and fillHeight false, so children keep their own height.
        return new RowConstraints(-1.0, -1.0, -1.0, Priority.NEVER, VPos.CENTER, false);        
        
    }
    
    public static RowConstraints getRowConstraintsExpand() {       
        
        // A row that takes all spare vertical space, for example to hold a text area or a list.
        RowConstraints rc = new RowConstraints();
        rc.setVgrow(Priority.ALWAYS);
        rc.setMaxHeight(Double.MAX_VALUE);
        rc.setPercentHeight(-1);
        
        return rc;
        
    }    

	/**
	 * A single column with no gaps that grows and fills the full width, left aligned.
	 */
	public static GridPane createOneColumnGridPane() {
	    GridPane gridPane = new GridPane();
	    
	    gridPane.setHgap(0.0);
	    gridPane.setVgap(0.0);

	    ColumnConstraints cc = new ColumnConstraints();
	    cc.setFillWidth(true);
	    cc.setHgrow(Priority.ALWAYS);
	    cc.setHalignment(HPos.LEFT);
	    cc.setMinWidth(-1.0);
	    cc.setPrefWidth(-1.0);
	    cc.setMaxWidth(-1.0);
	    cc.setPercentWidth(0.0);
	    
	    gridPane.getColumnConstraints().add(cc);
	    
	    RowConstraints rc = new RowConstraints();
	    rc.setMinHeight(-1.0);
	    rc.setPrefHeight(-1.0);
	    rc.setMaxHeight(-1.0);
	    rc.setPercentHeight(-1.0);
	    rc.setVgrow(Priority.NEVER);
	    rc.setValignment(VPos.TOP);
	    
	    return gridPane;
	    
	}

	/**
	 * Two columns: the first takes the computed width of its labels without growing, and the
	 * second grows to fill the rest, so fields line up beside their labels.
	 */
	public static GridPane createTwoColumnGridPane() {
	    GridPane gridPane = new GridPane();
	    
	    ColumnConstraints ccLabel = new ColumnConstraints();
	    ccLabel.setFillWidth(false);
	    ccLabel.setHgrow(Priority.NEVER);
	    ccLabel.setHalignment(HPos.LEFT);
	    ccLabel.setMinWidth(-1.0);
	    ccLabel.setPrefWidth(-1.0);
	    ccLabel.setMaxWidth(-1.0);
	    ccLabel.setPercentWidth(0.0);
	    
	    gridPane.getColumnConstraints().add(ccLabel);
	    
	    ColumnConstraints ccNode = new ColumnConstraints();
	    ccNode.setFillWidth(true);
	    ccNode.setHgrow(Priority.ALWAYS);
	    ccNode.setHalignment(HPos.LEFT);
	    ccNode.setMinWidth(-1.0);
	    ccNode.setPrefWidth(-1.0);
	    ccNode.setMaxWidth(-1.0);
	    ccNode.setPercentWidth(-1.0);
	    
	    gridPane.getColumnConstraints().add(ccNode);
	    
	    RowConstraints rc = new RowConstraints();
	    rc.setMinHeight(-1.0);
	    rc.setPrefHeight(-1.0);
	    rc.setMaxHeight(-1.0);
	    rc.setPercentHeight(-1.0);
	    rc.setVgrow(Priority.NEVER);
	    rc.setValignment(VPos.TOP);

	    return gridPane;
	    
	}
	
	/**
	 * A bold label that grows to fill the row. When the tooltip text is not blank, a help icon
	 * follows it, and hovering the icon shows the tooltip.
	 */
	public static HBox createLabelWithInfoPopup(String label, String tooltip) {
		
		HBox bxLabel = new HBox();
		bxLabel.setAlignment(Pos.CENTER_LEFT);
		
        Label lblLabel = JavaFxFactory.createLabel(label);
        
        // Appends bold to the style from createLabel instead of replacing it, so the size and
        // family are kept.
        lblLabel.setStyle(lblLabel.getStyle() + " "+ STYLE_FONT_BOLD);
        lblLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(lblLabel, Priority.ALWAYS);
        bxLabel.getChildren().add(lblLabel);
        
        if (tooltip != null && !tooltip.trim().isEmpty()) {

        	Label lblInfo = new Label("");
        	
        	Tooltip tt = new Tooltip(tooltip);
        	
    		lblInfo.setGraphic(new ThemisFxIcon(ThemisFxIcon.HELP_CIRCLE, 12));    		
        	// The tooltip is shown by hand rather than installed, so it appears at once on hover.
        	// It is offset 10 px from the cursor, and the icon turns orange until the mouse
        	// leaves.
        	lblInfo.setOnMouseEntered(e -> {
        		lblInfo.setGraphic(new ThemisFxIcon(ThemisFxIcon.HELP_CIRCLE, Color.ORANGE, 12));
        		tt.show(lblInfo, e.getScreenX() + 10, e.getScreenY() + 10);
        	});
        	
        	lblInfo.setOnMouseExited(e -> {
        		lblInfo.setGraphic(new ThemisFxIcon(ThemisFxIcon.HELP_CIRCLE, 12));
        		tt.hide();
        	});        	

        	// The 200 px cap with wrapping turns long help texts into a narrow block.
        	tt.setMaxWidth(200);
        	tt.setWrapText(true);
        	bxLabel.getChildren().add(lblInfo);        	
        	
        }
        
        return bxLabel;

	}
	
	public static Button createMenuButton(MenuItem... items) {
		// Turns the varargs into a fixed-size list; a null label gives an icon-only button.
		return createMenuButton(null, Arrays.asList(items));
	}
	
	public static Button createMenuButton(List<MenuItem> items) {
		return createMenuButton(null, items);
	}

	public static Button createMenuButton(String label, List<MenuItem> items) {
		Button result = new Button(label);
		
		result.setGraphic(new ThemisFxIcon(ThemisFxIcon.MENU, 14));

		// One context menu is created per button and reused; each click toggles it.
		ContextMenu contextMenu = new ContextMenu();
		contextMenu.getItems().addAll(items);
		
		result.setOnAction(e -> {
			if (contextMenu.isShowing()) {
				contextMenu.hide();
			} else {
				// Converts the button's top-left corner to screen coordinates and adds the button
				// height, so the menu opens just below it. A button at screen (300, 200), 30 px
				// high, shows its menu at (300, 230).
				Point2D screenPosition = result.localToScreen(result.getBoundsInLocal().getMinX(), result.getBoundsInLocal().getMinY());
				contextMenu.show(result, screenPosition.getX(), screenPosition.getY()+result.getHeight());
			}
		});
		
		return result;

	}

}
