/*
 * Ribbon action that opens the application's help videos through a utility call; the constructor
 * only passes the label key, icon path and size name to the ribbon base class.
 */
package at.grid.themis.application.action;

import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

public final class HelpVideosAction extends DefaultRibbonAction implements ActionListener {

    /**
     * Both fields are looked up once, when the action is constructed; none of this class's methods
     * reads them.
     */
    ThemisApplication app = ThemisApplication.getInstance();
    ThemisProject project = app.getProject();

    public HelpVideosAction() {

        super(ResourceBundle.getBundle("at/grid/themis/application/action/Bundle"),
                "CTL_HelpVideoAction",
                "at/grid/themis/application/media/video-player.gif",
                "MEDIUM");

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ThemisUtil.openThemisVideos();
    }

}
