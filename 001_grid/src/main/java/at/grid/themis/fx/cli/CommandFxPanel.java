/*
 * Provides a command console panel, with a text field for input and a text area for output. Each
 * entered line is recorded in a history, wrapped in a Command together with a terminal that
 * appends to the output area, and run by a ThemisCommand bound to the same terminal. The up and
 * down keys step through the history. populate and apply do nothing, and the dialog offers only a
 * close button.
 */
package at.grid.themis.fx.cli;

import at.grid.themis.fx.ThemisFxDialog;
import at.grid.themis.fx.ThemisFxFactory;
import at.grid.themis.fx.ThemisFxPanel;
import at.grid.themis.ontology.cli.ThemisCommand;
import at.grid.util.ProgressHandler;
import at.grid.util.cli.Command;
import at.grid.util.cli.Terminal;

import java.awt.Dimension;
import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class CommandFxPanel extends ThemisFxPanel {
    TextField fldInput = ThemisFxFactory.createTextField();

    TextArea fldOutput = ThemisFxFactory.createTextArea("");

    Terminal terminal = new TextAreaTerminal();

    ThemisCommand cmd = new ThemisCommand(terminal);

    /**
     * After each run, commandIndex points one past the last entry, so the first UP shows the
     * latest command.
     */
    ArrayList<String> commands = new ArrayList<>();
    int commandIndex = 0;

    Dimension panelMinimumSize = new Dimension(400, 400);

    @Override
    public ThemisFxPanel initialise() {
        fldInput.setOnKeyPressed(event -> {
            // Indices are clamped to the list. With history a, b and index 2, UP shows b, then a,
            // and further UP stays on a; DOWN likewise stops at the last entry rather than
            // returning to an empty field.
            if(event.getCode() == KeyCode.UP){
                if(!commands.isEmpty()) {
                    commandIndex--;
                    if (commandIndex < 0) commandIndex = 0;
                    if (commandIndex >= commands.size()) commandIndex = commands.size() - 1;
                    fldInput.setText(commands.get(commandIndex));
                }
                event.consume();
            }else if(event.getCode() == KeyCode.DOWN){
                if(!commands.isEmpty()) {
                    commandIndex++;
                    if (commandIndex < 0) commandIndex = 0;
                    if (commandIndex >= commands.size()) commandIndex = commands.size() - 1;
                    fldInput.setText(commands.get(commandIndex));
                }
            }
        });
        // Pressing Enter in the field and clicking the button both run executeCommand.
        fldInput.setOnAction(eh -> executeCommand());
        Label lblInput = ThemisFxFactory.createLabel("Befehl");
        Button btnExecute = ThemisFxFactory.createButton("Ausführen", eh -> executeCommand());
        HBox.setHgrow(fldInput, Priority.ALWAYS);
        HBox input = ThemisFxFactory.createHBox(lblInput, fldInput, btnExecute);
        VBox.setVgrow(fldOutput, Priority.ALWAYS);
        VBox root = ThemisFxFactory.createVBox(input, fldOutput);
        root.setPadding(new Insets(10));
        setContent(root);

        return this;
    }

    @Override
    public ThemisFxPanel populate(ProgressHandler ph) {
        return this;
    }

    @Override
    public boolean apply(ProgressHandler ph) {
        return true;
    }

    private void executeCommand(){
        String command = fldInput.getText();
        // Blank or whitespace-only input is neither recorded nor run; any other input is stored
        // untrimmed, duplicates included.
        if(command.trim().isEmpty())
            return;
        commands.add(command);
        commandIndex = commands.size();
        cmd.execute(new Command(terminal, command));
        fldInput.clear();
        // The empty display adds a blank line after the command's output.
        terminal.display("");
    }

    @Override
    public Dimension getPanelMinimumSize() {
        return panelMinimumSize;
    }


    @Override
    public void addDialogButtons(ThemisFxDialog dlg) {
        dlg.addCancelButton("Schließen");
    }


    class TextAreaTerminal implements Terminal {
        @Override
        public void display(String text) {
            // Prefixing a newline puts each text on its own line, and moving the caret to the end
            // follows the newest text.
            fldOutput.appendText("\n" + text);
            fldOutput.positionCaret(fldOutput.getText().length());
        }

        @Override
        public String getIdentification() {
            return "THEMIS";
        }
    }
}
