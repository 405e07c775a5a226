/*
 * Starts a manually requested program update when the license includes maintenance and otherwise
 * does nothing. UpdateManager2 runs inside a NetBeans progress dialog with the progress handle
 * passed in. Any exception is logged as severe, printed and shown to the user in an error dialog.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.THEMIS;
import at.grid.themis.application.UpdateManager2;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import org.netbeans.api.progress.BaseProgressUtils;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressRunnable;

public final class UpdateThemisAction implements ActionListener {
    
    ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/Bundle");
    
    @Override
    public void actionPerformed(ActionEvent e) {      
        if (THEMIS.getLicense().hasMaintenance()) {
            ProgressRunnable<String> runner = new ProgressRunnable() {
                @Override
                public String run(ProgressHandle ph) {
                    try {
                        UpdateManager2 um = new UpdateManager2();
                        um.setManualUpdate(true);
                        um.execute(ph);
                    } catch (Exception e) {
                        ThemisApplication.getInstance().getProject().getLogger().severe("Error while updating: "+e.getMessage());
                        e.printStackTrace();
                        ThemisApplication.getInstance().getDialog().showErrorDialog("Fehler beim THEMIS Update", e);
                    }
                    return null;
                }
            };
            // showProgressDialogAndRun returns the runner's result, so this call waits until the
            // update run has finished while the download message is shown.
            BaseProgressUtils.showProgressDialogAndRun(runner, "Das Update wird heruntergeladen ...", true);
        }
    }
}
