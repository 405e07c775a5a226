/*
 * Static factory for JavaFX controls and layout panes that share one look. Most controls get a 25
 * pixel minimum height, an inline CSS style from the constants below, and GridPane constraints
 * that align them top-left and let them grow horizontally in a grid cell. The short overloads
 * delegate to one full method per control type, which creates the control, applies its value and
 * selection, then calls setLayout. Combo boxes can also be filled from a project keytable in the
 * user's current language, and the constraint helpers set up grid columns for labels, fields and
 * buttons.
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
import javafx.scene.text.Text;

public class JavaFxFactory {

    /**
     * Single-property style fragments; the combined STYLE_ constants below repeat them inline,
     * e.g. STYLE_HEADING joins the large size, family and bold fragments.
     */
    public static final String STYLE_FONT_SIZE_SMALL = "-fx-font-size: 11px;";
    public static final String STYLE_FONT_SIZE = "-fx-font-size: 14px;";
	public static final String STYLE_FONT_SIZE_MEDIUM = "-fx-font-size: 18px;";
	public static final String STYLE_FONT_SIZE_LARGE = "-fx-font-size: 22px;";

	public static final String STYLE_FONT_FAMILY = "-fx-font-family: \"Calibri\";";
	public static final String STYLE_FONT_BOLD = "-fx-font-weight: bold;";
	public static final String STYLE_TEXT_COLOR_GREY = "-fx-text-color: grey; -fx-fill: grey;";
	public static final String STYLE_TEXT_COLOR_LIGHT_GREY = "-fx-text-color: lightgrey; -fx-fill: lightgrey;";

    public static final String STYLE_TEXT = "-fx-font-size: 14px; -fx-font-family: \"Calibri\";";
    public static final String STYLE_TEXT_SMALL = "-fx-font-size: 11px; -fx-font-family: \"Calibri\";";
    public static final String STYLE_TEXT_DISABLED = "-fx-font-size: 14px; -fx-font-family: \"Calibri\"; -fx-text-color: lightgrey; -fx-fill: lightgrey;";
	public static final String STYLE_TEXT_HINT = "-fx-font-size: 14px; -fx-font-family: \"Calibri\"; -fx-text-color: grey; -fx-fill: grey;";
	public static final String STYLE_HEADING = "-fx-font-size: 22px; -fx-font-family: \"Calibri\"; -fx-font-weight: bold;";
	public static final String STYLE_HEADING2 = "-fx-font-size: 18px; -fx-font-family: \"Calibri\"; -fx-font-weight: bold;";

	/**
	 * Shared minimum height in pixels; other sizes derive from it: small text areas range from 50
	 * to 75, SVG buttons have a 40 pixel minimum and list views are capped at 120.
	 */
	public static final double MINHEIGHT = 25;

	public static Label createLabelHint(String txt) {
		return createLabel(txt, STYLE_TEXT_HINT);
	}

	public static Label createLabel(String txt) {
		return createLabel(txt, STYLE_TEXT);
	}

	public static Label createLabelHeading(String txt) {
		return createLabel(txt, STYLE_HEADING);
	}

	public static Label createLabelHeading2(String txt) {
		return createLabel(txt, STYLE_HEADING2);
	}

	/**
	 * Labels wrap, so long text makes the label grow downward instead of being clipped.
	 */
	public static Label createLabel(String txt, String style) {
		Label n = new Label(txt);
	 	n.setMinHeight(MINHEIGHT);
		setLayout(n, style);
        n.setWrapText(true);
        return n;
	}

	public static Text createTextHint(String txt) {
		return createText(txt, STYLE_TEXT_HINT);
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
	 * Text nodes get the style but no minimum height, unlike labels.
	 */
	public static Text createText(String txt, String style) {
		Text n = new Text(txt);
		setLayout(n, style);
		return n;
	}

	public static CheckBox createCheckbox(boolean checked) {
		return createCheckbox(null, checked);
	}

	/**
	 * A null label gives a checkbox without text.
	 */
	public static CheckBox createCheckbox(String label, boolean checked) {
		CheckBox n = new CheckBox(label);
		n.setSelected(checked);

        n.setWrapText(true);
		n.setMinHeight(MINHEIGHT);

        setLayout(n, STYLE_TEXT);
		n.setAlignment(Pos.TOP_CENTER);

		return n;
	}

    public static RadioButton createRadioButton(String lbl, boolean sel, ToggleGroup g) {
        RadioButton btn = new RadioButton(lbl);
        btn.setMinHeight(MINHEIGHT);
        setLayout(btn, STYLE_TEXT);
        btn.setToggleGroup(g);
        if (sel) {
            btn.setSelected(true);
        }
        return btn;
    }

    /**
     * All buttons share one new ToggleGroup, so selecting one deselects the others. The button
     * whose label equals sel starts selected; with a null or unmatched sel none is. If labels
     * repeat, each equal label is selected in turn and the group keeps only the last one selected.
     */
    public static ArrayList<RadioButton> createRadioButtons(String sel, String ... labels) {
        ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
        final ToggleGroup toggleGroup = new ToggleGroup();
        for (String lbl : labels) {
            buttons.add(createRadioButton(lbl, (sel != null && sel.equals(lbl)), toggleGroup));
        }
        return buttons;
    }

	public static DatePicker createDatePicker(Date dt) {
		DatePicker n = new DatePicker();
		if (dt != null) {
            // The Date instant is converted in the system default time zone, so near midnight the
            // day shown depends on that zone.
            LocalDate ldt = dt.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate();
            n.setValue(ldt);
        }
		n.setMinHeight(MINHEIGHT);
		n.setMaxWidth(Double.MAX_VALUE);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	public static TextField createTextField(String val) {
		TextField n = new TextField(val);
		n.setMinHeight(MINHEIGHT);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	public static PasswordField createPasswordField() {
		// Starts with empty text rather than null.
		return createPasswordField("");
	}

	public static PasswordField createPasswordField(String val) {
		PasswordField n = new PasswordField();
		n.setText(val);
		n.setMinHeight(MINHEIGHT);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	/**
	 * Unlike the other factory methods, the plain text area gets no minimum height, style or grid
	 * constraints.
	 */
	public static TextArea createTextArea(String val) {
		TextArea n = new TextArea(val);
		return n;
	}

	public static TextArea createTextAreaSmall(String val) {
		TextArea n = new TextArea(val);
		n.setMinHeight(MINHEIGHT * 2);
		n.setMaxHeight(MINHEIGHT * 3);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	public static ComboBox createComboBox(List values, Object sel, boolean withNone) {
		ComboBox n = new ComboBox();
		if (withNone) {
			// The "-" placeholder is added as a plain string and is never preselected; sel is
			// selected only when values contains it, so a null or unlisted sel leaves nothing
			// selected.
			n.getItems().add("-");
		}
		if (values != null) {
			n.getItems().addAll(values);
		}
		if (sel != null && values != null && values.contains(sel)) {
			n.getSelectionModel().select(sel);
		}
		n.setMinHeight(MINHEIGHT);
		n.setMaxWidth(Double.MAX_VALUE);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	public static ComboBox createComboBoxFromKeytable(String tableCode, boolean withNone, long id) {

        ThemisProject project = ThemisApplication.getInstance().getProject();

        ComboBox n = new ComboBox();
        // A closed project yields an empty combo box with no style and no placeholder.
        if (!project.isOpen()) {
            return n;
        }

        if (withNone) {
            // The placeholder is a KeytableRecord with id -1, and any negative id selects it, e.g.
            // id -1 with withNone picks index 0.
            n.getItems().add(new KeytableRecord(-1L, "-", -1));
            if (id < 0) {
                n.getSelectionModel().select(0);
            }
        }

        Keytable tbl = project.getKeytable(tableCode);
        // A missing table, or no records for the current language, also returns early; the box
        // then holds at most the placeholder and skips the sizing and style below.
        if (tbl == null) {
            return n;
        }

        ArrayList<KeytableRecord> recs = (ArrayList) tbl.getTable().get(project.getUser().getCurrentLanguage());
        if (recs == null) {
            return n;
        }

		for (KeytableRecord rec : recs) {
            n.getItems().add(rec);
            // A record whose id equals id replaces any earlier selection, including the
            // placeholder; with duplicate ids the last match stays selected.
            if (rec.id == id) {
                n.getSelectionModel().select(rec);
            }
        }

		n.setMaxWidth(Double.MAX_VALUE);
		n.setMinHeight(MINHEIGHT);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	public static Button createButton(String txt, EventHandler eh) {
		return createButton(txt, null, null, eh);
	}

	public static Button createButton(String txt, String icon, EventHandler eh) {
		return createButton(txt, icon, null, eh);
	}

	public static Button createButton(String txt, String icon, String tooltip, EventHandler eh) {

		// A non-null icon is used as an image URL for ImageView; a null handler leaves the button
		// without an action.
		Button n = icon == null ? new Button(txt) : new Button(txt, new ImageView(icon));
		n.setOnAction(eh);
		if (tooltip != null) {
			n.setTooltip(new Tooltip(tooltip));
		}
		n.setMinHeight(MINHEIGHT);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	public static Button createSvgButton(String icon, EventHandler eh) {
		return createSvgButton(icon, null, eh);
	}

	public static Button createSvgButton(String icon, String tooltip, EventHandler eh) {
		// SVG buttons have no text and get a 24 pixel icon and a minimum size of 40 by 40, but no
		// style or grid constraints.
		Button btn = new Button("", new JavaFxIcon(icon, 24.0));
		btn.setMinWidth(JavaFxFactory.MINHEIGHT + 15);
		btn.setMinHeight(JavaFxFactory.MINHEIGHT + 15);
		btn.setOnAction(eh);
		if (tooltip != null) {
			btn.setTooltip(new Tooltip(tooltip));
		}
		return btn;
	}

	public static ToggleButton createToggleButton(String txt, boolean sel, ToggleGroup g, EventHandler eh) {
		ToggleButton n = new ToggleButton(txt);
		n.setToggleGroup(g);
		n.setSelected(sel);
		n.setOnAction(eh);
		n.setMinHeight(MINHEIGHT);
		setLayout(n, STYLE_TEXT);
		return n;
	}

	/**
	 * Multiple selection is allowed, but only sel, when listed, is preselected; the height is
	 * capped at four rows of 25 plus 20, which is 120 pixels.
	 */
	public static ListView createListView(ArrayList values, Object sel) {
		ListView list = new ListView();
		if (values != null) {
			list.getItems().addAll(values);
		}
		if (sel != null && values != null && values.contains(sel)) {
			list.getSelectionModel().select(sel);
		}
		list.getSelectionModel().setSelectionMode(
				SelectionMode.MULTIPLE);
		list.setMaxHeight(MINHEIGHT * 4 + 20);
		setLayout(list, STYLE_TEXT);
		return list;
	}

	// Panels

	public static VBox createVBox(Node ... nodes) {
		// Boxes share 5 pixel spacing and 10 pixel padding on all sides; a null varargs array
		// leaves the box empty.
		VBox p = new VBox();
		p.setSpacing(5);
		p.setPadding(new Insets(10, 10, 10, 10));
		p.setAlignment(Pos.TOP_LEFT);
		if (nodes != null) {
			p.getChildren().addAll(nodes);
		}
		return p;
	}

	public static HBox createHBox(Node ... nodes) {
		HBox p = new HBox();
		p.setSpacing(5);
		p.setPadding(new Insets(10, 10, 10, 10));
		p.setAlignment(Pos.TOP_LEFT);
		if (nodes != null) {
			p.getChildren().addAll(nodes);
		}
		return p;
	}

	public static Region createHorizontalSpacer() {
		// With the ALWAYS grow priority, the region takes all spare width in an HBox and pushes
		// the nodes after it to the far side.
		Region r = new Region();
		HBox.setHgrow(r, Priority.ALWAYS);
		return r;
	}

	public static Region createVerticalSpacer() {
		Region r = new Region();
		VBox.setVgrow(r, Priority.ALWAYS);
		return r;
	}

	public static FlowPane createFlowPane(Node ... nodes) {
		FlowPane p = new FlowPane();
		p.setHgap(5);
		if (nodes != null) {
			p.getChildren().addAll(nodes);
		}
		return p;
	}

	public static GridPane createGridPane() {
		GridPane p = new GridPane();
		p.setPadding(new Insets(10, 10, 10, 10));
		p.setVgap(5);
		p.setHgap(5);
		return p;
	}

	// Functions

	private static void setLayout(Node n, String style) {
		// The GridPane settings are stored on the node and take effect only once it is placed in a
		// GridPane; setStyle replaces any inline style the node already had.
		GridPane.setValignment(n, VPos.TOP);
		GridPane.setMargin(n, new Insets(1, 1, 1, 1));
		GridPane.setHgrow(n, Priority.ALWAYS);
		GridPane.setValignment(n, VPos.TOP);
		GridPane.setHalignment(n, HPos.LEFT);
        n.setStyle(style);
	}

	public static ColumnConstraints getColumnConstraintsLabel() {
		// A computed preferred and maximum width (-1) with no growth sizes the column to its
		// widest label; a percent width of 0 is not positive, so it is ignored.
		ColumnConstraints c1 = new ColumnConstraints();
		c1.setHgrow(Priority.NEVER);
		c1.setPrefWidth(-1);
		c1.setMaxWidth(-1);
		c1.setHalignment(HPos.LEFT);
		c1.setPercentWidth(0);

		return c1;
	}

	public static ColumnConstraints getColumnConstraintsField() {
		ColumnConstraints c1 = new ColumnConstraints();
		c1.setHgrow(Priority.ALWAYS);
		c1.setMaxWidth(Double.MAX_VALUE);
		// The field column takes all the remaining width; -1 leaves percent sizing off.
		c1.setPercentWidth(-1);

		return c1;
	}

	public static ColumnConstraints getColumnConstraintsButton() {
		ColumnConstraints c1 = new ColumnConstraints();
		c1.setHgrow(Priority.NEVER);
		c1.setPrefWidth(-1);
		c1.setMaxWidth(-1);
		c1.setHalignment(HPos.RIGHT);
		c1.setPercentWidth(0);

		return c1;
	}

	public static RowConstraints getRowConstraints() {
		// Computed minimum, preferred and maximum heights, no vertical growth, and content centred
		// but not stretched to the row height.
		return new RowConstraints(-1, -1, -1, Priority.NEVER,
				VPos.CENTER, false);
	}

}
