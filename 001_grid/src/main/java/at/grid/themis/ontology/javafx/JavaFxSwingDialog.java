/*
 * Hosts a JavaFX node inside a modal Swing JDialog through a JFXPanel. The constructor creates the
 * panel and, on the JavaFX thread, its scene with a VBox root; setContent later swaps that root's
 * single child on the same thread. show builds a new dialog on each call, resolves its title from
 * project resource texts, applies the size stored under the dialog code and blocks until the
 * dialog closes. Closing stores the size again and disposes the window.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.util.ImageHelper;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class JavaFxSwingDialog {

    /**
     * Key for both the title lookup and the stored window size; if null, the title is empty.
     */
    final String dialogCode;
    private JDialog swingDialog;
    private VBox root;
    private Scene scene;
    private JFXPanel fxPanel;
    private Dimension minimumSize = new Dimension(400, 400);
    private java.awt.Dimension currentSize = new java.awt.Dimension(400, 400);
    private boolean resizeable = true;

    public JavaFxSwingDialog(String dialogCode, int minWidth, int minHeight) {
        this.dialogCode = dialogCode;
        minimumSize.setSize(minWidth, minHeight);
        fxPanel = new JFXPanel();
        // Keeps the JavaFX runtime alive after this dialog's scene goes away, so later JavaFX
        // windows can still open.
        Platform.setImplicitExit(false);
        // The scene must be created on the JavaFX thread. runLater runs tasks in the order they
        // are posted, so a later setContent finds root already set.
        Platform.runLater(() -> {
            this.root = new VBox();
            this.scene = new Scene(root);
            fxPanel.setScene(scene);
        });
    }

    public JavaFxSwingDialog setContent(Node content) {
        // Grow priorities let the content fill the dialog both ways as it is resized.
        HBox.setHgrow(content, Priority.ALWAYS);
        VBox.setVgrow(content, Priority.ALWAYS);
        Platform.runLater(() -> {
            this.root.getChildren().clear();
            this.root.getChildren().add(content);
        });
        return this;
    }

    public synchronized void show() {
        String t;
        if (this.dialogCode == null) {
            t = "";
        } else {
            t = ThemisApplication.getInstance().getProject().getResourceText(dialogCode);
            // If the lookup returns its own key, no text was found, so the fallback key is tried.
            // If that also comes back unresolved, still holding "dialog." and ".title", the bare
            // code is used: code "export" with no entries gives the title "export".
            if (dialogCode.equals(t)) {
                t = ThemisApplication.getInstance().getProject().getResourceText("dialog." + dialogCode + ".title");
                if (t.contains("dialog.") && t.contains(".title")) {
                    t = dialogCode;
                }
            }
        }
        // Application modal, so setVisible below blocks the calling thread until the dialog is
        // closed.
        swingDialog = new JDialog(null, t, Dialog.ModalityType.APPLICATION_MODAL);
        swingDialog.setResizable(resizeable);
        swingDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Also runs close when the user closes the window, so the size is saved however the dialog
        // ends.
        swingDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                close();
            }
        });
        try {
            // If the icon cannot be read, the dialog keeps the default icon.
            Image image = ImageHelper.loadImage(JavaFxSwingDialog.class.getResource("/at/grid/themis/ontology/javafx/media/themis.gif"));
            swingDialog.setIconImage(image);
        } catch (IOException e1) {
            // ignore
        }
        swingDialog.add(fxPanel);

        // The size comes from the value stored for this dialog code, with the minimum dimensions
        // passed in.
        currentSize = ThemisUtil.getWindowSize(dialogCode, (int) minimumSize.getWidth(), (int) minimumSize.getHeight(), ThemisApplication.getInstance());
        swingDialog.setSize(currentSize);
        swingDialog.setPreferredSize(currentSize);
        swingDialog.setMinimumSize(minimumSize);
        swingDialog.setLocationRelativeTo(null);
        // pack sizes the window from the preferred size set just above.
        swingDialog.pack();
        swingDialog.setVisible(true);
    }

    public JavaFxSwingDialog close() {
        ThemisApplication.getInstance().getProject().getLogger().fine("Closing FX/Swing Dialog '" + this.dialogCode + "' ...");
        ThemisUtil.setWindowSize(dialogCode, swingDialog.getSize(), ThemisApplication.getInstance());
        swingDialog.dispose();
        ThemisApplication.getInstance().getProject().getLogger().fine("FX/Swing Dialog '" + this.dialogCode + "' closed");
        return this;
    }

    public Scene getScene() {
        return this.scene;
    }

    public JavaFxSwingDialog setResizeable(boolean resizeable) {
        this.resizeable = resizeable;
        return this;
    }

    public boolean isShown() {
        // Valid only after show, which creates the dialog.
        return this.swingDialog.isVisible();
    }

}
