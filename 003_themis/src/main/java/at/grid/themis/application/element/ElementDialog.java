/*
 * Shows a CmsElement in a modal NetBeans OK/Cancel dialog built on a CmsElementPanel, and on OK
 * (unless read-only) copies the panel values back into the element, verifies it and saves it. The
 * instance form can also watch a folder through a FolderObserver: files that appear there are
 * added as uploads to the list panel of one upload or image attribute, and images can be
 * downscaled first. The observer starts when the dialog opens, and its listener is removed and the
 * observer stopped once the dialog is closed without a retry. A window size stored per element
 * code is restored before showing and stored again after closing.
 */
package at.grid.themis.application.element;

import at.grid.cms.attribute.CmsAttribute;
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
import org.openide.NotifyDescriptor;

public class ElementDialog {
    
    private CmsElement element;
    private UploadAttribute att;
    CmsElementPanel panel;
    FolderObserver observer;
    boolean readonly=false;
    ThemisApplication app = ThemisApplication.getInstance();
    
    public ElementDialog(CmsElement element) {
        this(element, false);
    }
    
    public ElementDialog(CmsElement element, boolean readonly) {
        this.element = element;
        this.readonly = readonly;
        this.panel = new CmsElementPanel(element);
    }
    
    public ElementDialog(CmsElement element, FolderObserver observer, String attribute) {
        this(element, observer, attribute, false);
    }
    
    public ElementDialog(CmsElement element, FolderObserver observer, String attribute, boolean readonly) {
        this(element, observer, attribute, readonly, 0);
    }
    
    /**
     * An imagesize of 0 turns resizing off. If the named attribute is neither UPLOAD nor IMAGE, no
     * listener is registered, but the observer is still kept and later started and stopped by
     * show().
     */
    public ElementDialog(CmsElement element, FolderObserver observer, String attribute, boolean readonly, final int imagesize) {
        this.element = element;
        this.readonly = readonly;
        panel = new CmsElementPanel(element);
        att = null;
        this.observer = observer;
        // only upload attributes (UPLOAD or IMAGE) get new files from the observed folder
        if(element.getAttribute(attribute).isOfType(CmsAttribute.UPLOAD) || element.getAttribute(attribute).isOfType(CmsAttribute.IMAGE)) {
            att = (UploadAttribute) element.getAttribute(attribute);
            observer.registerListener(new FolderListener() {
                @Override
                public void onNewFiles(FolderObserver observer, ArrayList<String> filenames) {
                    // The component is looked up by the attribute code, and files are added only
                    // when it is a CmsListPanel; for any other component type the new files are
                    // ignored.
                    JComponent comp = panel.getComponent(this, att.getCode());
                    if(comp instanceof CmsListPanel) {
                        for(String filename : filenames) {
                            // Only image files are resized, and only when imagesize is non-zero.
                            // The file is overwritten in place as JPEG whatever its extension. An
                            // IOException is swallowed, so the file is added below either way.
                            if(Util.isImageFile(filename) && imagesize!=0) {
                                try {
                                    // resize the provided photo
                                    BufferedImage resizeImage = Util.resizeImage(ImageIO.read(new File(observer.getFolder(), filename)), imagesize);
                                    // and replace the original photo
                                    File outputfile = new File(observer.getFolder(), filename);
                                    ImageIO.write(resizeImage, "jpg", outputfile);
                                }catch(IOException e){}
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
        if(windowsize!=null) {
            panel.setSize(windowsize);
            panel.setPreferredSize(windowsize);
        }
        String dlgTitle = element.getTitle();
        // A title containing "[]" is replaced by a fixed dialog title.
        if( element.getTitle().contains("[]") ) dlgTitle = "Beobachtung erstellen";
        DialogDescriptor dlg = new DialogDescriptor( panel,
                dlgTitle,
                true,
                NotifyDescriptor.OK_CANCEL_OPTION,
                NotifyDescriptor.OK_OPTION,
                null);
        // A thread in state NEW has never been started, so a retry through the recursive show()
        // does not start the observer a second time.
        if(observer!=null && observer.getState()==Thread.State.NEW) observer.start();
        element.getCurrentUser();
        // The log element is built before the dialog opens, so "startedit" holds the moment the
        // dialog appeared; each retry builds a fresh one.
        CmsElement log = element.getApplication().createElement("log", element.getCurrentUser());
        log.getDateAttribute("startedit").setDate(new Date());
        log.getLongAttribute("observationid").setValue(element.getId());
        log.getLongAttribute("eventid").setValue(app.getProject().getCurrentEventId());
        // The dialog is modal, so this blocks until it is closed.
        Object result = DialogDisplayer.getDefault().notify(dlg);
        // The size is stored whatever button was pressed.
        ThemisUtil.setWindowSize(element.getElementcode(), panel.getSize(), app);
        
        // With readonly set, OK is handled like Cancel and nothing is written back.
        if( result == NotifyDescriptor.OK_OPTION && !readonly) {
            panel.updateElement();
            if(!element.verify(null)) {
                // verify failed - show message and show dialog again
                Dialogs.getInstance().showWarningDialog(element.getStatusmessage());
                // The same panel is shown again with the rejected input still in it, and the
                // observer keeps running.
                return show();
            }
            // The observer is stopped before saving so that no more files are added after the
            // element has been stored.
            if(observer!=null) {
                observer.unregisterListener();
                observer.stopRunning();
            }
            element.save();
            // The log is saved only for elements with code "observation"; for other elements it is
            // simply dropped.
            if("observation".equals(element.getElementcode()))
            {
                log.getDateAttribute("endedit").setDate(new Date());
                log.save();
            }
            return true;
        }
        if(observer!=null) {
            observer.unregisterListener();
            observer.stopRunning();
        }
        return false;
    }
    
    
    /**
     * Unlike the instance form, there is no folder observer, no log element and no title
     * substitution.
     */
    public static boolean show(CmsElement ele) {
        return show(ele,false);
    }
    
    public static boolean show(CmsElement ele, boolean readonly) {
        final CmsElementPanel p = new CmsElementPanel(ele);
        ThemisApplication app = ThemisApplication.getInstance();
        Dimension windowsize = THEMIS.getWindowSize(ele.getElementcode(), app);
        if(windowsize!=null) {
            p.setSize(windowsize);
            p.setPreferredSize(windowsize);
        }
        DialogDescriptor dlg = new DialogDescriptor( p,
                ele.getTitle(),
                true,
                NotifyDescriptor.OK_CANCEL_OPTION,
                NotifyDescriptor.OK_OPTION,
                null);
        Object result = DialogDisplayer.getDefault().notify(dlg);
        if( result == NotifyDescriptor.OK_OPTION && !readonly) {
            p.updateElement();
            if(!ele.verify(null)) {
                // verify failed - show message and show dialog again
                Dialogs.getInstance().showWarningDialog(ele.getStatusmessage());
                // readonly is false on this path, so show(ele) keeps the same mode. The new panel
                // is built from the element, which already holds the rejected values, so the
                // user's input is kept.
                return show(ele);
            }
            ele.save();
            ThemisUtil.setWindowSize(ele.getElementcode(), p.getSize(), app);            
            return true;
        }
        ThemisUtil.setWindowSize(ele.getElementcode(), p.getSize(), app);
        return false;
    }
}
