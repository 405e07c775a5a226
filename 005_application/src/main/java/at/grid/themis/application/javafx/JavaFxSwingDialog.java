/*
 * Hosts a JavaFX scene inside a Swing JDialog owned by the main window. Subclasses supply the
 * scene root, the dialog code, the sizes and the optional hooks. show sizes the dialog from the
 * size stored for its code, or from the default, and raises each side to the minimum. It builds
 * and initialises the scene on the JavaFX thread, then makes the dialog visible back on the Swing
 * event thread. close runs preClose and saves the size and location under the same code before
 * disposing the dialog.
 */
package at.grid.themis.application.javafx;

import at.grid.themis.application.THEMIS;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.Dimension;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public abstract class JavaFxSwingDialog {

    final JDialog dlg;
    private final String title;
    
    public JavaFxSwingDialog(String title, boolean resizable, boolean modal){
        this.title = title;
        dlg = new JDialog(THEMIS.getMainWindow(), title, modal);
        dlg.setIconImage(THEMIS.getDialogIcon());
        dlg.setResizable(resizable);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // getDialogCode runs here before any subclass constructor body, so it must not depend on
        // fields the subclass sets there.
        ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' created");
    }
    
    public void close(){
        preClose();
        
        ThemisApplication.getInstance().getProject().getLogger().fine("Closing FX Dialog '"+getDialogCode()+"' ...");
        // The size saved here under the dialog code is what show reads back through getWindowSize
        // the next time a dialog with that code opens.
        THEMIS.saveWindowSizeAndLocation(getDialogCode(), dlg);
        dlg.dispose();

        ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' closed");
    }
    
    public void show(){
        // size and preferences
        Dimension dimDefault = getDefaultSize();
        Dimension dimMinimum = getMinimumSize();
        // Null means nothing is stored for this code. Example: stored 300x500 with minimum 400x400
        // gives 400x500.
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
        // pack works from the preferred size just set, so the clamped size survives the layout.
        dlg.pack();
        dlg.setLocationRelativeTo(THEMIS.getMainWindow());

        ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' prepared ...");
        
        // create JFXPanel
        final JFXPanel jfxPanel = new JFXPanel();
        // Without this, closing the last JavaFX content could end the JavaFX runtime, and later
        // dialogs' runLater tasks would not run.
        Platform.setImplicitExit(false);
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // getParent runs before initializeDialog on the JavaFX application thread, so
                    // initializeDialog can use the loaded content.
                    Parent fxml = getParent();
                    ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' FXML loaded");
                    initializeDialog();
                    ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' FXML initialised");
                    
                    jfxPanel.setScene(new Scene(fxml));

                    // Visibility is handed back to the Swing thread only after the scene is set.
                    // For a modal dialog setVisible blocks until it closes.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            ThemisApplication.getInstance().getProject().getLogger().fine("Showing FX Dialog '"+getDialogCode()+"' ...");
                            preShow();
                            
                            dlg.setVisible(true);
                            
                            ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' done (run#2) ...");
                        }
                    });
                    
                    ThemisApplication.getInstance().getProject().getLogger().fine("FX Dialog '"+getDialogCode()+"' done (run#1) ...");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
        // This runs at once on the calling thread, while showing waits for two queued tasks, so
        // the panel is in place before the dialog appears.
        dlg.setContentPane(jfxPanel);
    }
    public abstract void initializeDialog();
    public abstract String getDialogCode();// used as preference key
    public abstract Dimension getDefaultSize();// used only if no preferences exist for this dlg.
    public abstract Dimension getMinimumSize();
    public void preShow(){}
    public void preClose(){}
    public abstract Parent getParent() throws IOException;
}
