/*
 * Wraps a CmsElement in a CmsElementPanel and shows it in a modal OK/Cancel dialog, saving the
 * element when the user confirms and it verifies. The instance form can also attach a
 * FolderObserver whose new files are fed into the panel's upload list, optionally shrinking JPEG
 * images first, and it records an edit log for observations. Window sizes are restored per element
 * code before display and stored afterwards. The static show methods do the same editing without
 * an observer or a log.
 */
package at.grid.themis.application.element;

import at.grid.cms.attribute.UploadAttribute;
import at.grid.cms.element.CmsElement;
import at.grid.cms.observer.FolderListener;
import at.grid.cms.observer.FolderObserver;
import at.grid.ontology.swing.CmsElementPanel;
import at.grid.ontology.swing.component.CmsListPanel;
import at.grid.themis.application.THEMIS;
import at.grid.themis.application.api.Dialogs;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisUtil;
import at.grid.util.Util;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;

public class ElementDialog {

    private CmsElement element;

    private UploadAttribute att;

    CmsElementPanel panel;

    /**
     * Null unless one of the observer constructors was used; show checks for null before starting
     * or stopping it.
     */
    FolderObserver observer;

    /**
     * When true, OK is treated like Cancel and the element is never updated or saved.
     */
    boolean readonly = false;

    ThemisApplication app = ThemisApplication.getInstance();

    public ElementDialog(CmsElement element) {
        this(element, false);
    }

    public ElementDialog(CmsElement element, boolean readonly) {

        this.element = element;
        this.readonly = readonly;

        panel = new CmsElementPanel(element);

    }

    public ElementDialog(CmsElement element, FolderObserver observer, String attribute) {
        this(element, observer, attribute, false);

    }

    public ElementDialog(CmsElement element, FolderObserver observer, String attribute, boolean readonly) {

        this(element, observer, attribute, readonly, 0);

    }

    /**
     * An imagesize of 0 disables JPEG resizing; the other constructors pass 0.
     */
    public ElementDialog(CmsElement element, FolderObserver observer, String attribute, boolean readonly, final int imagesize) {

        this.element = element;
        this.readonly = readonly;

        panel = new CmsElementPanel(element);


        att = null;
        this.observer = observer;
        // attribute types 15 and 16 are the upload attribute types
        if (element.getAttribute(attribute).isOfType(15) || element.getAttribute(attribute).isOfType(16)) {
            att = (UploadAttribute) element.getAttribute(attribute);
            // The listener is registered only for upload-typed attributes; for any other type the
            // observer is kept but gets no listener.
            observer.registerListener(new FolderListener() {

                public void onNewFiles(FolderObserver observer, ArrayList<String> filenames) {
                    JComponent comp = panel.getComponent(this, att.getCode());
                    if (comp instanceof CmsListPanel) {
                        for (String filename : filenames) {
                            // Only names ending in .jpg, ignoring case, are resized, and the
                            // result overwrites the original file in the observed folder.
                            if (filename.toLowerCase().endsWith(".jpg") && imagesize != 0) {
                                try {
                                    BufferedImage resizeImage = Util.resizeImage(ImageIO.read(new File(observer.getFolder(), filename)), imagesize);
                                    File outputfile = new File(observer.getFolder(), filename);
                                    ImageIO.write(resizeImage, "jpg", outputfile);
                                } catch (IOException e) {
                                }

                            }
                            ((CmsListPanel) comp).addUpload(new File(observer.getFolder(), filename));

                        }
                    }

                }
            });
        }
    }

    public boolean show() {

        Dimension windowsize = THEMIS.getWindowSize(element.getElementcode(), app);
        if (windowsize != null) {
            panel.setSize(windowsize);
            panel.setPreferredSize(windowsize);
        }

        String dlgTitle = this.element.getTitle();
        if (this.element.getTitle().contains("[]")) {
            dlgTitle = "Beobachtung erstellen";
        }
        DialogDescriptor dlg = new DialogDescriptor(panel, dlgTitle, true, DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION, null);

        // Thread.start may only be called once, so the NEW check keeps a dialog reopened after a
        // failed verify from starting the observer again.
        if (observer != null && observer.getState() == Thread.State.NEW) {
            observer.start();
        }
        element.getCurrentUser();
        // Each call to show creates a new log with its own start time; it is saved only for
        // observation elements after a successful save.
        CmsElement log = element.getApplication().createElement("log", element.getCurrentUser());
        log.getDateAttribute("startedit").setDate(new Date());
        log.getLongAttribute("observationid").setValue(element.getId());
        log.getLongAttribute("eventid").setValue(app.getProject().getCurrentEventId());

        Object result = DialogDisplayer.getDefault().notify(dlg);

        // Stored for every outcome, including Cancel and a failed verify.
        ThemisUtil.setWindowSize(element.getElementcode(), panel.getSize(), app);

        if (result == DialogDescriptor.OK_OPTION && !readonly) {
            panel.updateElement();
            // On failure the entered values are already in the element, so the recursive call
            // reopens the dialog with them, and its result becomes this call's result.
            if (!this.element.verify(null)) {
                Dialogs.getInstance().showWarningDialog(element.getStatusmessage());
                return show();
            } else {
                // The listener and observer are stopped here on success and on every other exit
                // below.
                if (observer != null) {
                    observer.unregisterListener();
                    observer.stopRunning();
                }
                element.save();

                if ("observation".equals(element.getElementcode())) {
                    log.getDateAttribute("endedit").setDate(new Date());
                    log.save();
                }
                return true;
            }
        }
        if (observer != null) {
            observer.unregisterListener();
            observer.stopRunning();
        }
        return false;
    }

    public static boolean show(CmsElement ele) {
        return show(ele, false);
    }

    /**
     * Same flow without an observer or a log; the size is stored only when saving succeeds or the
     * dialog is cancelled, not before a retry.
     */
    public static boolean show(CmsElement ele, boolean readonly) {
        CmsElementPanel p = new CmsElementPanel(ele);
        ThemisApplication app = ThemisApplication.getInstance();

        Dimension windowsize = THEMIS.getWindowSize(ele.getElementcode(), app);
        if (windowsize != null) {
            p.setSize(windowsize);
            p.setPreferredSize(windowsize);
        }

        DialogDescriptor dlg = new DialogDescriptor(p, ele.getTitle(), true, DialogDescriptor.OK_CANCEL_OPTION, DialogDescriptor.OK_OPTION, null);
        Object result = DialogDisplayer.getDefault().notify(dlg);
        if (result == DialogDescriptor.OK_OPTION && !readonly) {
            p.updateElement();
            if (!ele.verify(null)) {
                Dialogs.getInstance().showWarningDialog(ele.getStatusmessage());
                // readonly is false on this path, so calling the one-argument overload loses
                // nothing.
                return show(ele);
            } else {
                ele.save();
                ThemisUtil.setWindowSize(ele.getElementcode(), p.getSize(), app);
                return true;
            }


        } else {
            ThemisUtil.setWindowSize(ele.getElementcode(), p.getSize(), app);
            return false;
        }
    }
}
