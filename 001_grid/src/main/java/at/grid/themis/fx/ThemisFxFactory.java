package at.grid.themis.fx;

import at.grid.cms.content.Keytable;
import at.grid.cms.content.KeytableRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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
import javafx.scene.control.ContentDisplay;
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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/**
 * Factory class for creating FX objects
 *
 */

public class ThemisFxFactory {

   /**
    * Each style constant is an inline JavaFX CSS fragment ending in a semicolon, so several can be
    * joined with a space into one setStyle value.
    */
   public final static String STYLE_FONT_SIZE_SMALL = "-fx-font-size: 11px;";
   public final static String STYLE_FONT_SIZE = "-fx-font-size: 14px;";
   public final static String STYLE_FONT_SIZE_MEDIUM = "-fx-font-size: 18px;";
   public final static String STYLE_FONT_SIZE_LARGE = "-fx-font-size: 22px;";
   public final static String STYLE_FONT_SIZE_VERYLARGE = "-fx-font-size: 36px;";
   public final static String STYLE_FONT_FAMILY = "-fx-font-family: \"Calibri\";";
   public final static String STYLE_FONT_BOLD = "-fx-font-weight: bold;";
   /**
    * The colour is given under three property names because Text nodes take -fx-fill and labeled
    * controls take -fx-text-fill, so one constant covers both kinds of node.
    */
   public final static String STYLE_TEXT_COLOR_GREY = "-fx-text-color: grey; -fx-fill: grey; -fx-text-fill: grey;" ;
   public final static String STYLE_TEXT_COLOR_LIGHT_GREY = "-fx-text-color: lightgrey; -fx-fill: lightgrey; -fx-text-fill: lightgrey;" ;
   /**
    * These are composites of the fragments above. For example, STYLE_TEXT is "-fx-font-size: 14px;
    * -fx-font-family: \"Calibri\";".
    */
   public final static String STYLE_TEXT = STYLE_FONT_SIZE + " " + STYLE_FONT_FAMILY;
   public final static String STYLE_TEXT_BOLD = STYLE_FONT_SIZE + " " + STYLE_FONT_FAMILY + " " + STYLE_FONT_BOLD;
   public final static String STYLE_TEXT_SMALL = STYLE_FONT_SIZE_SMALL + " " + STYLE_FONT_FAMILY;
   public final static String STYLE_TEXT_DISABLED = STYLE_FONT_SIZE + " " + STYLE_FONT_FAMILY + " " + STYLE_TEXT_COLOR_LIGHT_GREY;
   public final static String STYLE_TEXT_HINT = STYLE_FONT_SIZE + " " + STYLE_FONT_FAMILY + " " + STYLE_TEXT_COLOR_GREY;
   
   public final static String STYLE_HEADING = STYLE_FONT_SIZE_LARGE + " " + STYLE_FONT_FAMILY + " " + STYLE_FONT_BOLD;
   public final static String STYLE_HEADING2 = STYLE_FONT_SIZE_MEDIUM + " " + STYLE_FONT_FAMILY + " " + STYLE_FONT_BOLD;

   /**
    * This is the minimum height in pixels given to single-line inputs, toggles and key table combo
    * boxes.
    */
   public final static double MIN_HEIGHT = 25;
   public final static double MIN_BUTTON_SIZE = 35;

   /**
    * Set layout elements of an FX object
    */
   public static void setLayout(Node n) {
      // These are GridPane constraints stored on the node, so they only take effect while the node
      // sits in a GridPane. This variant uses a 5 px margin and sets no style.
      GridPane.setValignment(n, VPos.TOP);
      GridPane.setHalignment(n, HPos.LEFT);
      GridPane.setHgrow(n, Priority.ALWAYS);
      GridPane.setMargin(n, new Insets(5));
   }

   /**
    * The styled create methods share this variant, which uses a 2.5 px margin and applies the
    * style. setStyle replaces the node's whole inline style, so any style set before this call is
    * lost.
    */
   private static void setLayout(Node n, String style) {
      GridPane.setMargin(n, new Insets(2.5));

      GridPane.setHgrow(n, Priority.ALWAYS);
      GridPane.setValignment(n, VPos.TOP);
      GridPane.setHalignment(n, HPos.LEFT);
      n.setStyle(style);
   }

   /**
    * Create an ImageView from an image URL
    */
   public static ImageView createImage(String imageurl) {
      // The string is treated as an image URL. A malformed or unresolvable URL throws from the
      // constructor instead of returning null.
      return new ImageView(imageurl);
   }

   /**
    * Create an ImageView from base64-encoded content.
    */
   public static ImageView createImageFromBase64(String base64) {
      // Null or empty input returns null instead of an empty view, so callers must check for null.
      if (base64 == null || base64.isEmpty()) {
         return null;
      }
      
      try {
         // Invalid Base64 throws IllegalArgumentException, and the catch below turns that into a
         // null return as well.
         byte[] bytes = Base64.getDecoder().decode(base64);
         // A requested size of 0 x 0 keeps the image's own pixel size. Loading is synchronous, so
         // the bytes are decoded before the view is built.
         Image img = new Image(new ByteArrayInputStream(bytes), 0, 0, true, true);
         ImageView iv = new ImageView(img);
         // The width is fixed at 200 and the height follows the ratio. A 400 x 300 image shows as
         // 200 x 150, and a smaller image is scaled up to 200 wide.
         iv.setFitWidth(200);
         iv.setPreserveRatio(true);
         return iv;
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Create a Label containing a hint (greyed-out text)
    */
   public static Label createLabelHint() {
      // The empty text lets the caller fill in the hint later with setText.
      return createLabelHint("");
   }

   /**
    * Create a Label containing a hint (greyed-out text)
    */
   public static Label createLabelHint(String txt) {
      return createLabel(txt, STYLE_TEXT_HINT);
   }

   /**
    * Create HBox containing a Label containing a bullet sign and a text line
    */
   public static HBox createBullet(String txt) {
      return createBullet(txt, STYLE_TEXT);
   }

   /**
    * Create HBox containing a Label containing a bullet sign and a text line
    */
   public static HBox createBullet(String txt, String style) {

      // Bullet and text are separate labels, so wrapped lines of the text stay indented past the
      // bullet, with a 5 px gap.
      HBox bulletLine = new HBox();
      bulletLine.setAlignment(Pos.TOP_LEFT);
      bulletLine.setSpacing(5);

      Label bullet = createLabel("\u2022", style);
      bullet.setAlignment(Pos.TOP_LEFT);

      Label text = createLabel(txt, style);

      bulletLine.getChildren().addAll(bullet, text);

      return bulletLine;
   }

   /**
    * Create HBox containing a Label containing a bullet sign and a text line plus a text line with heading
    */
   public static HBox createBulletWithHeading(String heading, String txt) {

      HBox bulletLine = new HBox();
      bulletLine.setAlignment(Pos.TOP_LEFT);
      bulletLine.setSpacing(5);

      // Bullet and body use STYLE_TEXT, and the bold heading sits above the body in a VBox.
      Label bullet = createLabel("\u2022");
      bullet.setAlignment(Pos.TOP_LEFT);

      VBox boxText = new VBox();
      boxText.getChildren().addAll(createLabelBold(heading), createLabel(txt));
      
      bulletLine.getChildren().addAll(bullet, boxText);

      return bulletLine;

   }
   
   /**
    * Create a Label containing a text line
    */
   public static Label createLabel(String txt) {
      return createLabel(txt, STYLE_TEXT);
   }

   /**
    * Create a Label containing a bold text line
    */
   public static Label createLabelBold(String txt) {
      return createLabel(txt, STYLE_TEXT_BOLD);
   }

   /**
    * Create a Label containing a heading
    */
   public static Label createLabelHeading(String txt) {
      Label lbl = createLabel(txt, STYLE_HEADING);
      // createLabel turns wrapping on, so the ellipsis only shows when the wrapped heading also
      // runs out of height.
      lbl.setTextOverrun(OverrunStyle.ELLIPSIS);
      return lbl;
   }

   /**
    * Create a Label containing a second-level heading
    */
   public static Label createLabelHeading2(String txt) {
      return createLabel(txt, STYLE_HEADING2);
   }

   /**
    * Creates a Label with specific style
    */
   public static Label createLabel(String txt, String style) {
      Label n = new Label(txt);
      // Using the preferred size as the minimum keeps a wrapped label from being squeezed to one
      // clipped line. The maximum of MAX_VALUE lets the grid stretch it.
      n.setMinHeight(Label.USE_PREF_SIZE);
      n.setMaxHeight(Double.MAX_VALUE);
      setLayout(n, style);
      n.setWrapText(true);
      // The fill flags let the grid stretch the label over its whole cell instead of keeping its
      // preferred size.
      GridPane.setFillWidth(n, true);
      GridPane.setFillHeight(n, true);
      return n;
   }

   /**
    * Create a Text containing a hint (greyed-out text)
    */
   public static Text createTextHint() {
      return createTextHint("");
   }

   /**
    * Create a Text containing a hint (greyed-out text)
    */
   public static Text createTextHint(String txt) {
      return createText(txt, STYLE_TEXT_HINT);
   }

   /**
    * Create a Text containing a hint (greyed-out text) and set wrapping width to that of a gridPane
    */
   public static Text createTextHint(String txt, GridPane pane) {
      Text t = createTextHint(txt);
      // The wrapping width stays 10 px under the pane's width and follows every resize. For
      // example, a 400 px pane wraps at 390 px.
      t.wrappingWidthProperty().bind(pane.widthProperty().subtract(10));
      return t;
   }

   /**
    * Create a Text with the default text style
    */
   public static Text createText(String txt) {
      return createText(txt, STYLE_TEXT);
   }

   /**
    * Create a Text containing a heading
    */
   public static Text createTextHeading(String txt) {
      return createText(txt, STYLE_HEADING);
   }

   /**
    * Create a Text containing a second-level heading
    */
   public static Text createTextHeading2(String txt) {
      return createText(txt, STYLE_HEADING2);
   }

   /**
    * Creates a Text with specific style
    */
   public static Text createText(String txt, String style) {
      Text n = new Text(txt);
      // No wrapping width is set, so a long string stays on one line unless the caller sets one.
      setLayout(n, style);
      return n;
   }
   
   /**
    * Create a Checkbox with specific style (without Label)
    */
   public static CheckBox createCheckbox(boolean checked) {
      // A null label gives a checkbox with no text.
      return createCheckbox(null, checked);
   }

   /**
    * Create a Checkbox with specific style
    */
   public static CheckBox createCheckbox(String label, boolean checked) {
      CheckBox n = new CheckBox(label);
      n.setSelected(checked);
      n.setWrapText(true);
      n.setMinHeight(MIN_HEIGHT);
      setLayout(n, STYLE_TEXT);
      n.setAlignment(Pos.TOP_CENTER);
      return n;
   }
   
   /**
    * Create a RadioButton with specific style
    */
   public static RadioButton createRadioButton(String lbl, boolean sel, ToggleGroup g) {
      RadioButton n = new RadioButton(lbl);
      n.setMinHeight(MIN_HEIGHT);
      setLayout(n, STYLE_TEXT);
      n.setToggleGroup(g);
      // If several buttons in one group are created with sel true, the group keeps only the last
      // of them selected.
      if (sel) {
         n.setSelected(sel);
      }
      return n;
   }
   
   /**
    * Create array of Radio buttons in a toggle group
    */
   public static ArrayList<RadioButton> createRadioButtons(String sel, String ...labels) {
      ArrayList<RadioButton> buttons = new ArrayList<>();
      ToggleGroup toggleGroup = new ToggleGroup();
      // All buttons share one new ToggleGroup, so they are mutually exclusive. The button whose
      // label equals sel is selected. A null or unmatched sel leaves none selected, and with
      // duplicate matching labels only the last stays selected.
      for (String lbl : labels) {
         buttons.add(createRadioButton(lbl, sel != null && sel.equals(lbl), toggleGroup));
      }
      return buttons;
   }
   
   /**
    * Create a DatePicker with specific style
    */
   public static DatePicker createDatePicker(Date dt) {
      DatePicker n = new DatePicker();
      if (dt != null) {
         // The conversion uses the system default time zone, so the shown day is that instant's
         // local day. A Date at 23:30 UTC shows as the next day in zones east of UTC.
         LocalDate ldt = dt.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
         n.setValue(ldt);
      }
      n.setMinHeight(MIN_HEIGHT);
      n.setMaxWidth(Double.MAX_VALUE);
      setLayout(n, STYLE_TEXT);

      return n;
   }

   /**
    * Create a TextField with specific style
    */
   public static TextField createTextField() {
      return createTextField("");
   }

   /**
    * Create a TextField with specific style
    */
   public static TextField createTextField(String val) {
      TextField n = new TextField(val);
      setLayout(n, STYLE_TEXT);
      return n;
   }

   /**
    * Create a PasswordField with specific style
    */
   public static PasswordField createPasswordField() {
      return createPasswordField("");
   }

   /**
    * Create a PasswordField with specific style
    */
   public static PasswordField createPasswordField(String val) {
      PasswordField n = new PasswordField();
      n.setText(val);
      n.setMinHeight(MIN_HEIGHT);
      setLayout(n, STYLE_TEXT);
      return n;
   }

   /**
    * Create a TextArea with specific style
    */
   public static TextArea createTextArea(String val) {
      TextArea n = new TextArea(val);
      setLayout(n);
      return n;
   }

   /**
    * Create an HTMLEditor with the given HTML text and specific style
    */
   public static javafx.scene.web.HTMLEditor createHtmlEditor(String html) {
      javafx.scene.web.HTMLEditor n = new javafx.scene.web.HTMLEditor();
      n.setHtmlText(html);
      setLayout(n);
      return n;
   }

   /**
    * Create a TextArea with specific style
    */
   public static TextArea createTextAreaSmall(String val) {
      TextArea n = new TextArea(val);
      n.setWrapText(true);
      n.setPrefRowCount(3);
      n.setMinHeight(TextArea.USE_PREF_SIZE);
      GridPane.setVgrow(n, Priority.ALWAYS);
      GridPane.setValignment(n, VPos.TOP);
      setLayout(n, STYLE_TEXT);
      return n;
   }

   /**
    * Create a ComboBox with specific style
    */
   public static ComboBox createComboBox(List values, int sel, boolean withNone) {
      Object selValue = null;
      // values must not be null here, because size() is called on it. sel indexes values, not the
      // item list, so the "-" entry does not shift it. An index outside 0..size-1, including a
      // negative one, means no preselection.
      if (sel >= 0 && sel < values.size()) {
         selValue = values.get(sel);
      }
      return createComboBox(values, selValue, withNone);
   }

   /**
    * Create a ComboBox with specific style
    */
   public static ComboBox createComboBox(List values, Object sel, boolean withNone) {
      ComboBox n = new ComboBox();
      if (withNone) {
         // "-" is added as a plain String, so the item list can mix types, and the "-" entry is
         // never preselected by sel.
         n.getItems().add("-");
      }
      if (values != null) {
         n.getItems().addAll(values);
      }
      // Only a value contained in values is selected. Selecting by object picks the first equal
      // item.
      if (sel != null && values != null && values.contains(sel)) {
         n.getSelectionModel().select(sel);
      }
      n.setMaxWidth(Double.MAX_VALUE);
      setLayout(n, STYLE_TEXT);
      return n;
   }

   /**
    * Create a ComboBox which is filled from keytable entries
    *
    * @param tableCode code of the keytable
    * @param withNone add a "-" entry in front of the records
    * @param id ID of the record to preselect (negative for no record)
    */
   public static ComboBox createComboBoxFromKeytable(String tableCode, boolean withNone, long id) {
      // This needs a running application with a project. Every early return below gives back the
      // box without the width, height and style settings at the end.
      ThemisProject project = ThemisApplication.getInstance().getProject();
      ComboBox n = new ComboBox();
      if (!project.isOpen()) {
         return n;
      }
      if (withNone) {
         // The placeholder record has id -1 and is preselected only when id is negative.
         n.getItems().add(new KeytableRecord(-1L, "-", -1));
         if (id <0 )   {
            n.getSelectionModel().select(0);
         }
      }
      // A missing key table, or one without records for the user's current language, gives a box
      // holding only the placeholder, if any.
      Keytable tbl = project.getKeytable(tableCode);
      if (tbl == null) {
         return n;
      }
      // The table maps a language to its records. The cast throws ClassCastException if the stored
      // list is not an ArrayList.
      ArrayList<KeytableRecord> recs = tbl.getTable().get(project.getUser().getCurrentLanguage());
      if (recs == null) {
         return n;
      }
      for (KeytableRecord rec : recs) {
         n.getItems().add(rec);
         // Every record with a matching id is selected in turn, so with duplicate ids the last one
         // wins. A match also replaces the placeholder selection.
         if (rec.id == id) {
            n.getSelectionModel().select(rec);
         }
      }
      n.setMaxWidth(Double.MAX_VALUE);
      n.setMinHeight(MIN_HEIGHT);
      setLayout(n, STYLE_TEXT);
      return n;
   }

   /**
    * Establish Themis button layout for specific control
    */   
   public static Button setButtonLayout(Button n) {
      // Only grid constraints and STYLE_TEXT are applied, and the same button is returned so calls
      // can be chained.
      setLayout(n, STYLE_TEXT);
      return n;
   }
   
   /**
    * Create a Button with specific style
    */
   public static Button createButton(String txt, EventHandler eh) {
      return createButton(txt, null, null, eh);
   }

   /**
    * Create a Button with specific style
    */
   public static Button createButton(String txt, String tooltip, EventHandler eh) {
      return createButton(txt, null, tooltip, eh);
   }
   
   /**
    * Create a Button with specific style
    */
   public static Button createButton(String txt, String icon, String tooltip, EventHandler eh) {
      // icon is passed to ImageView as an image URL.
      Button n = icon==null?new Button(txt):new Button(txt, new ImageView(icon));
      if (eh != null) {
         n.setOnAction(eh);
      }
      // A null, empty or whitespace-only tooltip adds no tooltip.
      if (tooltip != null && tooltip.trim().length() > 0) {
         n.setTooltip(new Tooltip(tooltip));
      }
      return setButtonLayout(n);
   }

   /**
    * Create a Button with specific style and the icon on the right
    */
   public static Button createButtonIconRight(String txt, String icon, String tooltip, EventHandler eh) {
      Button n = createButton(txt, icon, tooltip, eh);
      n.setContentDisplay(ContentDisplay.RIGHT);
      return n;
   }

   /**
    * Create button which opens a file select dialog and fills a given text field with the selected file name
    */
   public static Button createButtonFileSelect(File initialDirectory, String txt, String title, TextField fldName, FileChooser.ExtensionFilter flt)  {
      // A new chooser is built on each click, so every dialog opens at initialDirectory and not at
      // the previous choice.
      Button btn = createButton(txt, (e2) -> {
         FileChooser chooser = new FileChooser();
         chooser.setTitle(title);
         chooser.getExtensionFilters().add(flt);
         chooser.setInitialDirectory(initialDirectory);
         File f = chooser.showOpenDialog(null);
         if (f != null) {
            fldName.setText(f.getAbsolutePath());
         }
      });
      btn.setMinWidth(100);
      return setButtonLayout(btn);
   }

   /**
    * Create button which opens a directory select dialog and fills a given text field with the selected directory
    */
   public static Button createButtonDirectorySelect(File initialDirectory, String txt, String title, TextField fldName)  {
      Button btn = createButton(txt, (e2) -> {
         DirectoryChooser chooser = new DirectoryChooser();
         chooser.setTitle(title);
         File fld = initialDirectory;
         // A path already in the field takes precedence when it names an existing directory. An
         // empty field or a path that is not a directory falls back to initialDirectory.
         if (!"".equals(fldName.getText())) {
            fld = new File(fldName.getText());
            if (!fld.isDirectory()) {
               // fall back to the initial directory if the field does not name a directory
               fld = initialDirectory;
            }
         }
         // When neither candidate is a directory, no initial directory is set and the dialog opens
         // at its default location.
         if (fld != null && fld.isDirectory()) {
            chooser.setInitialDirectory(fld);
         }
         File f = chooser.showDialog(null);
         if (f != null) {
            fldName.setText(f.getAbsolutePath());
         }
      });
      btn.setMinWidth(100);
      return setButtonLayout(btn);
   }

   /**
    * Create a Button with an SVG icon
    */
   public static Button createSvgButton(String icon, EventHandler eh) {
      return createSvgButton(icon, null, eh);
   }

   /**
    * Create a Button with an SVG icon
    */
   public static Button createSvgButton(String icon, String tooltip, EventHandler eh) {
      // The icon is 24 px on a button at least 40 x 40. Unlike createButton, any non-null tooltip
      // is attached, even a blank one, and the handler is set even when eh is null.
      Button n = new Button("", new ThemisFxIcon(icon, 24));
      n.setMinWidth(40);
      n.setMinHeight(40);
      n.setOnAction(eh);
      if (tooltip != null) {
         n.setTooltip(new Tooltip(tooltip));
      }
      // This uses the unstyled 5 px margin layout, so no font style is applied.
      setLayout(n);
      return n;
   }

   /**
    * Create a ToggleButton with specific style
    */
   public static ToggleButton createToggleButton(String txt, boolean sel, ToggleGroup g, EventHandler eh) {
      ToggleButton n = new ToggleButton(txt);
      n.setToggleGroup(g);
      n.setSelected(sel);
      n.setOnAction(eh);
      n.setMinHeight(MIN_HEIGHT);
      setLayout(n, STYLE_TEXT);
      return n;
   }

   /**
    * Create a ListView with specific style
    */
   public static ListView createListView(ArrayList values, Object sel) {
      ListView n = new ListView();
      if (values != null) {
         n.getItems().addAll(values);
      }
      // One value is preselected before multiple selection is switched on, and switching the mode
      // keeps that selection.
      if (sel != null && values != null && values.contains(sel)) {
         n.getSelectionModel().select(sel);
      }
      n.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
      // The list is capped at 120 px high, so longer lists scroll.
      n.setMaxHeight(120);
      setLayout(n, STYLE_TEXT);
      return n;
   }

   /**
    * Create a Pane and set Themis layout parameters
    */
   public static Pane createPane(Node... nodes) {
      // Pane does not lay out its children, so they keep whatever positions they are given.
      Pane p = new Pane(nodes);
      setLayout(p);
      return p;
   }

   /**
    * Create a VBox
    */
   public static VBox createVBox(Node... nodes) {
      VBox p = new VBox();
      p.setSpacing(5);
      p.setAlignment(Pos.TOP_LEFT);
      if (nodes != null) {
         p.getChildren().addAll(nodes);
      }
      return p;
   }

   /**
    * Create an HBox
    */
   public static HBox createHBox(Node... nodes) {
      HBox p = new HBox();
      p.setSpacing(5);
      p.setAlignment(Pos.TOP_LEFT);
      if (nodes != null) {
         p.getChildren().addAll(nodes);
      }
      return p;
   }
   
   /**
    * Create a Region to use as a spacer of fixed minimum width and height
    */
   public static Region createSpacer(double size) {
      Region spacer = new Region();
      spacer.setMinHeight(size);
      spacer.setMinWidth(size);
      return spacer;
   }
   
   /**
    * Create a Region to use as a spacer growing horizontally in an HBox
    */
   public static Region createHorizontalSpacer() {
      Region r = new Region();
      // The spacer takes all spare width in an HBox and pushes the nodes after it to the right
      // edge.
      HBox.setHgrow(r, Priority.ALWAYS);
      return r;
   }

   /**
    * Create a Region to use as a spacer growing vertically in a VBox
    */
   public static Region createVerticalSpacer() {
      Region r = new Region();
      VBox.setVgrow(r, Priority.ALWAYS);
      return r;
   }
   
   /**
    * Create a FlowPane
    */
   public static FlowPane createFlowPane(Node... nodes) {
      FlowPane p = new FlowPane();
      p.setHgap(5);
      if (nodes != null) {
         p.getChildren().addAll(nodes);
      }
      return p;
   }

   /**
    * Create a GridPane
    */
   public static GridPane createGridPane () {
      return new GridPane();
   }

   /** 
    * Define layout constraints with 2 columns
    */
   public static void setTwoColumnConstraints(GridPane root) {
    
      // First column is for labels
      ColumnConstraints cLabel = new ColumnConstraints();
      // The label column keeps its content's preferred width and never grows, so the field column
      // receives all extra width.
      cLabel.setHalignment(HPos.LEFT);

      cLabel.setMinWidth(Region.USE_PREF_SIZE);
      cLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cLabel.setMaxWidth(Region.USE_PREF_SIZE);
      cLabel.setHgrow(Priority.NEVER);
      cLabel.setFillWidth(false);

      ColumnConstraints cField = new ColumnConstraints();
      cField.setMinWidth(Region.USE_COMPUTED_SIZE);
      cField.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cField.setMaxWidth(Double.MAX_VALUE);
      cField.setHgrow(Priority.ALWAYS);
      cField.setFillWidth(true);

      root.getColumnConstraints().addAll(cLabel, cField);
   }

   /** 
    * Define layout constraints with 3 columns, last column is for buttons
    */
   public static void setThreeColumnConstraints(GridPane root) {
       
      // First column is for labels
      ColumnConstraints cLabel = new ColumnConstraints();
      cLabel.setHalignment(HPos.LEFT);

      cLabel.setMinWidth(Region.USE_COMPUTED_SIZE);
      cLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
      // The maximum equals the preferred width, as in the two-column setup.
      cLabel.setMaxWidth(Region.USE_PREF_SIZE);
      cLabel.setHgrow(Priority.NEVER);
      cLabel.setFillWidth(false);

      ColumnConstraints cField = new ColumnConstraints();
      cField.setMinWidth(Region.USE_COMPUTED_SIZE);
      cField.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cField.setMaxWidth(Double.MAX_VALUE);
      cField.setHgrow(Priority.ALWAYS);
      cField.setFillWidth(true);

      ColumnConstraints cButton = new ColumnConstraints();
      cButton.setHgrow(Priority.NEVER);
      cButton.setMinWidth(Region.USE_COMPUTED_SIZE);
      cButton.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cButton.setMaxWidth(Region.USE_COMPUTED_SIZE);
      cButton.setHgrow(Priority.NEVER);
      cButton.setHalignment(HPos.RIGHT);
      cButton.setFillWidth(false);

      root.getColumnConstraints().addAll(cLabel, cField, cButton);
   }

   /** 
    * Define layout constraints with 4 columns, last two columns are for buttons
    */
   public static void setFourColumnConstraints(GridPane root) {
       
      // First column is for labels
      ColumnConstraints cLabel = new ColumnConstraints();
      cLabel.setHalignment(HPos.LEFT);

      cLabel.setMinWidth(Region.USE_COMPUTED_SIZE);
      cLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cLabel.setMaxWidth(Region.USE_PREF_SIZE);
      cLabel.setHgrow(Priority.NEVER);
      cLabel.setFillWidth(false);

      ColumnConstraints cField = new ColumnConstraints();
      cField.setMinWidth(Region.USE_COMPUTED_SIZE);
      cField.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cField.setMaxWidth(Double.MAX_VALUE);
      cField.setHgrow(Priority.ALWAYS);
      cField.setFillWidth(true);

      ColumnConstraints cButton = new ColumnConstraints();
      cButton.setHgrow(Priority.NEVER);
      cButton.setMinWidth(Region.USE_COMPUTED_SIZE);
      cButton.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cButton.setMaxWidth(Region.USE_COMPUTED_SIZE);
      cButton.setHgrow(Priority.NEVER);
      cButton.setHalignment(HPos.RIGHT);
      cButton.setFillWidth(false);

      // One cButton object backs both button columns, so changing it later changes both columns.
      root.getColumnConstraints().addAll(cLabel, cField, cButton, cButton);
   }

   /** 
    * Define layout constraints for a size-fixed column (usually a label)
    */
   public static ColumnConstraints getColumnConstraintsLabel() {
      ColumnConstraints cLabel = new ColumnConstraints();
      cLabel.setHalignment(HPos.LEFT);
      cLabel.setMinWidth(Region.USE_COMPUTED_SIZE);
      cLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cLabel.setMaxWidth(Region.USE_PREF_SIZE);
      cLabel.setHgrow(Priority.NEVER);
      cLabel.setFillWidth(false);
      return cLabel;
   }   
   
   /** 
    * Define layout constraints for a growing field column
    */
   public static ColumnConstraints getColumnConstraintsField() {
      ColumnConstraints cField = new ColumnConstraints();
      cField.setMinWidth(Region.USE_COMPUTED_SIZE);
      cField.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cField.setMaxWidth(Double.MAX_VALUE);
      cField.setHgrow(Priority.ALWAYS);
      cField.setFillWidth(true);
      return cField;
   }

   /** 
    * Define layout constraints for a non-growing, right-aligned button column
    */
   public static ColumnConstraints getColumnConstraintsButton() {
      ColumnConstraints cButton = new ColumnConstraints();
      cButton.setHgrow(Priority.NEVER);
      cButton.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cButton.setMaxWidth(Region.USE_COMPUTED_SIZE);
      cButton.setHalignment(HPos.RIGHT);
      // Unlike the button columns in the three- and four-column setups, fill width is on here and
      // the minimum width is left at its default.
      cButton.setFillWidth(true);
      return cButton;
   }

   public static ColumnConstraints getColumnConstraintsPercent(double percent) {
      ColumnConstraints result = new ColumnConstraints();
      result.setHgrow(Priority.ALWAYS);
      result.setMaxWidth(Double.MAX_VALUE);
      // percent is a share of the grid's width and, when positive, overrides the column's min,
      // pref and max. For example, two columns at 50 split the width equally.
      result.setPercentWidth(percent);
      return result;
   }

   /**
    * ROW CONSTRAINTS
    */
   public static RowConstraints getRowConstraints() {
      // The arguments are min, pref and max height, vgrow, vertical alignment, and fillHeight.
      return new RowConstraints(
         Region.USE_COMPUTED_SIZE, 
         Region.USE_COMPUTED_SIZE, 
         Region.USE_COMPUTED_SIZE, 
         Priority.NEVER, VPos.CENTER, false);
   }

   public static RowConstraints getRowConstraintsExpand() {
      RowConstraints rc = new RowConstraints();
      rc.setVgrow(Priority.ALWAYS);
      rc.setMaxHeight(Double.MAX_VALUE);
      // -1 leaves percentage sizing off, so the row takes spare height through vgrow.
      rc.setPercentHeight(-1);
      return rc;
   }
   
   /**
    * Create GridPane with one column and auto row height
    */
   public static GridPane createOneColumnGridPane() {
      GridPane gridPane = new GridPane();
      gridPane.setHgap(0);
      gridPane.setVgap(0);
      ColumnConstraints cc = new ColumnConstraints();
      cc.setFillWidth(true);
      cc.setHgrow(Priority.ALWAYS);
      cc.setHalignment(HPos.LEFT);
      cc.setMinWidth(Region.USE_COMPUTED_SIZE);
      cc.setPrefWidth(Region.USE_COMPUTED_SIZE);
      cc.setMaxWidth(Region.USE_COMPUTED_SIZE);
      // A percent width of 0 or less disables percentage sizing for the column.
      cc.setPercentWidth(0);
      gridPane.getColumnConstraints().add(cc);
      RowConstraints rc = new RowConstraints();
      rc.setMinHeight(Region.USE_COMPUTED_SIZE);
      rc.setPrefHeight(Region.USE_COMPUTED_SIZE);
      rc.setMaxHeight(Region.USE_COMPUTED_SIZE);
      rc.setPercentHeight(Region.USE_COMPUTED_SIZE);
      rc.setVgrow(Priority.NEVER);
      rc.setValignment(VPos.TOP);
      return gridPane;
   }

   /**
    * Create GridPane with a label column and a growing node column
    */
   public static GridPane createTwoColumnGridPane() {
      GridPane gridPane = new GridPane();

      ColumnConstraints ccLabel = new ColumnConstraints();
      ccLabel.setFillWidth(false);
      ccLabel.setHgrow(Priority.NEVER);
      ccLabel.setHalignment(HPos.LEFT);
      ccLabel.setMinWidth(Region.USE_COMPUTED_SIZE);
      ccLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
      ccLabel.setMaxWidth(Region.USE_COMPUTED_SIZE);
      ccLabel.setPercentWidth(0);
      gridPane.getColumnConstraints().add(ccLabel);
      
      ColumnConstraints ccNode = new ColumnConstraints();
      ccNode.setFillWidth(true);
      ccNode.setHgrow(Priority.ALWAYS);
      ccNode.setHalignment(HPos.LEFT);
      ccNode.setMinWidth(Region.USE_COMPUTED_SIZE);
      ccNode.setPrefWidth(Region.USE_COMPUTED_SIZE);
      ccNode.setMaxWidth(Region.USE_COMPUTED_SIZE);
      // Region.USE_COMPUTED_SIZE is -1 here, which likewise disables percentage sizing.
      ccNode.setPercentWidth(Region.USE_COMPUTED_SIZE);
      gridPane.getColumnConstraints().add(ccNode);
      
      RowConstraints rc = new RowConstraints();
      rc.setMinHeight(Region.USE_COMPUTED_SIZE);
      rc.setPrefHeight(Region.USE_COMPUTED_SIZE);
      rc.setMaxHeight(Region.USE_COMPUTED_SIZE);
      rc.setPercentHeight(Region.USE_COMPUTED_SIZE);
      rc.setVgrow(Priority.NEVER);
      rc.setValignment(VPos.TOP);
      return gridPane;
   }

   /**
    * Create an HBox containing a Label and an infoicon, displaying the given text on mouseover
   */
   public static HBox createLabelWithInfoPopup (String label, String tooltip) {
      return createLabelWithInfoPopup(label, tooltip, STYLE_TEXT);
   }

   /**
    * Create an HBox containing a Label and an infoicon, displaying the given text on mouseover
   */
   public static HBox createLabelWithInfoPopup (String label, String tooltip, String style) {
      HBox bxLabel = new HBox();
      bxLabel.setPadding(new Insets(5));
      bxLabel.setAlignment(Pos.CENTER_LEFT);
      
      Label n = createLabel(label, style);
      n.setMaxWidth(Double.MAX_VALUE);
      HBox.setHgrow(n, Priority.ALWAYS);
      
      GridPane.setHgrow(bxLabel, Priority.ALWAYS);
      bxLabel.getChildren().add(n);

      // The info icon and tooltip are added only for non-blank text. Otherwise the box holds just
      // the label.
      if (tooltip != null && !tooltip.trim().isEmpty()) {
         Label lblInfo = new Label("");
         Tooltip tt = new Tooltip(tooltip);
         // The tooltip wraps at 300 px and uses the default text style.
         tt.setMaxWidth(300);
         tt.setWrapText(true);
         tt.setStyle(STYLE_TEXT);
         lblInfo.setGraphic(new ThemisFxIcon(ThemisFxIcon.HELP_CIRCLE, 16));
         lblInfo.setOnMouseEntered((event) -> {
            // The icon switches to an orange version while hovered, and the exit handler restores
            // it.
            lblInfo.setGraphic(new ThemisFxIcon(ThemisFxIcon.HELP_CIRCLE, Color.ORANGE, 16));
            double xPos = lblInfo.localToScreen(0, 0).getX() - tt.getWidth() - 10;
            double yPos = event.getScreenY() + 10;
            // The tooltip is shown by hand to the left of the pointer, at x = pointer x - 300 - 10
            // and y = pointer y + 10. A pointer at (800, 400) shows it at (490, 410). It is never
            // installed on the label, so the exit handler must hide it.
            tt.show(lblInfo, event.getScreenX() - tt.getMaxWidth() - 10, event.getScreenY() + 10);
         });
         lblInfo.setOnMouseExited((event) -> {
            lblInfo.setGraphic(new ThemisFxIcon(ThemisFxIcon.HELP_CIRCLE, 16));
            tt.hide();
         });
         
         // The spacer pushes the info icon to the box's right edge.
         bxLabel.getChildren().addAll(createHorizontalSpacer(), lblInfo);
      }
      return bxLabel;
   }
   
   public static Button createMenuButton(MenuItem ...items) {
      return createMenuButton(null, Arrays.asList(items));
   }

   public static Button createMenuButton(List<MenuItem> items) {
      return (createMenuButton(null, items));
   }
   
   public static Button createMenuButton(String label, List<MenuItem> items) {
      // Result will be the button which contains the menu
      Button result = new Button(label);
      result.setGraphic(new ThemisFxIcon(ThemisFxIcon.MENU, 14));
      ContextMenu contextMenu = new ContextMenu();
      contextMenu.getItems().addAll(items);

      // Each click toggles the menu. It opens at the button's left edge, one button height below
      // its top, which puts it directly under the button.
      result.setOnAction((event) -> {
         if (contextMenu.isShowing()) {
            contextMenu.hide();
         } else {
            // The local top-left corner is converted to screen coordinates, because
            // ContextMenu.show takes screen positions.
            Point2D screenPosition = result.localToScreen(result.getBoundsInLocal().getMinX(), result.getBoundsInLocal().getMinY());
            contextMenu.show(result, screenPosition.getX(), screenPosition.getY() + result.getHeight());
         }
      });

      return result;
   }

}
