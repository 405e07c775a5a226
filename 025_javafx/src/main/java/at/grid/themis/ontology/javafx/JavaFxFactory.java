/*
 * Static helpers build JavaFX controls and layout panes with a shared font, a minimum height and
 * GridPane placement hints, so that forms look alike. Most control builders end by calling the
 * private setLayout, which sets top-left GridPane alignment, a 1-pixel margin, horizontal growth
 * and an inline CSS style. The hints only take effect once a node sits in a GridPane, usually one
 * from createGridPane whose columns use the label, field and button constraint getters. The
 * keytable combo box reads from the open project held by the application singleton. Apart from the
 * constants, the class keeps no state.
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
import java.util.List;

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

public class JavaFxFactory {
    /**
     * Inline CSS strings passed to Node.setStyle; each replaces the node's whole inline style
     * rather than adding to it.
     */
    public static final String STYLE_TEXT = "-fx-font: 14px \"Calibri\";";
    public static final String STYLE_TEXT_SMALL = "-fx-font: 11px \"Calibri\";";
    public static final String STYLE_TEXT_DISABLED = "-fx-font: 14px \"Calibri\"; -fx-color: lightgrey";
    public static final String STYLE_TEXT_HINT = "-fx-font: 14px \"Calibri\"; -fx-text-fill: grey";
    public static final String STYLE_HEADING = "-fx-font: 22px \"Calibri\"; -fx-font-weight: bold;";
    public static final String STYLE_HEADING2 = "-fx-font: 18px \"Calibri\"; -fx-font-weight: bold;";

    /**
     * Minimum height in pixels given to most controls here, so that labels, fields and buttons in
     * one grid row keep a common height.
     */
    public static final double MINHEIGHT=25;

    public static Label createLabelHint(String txt) {
        return createLabel(txt,STYLE_TEXT_HINT);
    }
    public static Label createLabel(String txt) {
        return createLabel(txt,STYLE_TEXT);
    }
    /**
     * Wraps text, so a long label grows downward within its column instead of widening the grid.
     */
    public static Label createLabel(String txt,String style) {
        Label n=new Label(txt);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,style);
        n.setWrapText(true);
        return n;
    }

    /**
     * Unlike createLabelHeading2, this heading does not wrap and stays on one line.
     */
    public static Label createLabelHeading(String txt) {
        Label n=new Label(txt);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_HEADING);
        return n;
    }
    public static Label createLabelHeading2(String txt) {
        Label n=new Label(txt);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_HEADING2);
        n.setWrapText(true);
        return n;
    }


    public static CheckBox createCheckbox(boolean checked) {
        // A null label gives a checkbox with no text, for grids where a separate label sits in the
        // column beside it.
        return createCheckbox(null,checked);
    }

    public static CheckBox createCheckbox(String label,boolean checked) {
        CheckBox n=new CheckBox(label);
        n.setSelected(checked);
        n.setWrapText(true);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_TEXT);
        n.setAlignment(Pos.TOP_CENTER);
        return n;
    }

    /**
     * Joining the group makes selecting this button deselect the others in g; g may be null,
     * leaving the button ungrouped.
     */
    public static RadioButton createRadioButton(String lbl,boolean sel,ToggleGroup g) {
        RadioButton btn=new RadioButton(lbl);
        btn.setMinHeight(MINHEIGHT);
        setLayout(btn,STYLE_TEXT);
        btn.setToggleGroup(g);
        if (sel) btn.setSelected(true);
        return btn;
    }

    /**
     * All buttons share one new ToggleGroup, so at most one is selected. The label equal to sel
     * starts selected; with sel null, none does. For example, sel "B" with labels "A","B","C"
     * selects only the second button.
     */
    public static ArrayList<RadioButton> createRadioButtons(String sel,String... labels) {
        ArrayList<RadioButton> buttons=new ArrayList<>();
        ToggleGroup toggleGroup=new ToggleGroup();

        for (String lbl:labels) {
            buttons.add(createRadioButton(lbl,sel!=null && sel.equals(lbl),toggleGroup));
        }
        return buttons;
    }

    /**
     * A null date leaves the picker empty. Otherwise the instant is moved into the system default
     * time zone and the time of day is dropped, so the day shown can differ from the UTC day.
     */
    public static DatePicker createDatePicker(Date dt) {
        DatePicker n=new DatePicker();
        if (dt!=null) {
            LocalDate ldt=dt.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            n.setValue(ldt);
        }
        n.setMinHeight(MINHEIGHT);
        n.setMaxWidth(Double.MAX_VALUE);
        setLayout(n,STYLE_TEXT);
        return n;
    }

    public static TextField createTextField(String val) {
        TextField n=new TextField(val);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_TEXT);
        return n;
    }

    public static PasswordField createPasswordField() {
        return createPasswordField("");
    }
    /**
     * setText runs after construction, so the text starts as val; the no-argument overload passes
     * an empty string.
     */
    public static PasswordField createPasswordField(String val) {
        PasswordField n=new PasswordField();
        n.setText(val);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_TEXT);
        return n;
    }

    /**
     * Gets neither the minimum height, the style nor the GridPane hints that the other builders
     * apply.
     */
    public static TextArea createTextArea(String val) {
        TextArea n=new TextArea(val);
        return n;
    }

    public static TextArea createTextAreaSmall(String val) {
        TextArea n=new TextArea(val);
        // Height is held between 50 and 75 pixels, so the area stays short even when placed in a
        // growing row.
        n.setMinHeight(50);
        n.setMaxHeight(75);
        setLayout(n,STYLE_TEXT);
        return n;
    }

    /**
     * With withNone, a "-" entry comes first but is never selected here. sel is selected only if
     * values contains it by equals, so a missing or null sel leaves the box empty at start.
     */
    public static ComboBox createComboBox(List values,Object sel,boolean withNone) {
        ComboBox n=new ComboBox();
        if (withNone) n.getItems().add("-");
        if (values!=null) n.getItems().addAll(values);
        if (sel!=null && values!=null && values.contains(sel)) {
            n.getSelectionModel().select(sel);
        }

        n.setMinHeight(MINHEIGHT);
        n.setMaxWidth(Double.MAX_VALUE);
        setLayout(n,STYLE_TEXT);
        return n;
    }

    /**
     * Fills the box with the keytable records for the current user's language, taken from the
     * application's project. If the project is not open, the table is unknown or that language has
     * no records, the early returns skip the size and style settings below.
     */
    public static ComboBox createComboBoxFromKeytable(String tableCode,boolean withNone,long id) {
        ThemisProject project=ThemisApplication.getInstance().getProject();
        ComboBox n=new ComboBox();
        if (!project.isOpen()) return n;
        if (withNone) {
            // The placeholder record uses id -1, so a negative id selects it below, ahead of any
            // real record.
            n.getItems().add(new KeytableRecord(-1,"-",-1));
            if (id<0) n.getSelectionModel().select(0);
        }

        Keytable tbl=project.getKeytable(tableCode);
        if (tbl==null) return n;
        ArrayList<KeytableRecord> recs=(ArrayList) tbl.getTable().get(project.getUser().getCurrentLanguage());
        if (recs==null) return n;
        for (KeytableRecord rec:recs) {
            n.getItems().add(rec);
            // The selection model holds one item, so if several records share the id, the last one
            // is selected.
            if (rec.id==id) n.getSelectionModel().select(rec);
        }
        n.setMaxWidth(Double.MAX_VALUE);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_TEXT);
        return n;
    }

    public static Button createButton(String txt,EventHandler eh) {
        return createButton(txt,null,null,eh);
    }
    public static Button createButton(String txt,String icon,EventHandler eh) {
        return createButton(txt,icon,null,eh);
    }
    /**
     * A non-null icon is passed to ImageView as an image URL, and the image sits beside the text.
     * The tooltip is added only when given.
     */
    public static Button createButton(String txt,String icon,String tooltip,EventHandler eh) {
        Button n=icon==null ? new Button(txt) : new Button(txt,new ImageView(icon));
        n.setOnAction(eh);
        if (tooltip!=null) n.setTooltip(new Tooltip(tooltip));
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_TEXT);
        return n;
    }
    public static Button createSvgButton(String icon,EventHandler eh) {
        return createSvgButton(icon,null,eh);
    }

    /**
     * Uses a 24-sized icon as the only content and a 40 by 40 minimum. setLayout is not called, so
     * the button gets no inline font style or GridPane hints.
     */
    public static Button createSvgButton(String icon,String tooltip,EventHandler eh) {
        Button btn=new Button("",new JavaFxIcon(icon,24));
        btn.setMinWidth(40);
        btn.setMinHeight(40);
        btn.setOnAction(eh);
        if (tooltip!=null) btn.setTooltip(new Tooltip(tooltip));
        return btn;
    }


    /**
     * The handler fires on user action; setSelected here does not trigger it.
     */
    public static ToggleButton createToggleButton(String txt,boolean sel,ToggleGroup g,EventHandler eh) {
        ToggleButton n=new ToggleButton(txt);
        n.setToggleGroup(g);
        n.setSelected(sel);
        n.setOnAction(eh);
        n.setMinHeight(MINHEIGHT);
        setLayout(n,STYLE_TEXT);
        return n;
    }

    /**
     * The single sel is selected before the mode becomes MULTIPLE, so the user can add more
     * selections later. The height is capped at 120 pixels, so long lists scroll.
     */
    public static ListView createListView(ArrayList values,Object sel) {
        ListView list=new ListView();
        if (values!=null) list.getItems().addAll(values);
        if (sel!=null && values!=null && values.contains(sel)) {
            list.getSelectionModel().select(sel);
        }
        list.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        list.setMaxHeight(120);
        setLayout(list,STYLE_TEXT);
        return list;
    }

    /**
     * The null check covers an explicit null array; with no arguments the array is empty and
     * nothing is added.
     */
    public static VBox createVBox(Node... nodes) {
        VBox p=new VBox();
        p.setSpacing(5);
        p.setPadding(new Insets(10));
        p.setAlignment(Pos.TOP_LEFT);
        if (nodes!=null) p.getChildren().addAll(nodes);
        return p;
    }

    public static HBox createHBox(Node... nodes) {
        HBox p=new HBox();
        p.setSpacing(5);
        p.setPadding(new Insets(10));
        p.setAlignment(Pos.TOP_LEFT);
        if (nodes!=null) p.getChildren().addAll(nodes);
        return p;
    }

    /**
     * Grows to take all spare width in an HBox, pushing the nodes after it to the far end.
     */
    public static Region createHorizontalSpacer() {
        Region r=new Region();
        HBox.setHgrow(r,Priority.ALWAYS);
        return r;
    }
    /**
     * The vertical counterpart, taking spare height in a VBox.
     */
    public static Region createVerticalSpacer() {
        Region r=new Region();
        VBox.setVgrow(r,Priority.ALWAYS);
        return r;
    }

    /**
     * Only a 5-pixel horizontal gap is set; rows that wrap touch vertically and there is no
     * padding.
     */
    public static FlowPane createFlowPane(Node... nodes) {
        FlowPane p=new FlowPane();
        p.setHgap(5);
        if (nodes!=null) {
            p.getChildren().addAll(nodes);
        }
        return p;
    }


    public static GridPane createGridPane() {
        GridPane p=new GridPane();
        p.setPadding(new Insets(10));
        p.setVgap(5);
        p.setHgap(5);
        return p;
    }

    /**
     * Sets GridPane constraints that live on the node, so they also travel with it into any
     * GridPane it is added to later. The style replaces any inline style already set.
     */
    private static void setLayout(Node n,String style) {
        GridPane.setValignment(n, VPos.TOP);
        GridPane.setMargin(n, new Insets(1));
        GridPane.setHgrow(n, Priority.ALWAYS);
        GridPane.setValignment(n, VPos.TOP);
        GridPane.setHalignment(n, HPos.LEFT);
        n.setStyle(style);
    }

    /**
     * A width of -1 means the computed size, and percentWidth only works when positive, so this
     * column is as wide as its widest content, stays left-aligned and never grows.
     */
    public static ColumnConstraints getColumnConstraintsLabel() {
        ColumnConstraints c1 = new ColumnConstraints() ;
        c1.setHgrow(Priority.NEVER);
        c1.setPrefWidth(-1);
        c1.setMaxWidth(-1);
        c1.setHalignment(HPos.LEFT);
        c1.setPercentWidth(0);
        return c1;
    }
    /**
     * The column that takes all spare width, matching the Hgrow ALWAYS that setLayout puts on each
     * field.
     */
    public static ColumnConstraints getColumnConstraintsField() {
        ColumnConstraints c1 = new ColumnConstraints() ;
        c1.setHgrow(Priority.ALWAYS);
        c1.setMaxWidth(Double.MAX_VALUE);
        c1.setPercentWidth(-1);
        return c1;
    }
    /**
     * Same sizing as the label column, but contents are right-aligned so buttons sit at the grid's
     * right edge.
     */
    public static ColumnConstraints getColumnConstraintsButton() {
        ColumnConstraints c1 = new ColumnConstraints() ;
        c1.setHgrow(Priority.NEVER);
        c1.setPrefWidth(-1);
        c1.setMaxWidth(-1);
        c1.setHalignment(HPos.RIGHT);
        c1.setPercentWidth(0);
        return c1;
    }
    /**
     * Min, preferred and max height all use the computed size, the row never grows, contents are
     * centred vertically, and fillHeight false keeps children at their own height.
     */
    public static RowConstraints getRowConstraints() {
        return new RowConstraints(-1,-1,-1, Priority.NEVER, VPos.CENTER, false);
    }





}
