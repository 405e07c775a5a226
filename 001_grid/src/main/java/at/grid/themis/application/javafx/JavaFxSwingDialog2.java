/*
 * Shows a JavaFX scene inside a Swing JDialog owned by the main window. The constructor creates
 * the dialog and titles it from the project resource "dialog.<code>.title". show() sizes the
 * dialog from a stored size or the default, raised to the minimum. It then builds the scene from
 * the subclass's getParent() on the FX thread and makes the dialog visible back on the Swing
 * thread after preShow(). close() runs preClose(), stores the size and location under the dialog
 * code and disposes the dialog.
 */
package at.grid.themis.application.javafx;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.Dimension;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Very Flexible variant of showing JavaFX in a Swing Dialog.!
 */
public abstract class JavaFxSwingDialog2 {

    /**
     * Key for both the title resource and the stored window size and location.
     */
    private final String code;
    final JDialog dlg;
    /**
     * Changed only through setSaved; close() leaves it as it is, so callers can read it after
     * closing.
     */
    boolean saved = false;
    Dimension defaultSize = new Dimension(400,400);
    Dimension minimumSize = new Dimension(400,400);

    public JavaFxSwingDialog2(String dialogCode, boolean resizable, boolean modal) {
        this.code = dialogCode;
        dlg = new JDialog(THEMIS.getMainWindow(), code, modal);
        dlg.setTitle(ThemisApplication.getInstance().getProject().getResourceText("dialog." + code + ".title"));
        dlg.setIconImage(THEMIS.getDialogIcon());
        dlg.setResizable(resizable);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        ThemisApplication.getInstance().getProject().getLogger().fine("FX/Swing Dialog '" + getDialogCode() + "' created");
    }

    public void setTitle(String t) {
        dlg.setTitle(t);
    }

    public void setSaved(boolean f) {
        this.saved = f;
    }

    public boolean isSaved() {
        return saved;
    }

    public void close() {
        preClose();
        ThemisApplication.getInstance().getProject().getLogger().fine("Closing FX/Swing Dialog '" + getDialogCode() + "' ...");
        // Stored before dispose so that a later show() with the same code restores this size.
        THEMIS.saveWindowSizeAndLocation(getDialogCode(), dlg);
        dlg.dispose();
        ThemisApplication.getInstance().getProject().getLogger().fine("FX/Swing Dialog '" + getDialogCode() + "' closed");
    }

    public void show() {
        Dimension dimDefault = getDefaultSize();
        Dimension dimMinimum = getMinimumSize();
        Dimension windowSize = THEMIS.getWindowSize(getDialogCode(), ThemisApplication.getInstance());
        // A new Dimension is made here, so the shared defaultSize object is not changed by the
        // clamping below.
        if (windowSize == null)
            windowSize = new Dimension(dimDefault.width, dimDefault.height);
        // Each side is raised separately: stored 300x500 with minimum 400x400 gives 400x500.
        if (windowSize.height < dimMinimum.height)
            windowSize.height = dimMinimum.height;
        if (windowSize.width < dimMinimum.width)
            windowSize.width = dimMinimum.width;

        dlg.setSize(windowSize);
        dlg.setPreferredSize(windowSize);
        dlg.setMinimumSize(getMinimumSize());
        dlg.pack();
        dlg.setLocationRelativeTo(THEMIS.getMainWindow());

        ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '" + getDialogCode() + "' prepared ...");

        // Creating a JFXPanel starts the JavaFX toolkit, which Platform.runLater needs.
        final JFXPanel jfxPanel = new JFXPanel();
        // Keeps the JavaFX runtime running after its last window closes, so later dialogs can
        // still build scenes.
        Platform.setImplicitExit(false);
        Platform.runLater(new java.lang.Runnable() {

            @Override
            public void run() {
                Parent parent = JavaFxSwingDialog2.this.getParent();
                ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '" + getDialogCode() + "' FXML loaded");
                jfxPanel.setScene(new Scene(parent));
                // Visibility waits until the scene is set; for a modal dialog setVisible blocks
                // this Swing task until the dialog closes.
                SwingUtilities.invokeLater(new java.lang.Runnable() {

                    @Override
                    public void run() {
                        ThemisApplication.getInstance().getProject().getLogger().fine("Showing FX Dialog '" + getDialogCode() + "' ...");
                        preShow();
                        dlg.setVisible(true);
                        ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '" + getDialogCode() + "' done (run#2) ...");
                    }
                });
                ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '" + getDialogCode() + "' done (run#1) ...");

            }
        });

        // Runs on the caller's thread, usually before the scene exists.
        dlg.setContentPane(jfxPanel);
    }

    /**
     * Called on the JavaFX thread, once per show().
     */
    public abstract javafx.scene.Parent getParent();

    public String getDialogCode() {
        return code;
    }

    public Dimension getDefaultSize() {
        return defaultSize;
    }

    public Dimension getMinimumSize() {
        return minimumSize;
    }

    public void preShow() {
    }
    
    public void preClose()
    {
    }
}
