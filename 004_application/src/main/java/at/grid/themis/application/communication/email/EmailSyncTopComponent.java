package at.grid.themis.application.communication.email;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import org.openide.windows.TopComponent;

/**
 * Explorer window "E-Mail-Abgleich" (ViewHelper.TC.EMAIL_SYNC) that hosts the {@link EmailSyncPanel}.
 */
@TopComponent.Description(preferredID = "EmailSyncTopComponent", persistenceType = TopComponent.PERSISTENCE_NEVER)
public final class EmailSyncTopComponent extends TopComponent {

    public EmailSyncTopComponent() {
        String title = ResourceBundle.getBundle("at/grid/themis/email/action/Bundle").getString("CTL_EmailSyncTCAction");
        setName(title);
        setToolTipText(title);
        setLayout(new BorderLayout());
        add(new EmailSyncPanel(), BorderLayout.CENTER);
    }
}
