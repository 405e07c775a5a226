/*
 * Shows JavaFX content inside a modal Swing JDialog through a JFXPanel. The constructor creates
 * the panel and queues building the VBox root and Scene on the JavaFX thread. setContent queues
 * the swap of the root's child after that, so both run in call order. show resolves the title,
 * sizes the dialog from the size stored under dialogCode and blocks until the window closes. close
 * saves the current size back under the same code before disposing the dialog.
 */
package at.grid.themis.ontology.javafx;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.util.ImageHelper;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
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

/**
 * Container to create Swing Dialogues from JavaFX Content
 */
public class JavaFxSwingDialog {

    final String dialogCode;
    private JDialog swingDialog;
    private VBox root;
    private Scene scene;
    private JFXPanel fxPanel;
    /**
     * Both start at 400 x 400; the constructor overwrites minimumSize, and show replaces
     * currentSize with the stored size.
     */
    private Dimension minimumSize = new Dimension(400, 400);
    private Dimension currentSize = new Dimension(400, 400);
    private boolean resizeable = true;

    /**
     * Creates a new swing dialog for JavaFX Content
     *
     * @param dialogCode Dialogue ID
     * @param minWidth Minimal width
     * @param minHeight Minimal height
     */
    public JavaFxSwingDialog(String dialogCode, int minWidth, int minHeight) {
        this.dialogCode = dialogCode;
        this.minimumSize.setSize(minWidth, minHeight);

        fxPanel = new JFXPanel();
        // Keeps the JavaFX runtime alive when no JavaFX window remains, so runLater calls from
        // later dialogs still run.
        Platform.setImplicitExit(false);
        Platform.runLater(() -> {
            root = new VBox();
            scene = new Scene(root);
            fxPanel.setScene(scene);
        });
    }

    /**
     * Set main content
     *
     * @param content Content
     * @return self
     */
    public JavaFxSwingDialog setContent(Node content) {
        // The grow hints are set on the calling thread before the node is queued, so they are in
        // place when the root lays it out.
        HBox.setHgrow(content, Priority.ALWAYS);
        VBox.setVgrow(content, Priority.ALWAYS);

        Platform.runLater(() -> {
            root.getChildren().clear();
            root.getChildren().add(content);
        });
        return this;
    }

    Frame parentFrame = null;

    public JavaFxSwingDialog setParentFrame(Frame f) {
        parentFrame = f;
        return this;
    }

    /**
     * Shows the Dialog (blocks until close)
     */
    public synchronized void show() {

        // Get the title
        String t;
        if (dialogCode == null) {
            t = "";
        } else {

            // The code itself is tried first as a resource key. If the text comes back equal to
            // the code, "dialog.<code>.title" is tried. If that text still contains both "dialog."
            // and ".title", the bare code becomes the title.
            t = ThemisApplication.getInstance().getProject().getResourceText(dialogCode);
            if (dialogCode.equals(t)) {
                t = ThemisApplication.getInstance().getProject().getResourceText("dialog." + dialogCode + ".title");
                if (t.contains("dialog.") && t.contains(".title")) {
                    t = dialogCode;
                }
            }
        }

        // Application-modal, so setVisible at the end of show does not return until the dialog is
        // closed.
        swingDialog = new JDialog(parentFrame, t, Dialog.ModalityType.APPLICATION_MODAL);
        swingDialog.setResizable(resizeable);
        swingDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing through the window frame disposes the dialog and then calls close, so the size
        // is saved on that path as well.
        swingDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                close();
            }
        });

        try {
            // If the icon cannot be loaded, the IOException is dropped and the default icon stays.
            Image image = ImageHelper.loadImage(JavaFxSwingDialog.class.getResource("/at/grid/themis/ontology/javafx/media/themis.gif"));
            swingDialog.setIconImage(image);
        } catch (IOException ex) {
        }

        swingDialog.add(fxPanel);

        // The minimum size is passed along as the lower bound for the size stored under this
        // dialogCode.
        currentSize = ThemisUtil.getWindowSize(dialogCode, (int) minimumSize.getWidth(), (int) minimumSize.getHeight(),
                ThemisApplication.getInstance());
        swingDialog.setSize(currentSize);
        swingDialog.setPreferredSize(currentSize);
        swingDialog.setMinimumSize(minimumSize);
        swingDialog.setLocationRelativeTo(parentFrame);
        // pack sizes the window from its preferred size, which is why currentSize is also set as
        // the preferred size just before.
        swingDialog.pack();
        swingDialog.setVisible(true);
    }

    /**
     * Closes the swing Dialog
     *
     * @return self
     */
    public JavaFxSwingDialog close() {
        ThemisApplication.getInstance().getProject().getLogger().fine("Closing FX/Swing Dialog '" + dialogCode + "' ...");
        ThemisUtil.setWindowSize(dialogCode, swingDialog.getSize(), ThemisApplication.getInstance());
        swingDialog.dispose();
        ThemisApplication.getInstance().getProject().getLogger().fine("FX/Swing Dialog '" + dialogCode + "' closed");
        return this;
    }

    /**
     * Get the JavaFX Scene
     *
     * @return Scene
     */
    public Scene getScene() {
        return scene;
    }

    /**
     * Dialog resizeable?
     *
     * @param resizeable
     * @return self
     */
    public JavaFxSwingDialog setResizeable(boolean resizeable) {
        this.resizeable = resizeable;
        return this;
    }

    /**
     * swingDialog is only assigned in show, so show must have been called first.
     */
    public boolean isShown() {
        return swingDialog.isVisible();
    }
}
