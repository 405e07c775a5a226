/*
 * Opens the license panel dialog each time the listened-to action fires.
 */
package at.grid.themis.application.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class LicenseManagerAction implements ActionListener
{
    @Override
    public void actionPerformed(ActionEvent e)
    {
        new ThemisLicensePanel().showDialog();
    }
}
