/*
 * Hosts a JavaFX scene in a Swing JDialog, as JavaFxSwingDialog does, but takes the dialog code as
 * a constructor argument and also uses it as the first title. Default and minimum sizes are fields
 * starting at 400x400 rather than abstract methods. There is no initializeDialog step, and
 * getParent throws no checked exception. show and close follow the same order: clamp and restore
 * the stored size, build the scene on the JavaFX thread, show on the Swing thread, then save the
 * size and location on close.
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

public abstract class JavaFxSwingDialog2 {

    final JDialog dlg;
    private final String code;

    /**
     * Only setSaved changes this flag and only isSaved reads it, so its meaning is up to callers.
     */
    boolean saved = false;
    /**
     * Both sizes are 400x400, so a dialog with nothing stored opens at 400x400 unless a subclass
     * replaces these fields.
     */
    Dimension defaultSize = new Dimension(400, 400);
    Dimension minimumSize = new Dimension(400, 400);
    
    public JavaFxSwingDialog2(String dialogCode, boolean resizable, boolean modal){
        code = dialogCode;
        // The code is the title until setTitle replaces it, and it stays the preference key either
        // way.
        dlg = new JDialog(THEMIS.getMainWindow(), code, modal);
        dlg.setIconImage(THEMIS.getDialogIcon());
        dlg.setResizable(resizable);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // code is assigned above, so the log already shows it. A subclass override of
        // getDialogCode would still run before its own fields are set.
        ThemisApplication.getInstance().getProject().getLogger().fine("FX/Swing Dialog '"+getDialogCode()+"' created");
    }
    public void setTitle(String t){
        dlg.setTitle(t);
    }
    public void setSaved(boolean f){
        saved = f;
    }
    public boolean isSaved(){
        return saved;
    }
    
    public void close(){
        preClose();
        
        ThemisApplication.getInstance().getProject().getLogger().fine("Closing FX/Swing Dialog '"+getDialogCode()+"' ...");
        THEMIS.saveWindowSizeAndLocation(getDialogCode(), dlg);
        dlg.dispose();

        ThemisApplication.getInstance().getProject().getLogger().fine("FX/Swing Dialog '"+getDialogCode()+"' closed");
    }
    
    public void show(){
        // size and preferences
        Dimension dimDefault = getDefaultSize();
        Dimension dimMinimum = getMinimumSize();
        // Example: a stored 600x350 with the 400x400 minimum becomes 600x400.
        Dimension windowSize = THEMIS.getWindowSize(getDialogCode(), ThemisApplication.getInstance());
        if(windowSize == null)
            windowSize = new Dimension(dimDefault.width, dimDefault.height);
        if(windowSize.height < dimMinimum.height)
            windowSize.height = dimMinimum.height;
        if(windowSize.width < dimMinimum.width)
            windowSize.width = dimMinimum.width;
        dlg.setSize(windowSize);
        dlg.setPreferredSize(windowSize);
        dlg.setMinimumSize(getMinimumSize());
        dlg.pack();
        dlg.setLocationRelativeTo(THEMIS.getMainWindow());

        ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' prepared ...");
        
        // create JFXPanel
        final JFXPanel jfxPanel = new JFXPanel();
        // This keeps the JavaFX runtime alive after a dialog's content goes away, so later
        // runLater tasks still run.
        Platform.setImplicitExit(false);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                    // A runtime exception here ends the JavaFX task before the Swing task is
                    // queued, so the dialog is never shown.
                    Parent parent = getParent();
                    ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' FXML loaded");
                    
                    jfxPanel.setScene(new Scene(parent));

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            ThemisApplication.getInstance().getProject().getLogger().fine("Showing FX Dialog '"+getDialogCode()+"' ...");
                            preShow();
                            
                            // This is queued after setScene, so the dialog opens with its content.
                            // For a modal dialog this call blocks until close.
                            dlg.setVisible(true);
                            
                            ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' done (run#2) ...");
                        }
                    });
                    
                    ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' done (run#1) ...");
            }
        });
        // The content pane is set synchronously, ahead of the queued tasks that make the dialog
        // visible.
        dlg.setContentPane(jfxPanel);
    }
    public String getDialogCode(){// used as preference key and window title
        return code;
    }
    public Dimension getDefaultSize(){// used only if no preferences exist for this dlg.
        return defaultSize;
    }
    public Dimension getMinimumSize(){
        return minimumSize;
    }
    public void preShow(){}
    public void preClose(){}
    public abstract Parent getParent();
}
