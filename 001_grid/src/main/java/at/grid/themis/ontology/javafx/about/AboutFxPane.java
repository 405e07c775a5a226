package at.grid.themis.ontology.javafx.about;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.javafx.JavaFxFactory;

import java.util.Calendar;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * About pane showing logo, version, copyright, contact information and a QR code.
 *
 */

public class AboutFxPane extends VBox {

  public AboutFxPane() {
    populate();
  }

  private void populate() {
    {
      setPadding(new Insets(16.0));
      setSpacing(16.0);
      // A value of -1 is Region.USE_COMPUTED_SIZE, so the box is sized from its children rather
      // than given a fixed size.
      setPrefHeight(-1.0);
      setPrefWidth(-1.0);
      setAlignment(Pos.TOP_CENTER);
    }
    Image logoImage = new Image(AboutFxPane.class.getResourceAsStream("media/logo.jpg"));
    ImageView logo = new ImageView();
    {
      logo.setPreserveRatio(true);
      // Because preserveRatio is set, the height follows from the 300-pixel width and the image's
      // aspect ratio.
      logo.setFitWidth(300);
      logo.setImage(logoImage);
    }
    getChildren().add(logo);

    HBox infoBox = new HBox();
    {
      infoBox.setSpacing(16.0);
      infoBox.setPrefHeight(-1.0);
      infoBox.setPrefWidth(-1.0);
      infoBox.setAlignment(Pos.CENTER);
    }
    // The info row takes any extra vertical space in the pane, so the logo keeps its natural
    // height.
    VBox.setVgrow(infoBox, Priority.ALWAYS);
    // texbox
    VBox textBox = new VBox();
    {
      textBox.setSpacing(16.0);
      textBox.setPrefHeight(-1.0);
      textBox.setPrefWidth(-1.0);
      textBox.setAlignment(Pos.CENTER_LEFT);
      textBox.setFillWidth(true);
    }
    // The text column absorbs extra horizontal space, which keeps the QR code pushed against the
    // right edge.
    HBox.setHgrow(textBox, Priority.ALWAYS);
    // version label
    Label versionLabel = new Label("THEMIS Version " + ThemisProject.VERSION);
    versionLabel.setStyle("-fx-text-fill: grey");

    textBox.getChildren().add(versionLabel);
    // copyright label
    ThemisApplication app = ThemisApplication.getInstance();
    final Calendar cal;
    cal = Calendar.getInstance(app.getTimeZone(), app.getLocale());
    cal.setTime(new java.util.Date());
    int curYear = cal.get(Calendar.YEAR);

    Label copyrightLabel = new Label("Copyright \u00a9; 2010 - " + curYear + " Example Vendor");
    textBox.getChildren().add(copyrightLabel);
    // contact information
    GridPane contactGrid = new GridPane();
    {
      contactGrid.setHgap(10.0);
      HBox.setHgrow(contactGrid, Priority.ALWAYS);
    }
    ColumnConstraints cc1 = new ColumnConstraints();
    {
      // The first column holds the headings. It keeps its computed width and never grows, while
      // the second column takes all remaining width and may stretch without limit.
      cc1.setFillWidth(false);
      cc1.setHgrow(Priority.NEVER);
      cc1.setMinWidth(-1.0);
      cc1.setPrefWidth(-1.0);
      cc1.setMaxWidth(-1.0);
      cc1.setPercentWidth(-1.0);
    }
    contactGrid.getColumnConstraints().add(cc1);

    ColumnConstraints cc2 = new ColumnConstraints();
    {
      cc2.setFillWidth(true);
      cc2.setHgrow(Priority.ALWAYS);
      cc2.setMinWidth(-1.0);
      cc2.setPrefWidth(-1.0);
      cc2.setMaxWidth(Double.MAX_VALUE);
      cc2.setPercentWidth(-1.0);
    }
    contactGrid.getColumnConstraints().add(cc2);

    Label telHeadingLabel = JavaFxFactory.createLabel("Telefon");
    Label telLabel = new Label("+1 555 0100");
    // Each row puts a heading made by JavaFxFactory next to a plain value label. Row indices 0 to
    // 2 fix the display order.
    contactGrid.addRow(0, telHeadingLabel, telLabel);

    Label emailHeadingLabel = JavaFxFactory.createLabel("E-Mail");
    Label emailLabel = new Label("info@vendor.example");
    contactGrid.addRow(1, emailHeadingLabel, emailLabel);

    Label websiteHeadingLabel = JavaFxFactory.createLabel("Website");
    Label websiteLabel = new Label("www.vendor.example");
    contactGrid.addRow(2, websiteHeadingLabel, websiteLabel);
    textBox.getChildren().add(contactGrid);

    infoBox.getChildren().add(textBox);

    // QR code image
    Image qrCodeImage = new Image(AboutFxPane.class.getResourceAsStream("media/qr_code.png"));
    ImageView qrCode = new ImageView();
    {
      qrCode.setPreserveRatio(true);
      qrCode.setFitWidth(200);
      qrCode.setImage(qrCodeImage);
    }
    // The QR code is added after the text column, which places it to the right.
    infoBox.getChildren().add(qrCode);
    getChildren().add(infoBox);
  }
}
