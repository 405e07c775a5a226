package at.grid.themis.application.support.action;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.application.action.ribbon.DefaultRibbonAction;
import at.grid.themis.ontology.ThemisApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

/**
 * This class implements the capability of the user to enable the
 * Welcome Screen again and to show it.
 */
public final class ShowWelcomeScreenAction extends DefaultRibbonAction implements ActionListener {

    /**
     * Constructor.
     */
    public ShowWelcomeScreenAction() {
        super(ResourceBundle.getBundle("at/grid/themis/application/support/action/Bundle"),
                "CTL_ShowWelcomeScreenAction", "at/grid/themis/application/media/action_ShowWelcomeScreen.gif", "MEDIUM");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // The start screen setting is switched back on before the screen is shown, so an earlier
        // opt-out by the user no longer applies.
        ThemisApplication.getInstance().getSettings().setNotificationShowStartScreen(true);
        ViewHelper.showStartScreen();
    }
}
