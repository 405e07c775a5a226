/*
 * Adapts a NetBeans ProgressHandle to the ProgressHandler interface, either wrapping a supplied
 * handle or creating one with a display name. Progress calls are clamped so the reported step
 * stays below the work-unit count and never moves backwards. The last text is remembered so a
 * step-only update can reuse it.
 */
package at.grid.themis.application.api;

import at.grid.util.ProgressHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;

public class ThemisProgressHandler implements ProgressHandler {

    ProgressHandle p;

    String currentText = "";
    int workunits;
    int laststep = 0;

    public ThemisProgressHandler(String displayName, int workunits) {
        this(displayName);
        this.workunits = workunits;
    }
    public ThemisProgressHandler(ProgressHandle ph) {
        p = ph;
    }

    public ThemisProgressHandler(String displayName) {
        p = ProgressHandleFactory.createHandle(displayName, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });

    }

    @Override
    public void switchToDeterminate(int workunits) {
        this.workunits = workunits;
        p.switchToDeterminate(workunits);
    }

    public void done() {
        p.finish();
    }
    
    public void doneWithConfirm(String info) {
        p.finish();
        Dialogs.getInstance().showConfirmDialog(info);
    }    

    public ProgressHandle getProgressHandle() {
        return p;
    }

    @Override
    public void progress(String t, int step) {
        // With workunits 10, step 12 becomes 9, and after laststep 5 a later step 3 is reported as
        // 5. Before any work-unit count is set, workunits is 0, so step 4 becomes -1 and is then
        // raised to laststep 0.
        if (step >= workunits) {
            step = workunits-1;
        }
        if (step < laststep) {
            step = laststep;
        }
        try {
            p.progress(t, step);
        }catch (Exception e){
            // progress errors are ignored
        }
        currentText = t;
        laststep = step;
    }

    public void setDisplayName(String n) {
        p.setDisplayName(n);
    }

    public void progress(int step) {
        progress(currentText, step);
    }

}
