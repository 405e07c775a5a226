/*
 * Shows a labelled figure as a rounded card. A vertical box stacks a small title label over a
 * large number label, inside a coloured rounded border with a matching fill. Callers can later
 * replace the title or the number text and change the number's font size. The number is held only
 * as label text.
 */
package at.grid.themis.fx.util;

import at.grid.themis.fx.ThemisFxFactory;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

public class NumberBoxFxPane extends VBox{
    private final Label lblTitle;
    private final Label lblNumber;

    public NumberBoxFxPane(String title, String number){
        // Defaults to a dark gray border on a light gray fill.
        this(title, number, Color.DARKGRAY, Color.LIGHTGREY);
    }

    public NumberBoxFxPane(String title, String number, Color borderColor, Color backgroundColor){
        // The 5 is the vertical gap in pixels between the title and number labels, and 20 pixels
        // of padding surround both.
        super(5);
        lblTitle = ThemisFxFactory.createLabel(title, "-fx-font-size: 11px;");
        lblNumber = ThemisFxFactory.createLabel(number, "-fx-font-size: 36px;");
        setAlignment(Pos.CENTER);
        setPadding(new Insets(20));
        getChildren().addAll(lblTitle, lblNumber);
        setBorder(new Border(new BorderStroke(borderColor, BorderStrokeStyle.SOLID, new CornerRadii(15), new BorderWidths(3))));
        // The border and the fill use the same 15-pixel corner radius, so the fill does not show
        // outside the rounded border corners.
        setBackground(new Background(new BackgroundFill(backgroundColor, new CornerRadii(15), Insets.EMPTY)));
    }

    public void setTitle(String title){
        lblTitle.setText(title);
    }

    public String getTitle(){
        return lblTitle.getText();
    }

    public void setNumber(String number){
        lblNumber.setText(number);
    }

    public void setNumber(int number){
        lblNumber.setText(String.valueOf(number));
    }

    public String getNumber(){
        return lblNumber.getText();
    }

    public void setNumberFontSize(double size){
        // Keeps the current font family and applies only the new size, so 48 gives a 48-point font
        // in the same family. Weight and posture fall back to the defaults of Font.font.
        lblNumber.setFont(Font.font(lblNumber.getFont().getFamily(), size));
    }
}
