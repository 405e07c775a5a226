package at.grid.themis.application.api;

import at.grid.util.ProgressHandler;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;

public class ThemisProgressHandler implements ProgressHandler {
    ProgressHandle p;
    String currentText = ""; // this is only used in the progress(int) method:
                             // to just update the progress-bar
    int workunits;
    int laststep = 0;

    public ThemisProgressHandler(String displayname, int workunits) {
        this(displayname);
        this.workunits = workunits;
    }
    public ThemisProgressHandler(ProgressHandle ph) {
        p = ph;
    }

    public ThemisProgressHandler(String displayname) {
        p = ProgressHandleFactory.createHandle(displayname, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
    }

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

    public void progress(String t, int step) {
        // check if last step !
        if (step >= workunits) {
            step = workunits - 1;
        }
        if (step < laststep) {
            step = laststep;
        }
        try {
            p.progress(t, step);
        } catch (Exception e) {
        }
        currentText=t;
        this.laststep = step;
    }

    public void setDisplayName(String n) {
        p.setDisplayName(n);
    }

    public void progress(int step) {
        progress(currentText, step);
    }
}
