/*
 * Starts the report assistant through its action and waits for a report dialog, one whose content
 * pane is a ReportPanel, to appear. The action relies on the report action's entry under
 * Actions/Tools in the platform configuration. The test copies that entry from the module's
 * layer.xml into the config root unless one already exists, and removes only a copy it made
 * itself. The finally block disposes the dialog and resets the assistant singleton on the event
 * thread, so state does not leak into other tests.
 */
package at.grid.themis.application.support.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.TestProjects;
import at.grid.themis.application.api.ScriptedDialogs;
import at.grid.themis.application.report.ReportPanel;
import at.grid.themis.application.tutorial.Assistant;
import at.grid.themis.application.tutorial.AssistantType;
import at.grid.themis.ontology.license.ThemisLicense.LicenseLevel;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.XMLFileSystem;

/** The report assistant entry (StartReportAssistantAction): starts the assistant and opens the report dialog. */
class StartReportAssistantActionTest {

    @TempDir
    File tmp;

    /**
     * Returns the first showing JDialog that holds a ReportPanel, or null when none is open yet.
     */
    private static JDialog reportDialog() {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane() instanceof ReportPanel) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test
    @Timeout(60)
    void startsTheReportAssistantAndOpensTheReportDialogOfTheLayersReportAction() throws Exception {
        TestProjects.useDataFolder(tmp);
        TestProjects.setLicence(LicenseLevel.FULL);
        TestProjects.createProject(tmp, "p");
        ScriptedDialogs.install();
        // the layer's Actions/Tools entry of the report action, as the platform's configuration holds it
        XMLFileSystem layer = new XMLFileSystem(getClass().getResource("/at/grid/themis/application/layer.xml"));
        FileObject entry = layer.findResource("Actions/Tools/at-grid-themis-application-report-action-EventReportAction.instance");
        FileObject tools = FileUtil.createFolder(FileUtil.getConfigRoot(), "Actions/Tools");
        // The copy is null when an entry already exists, so the cleanup never deletes a
        // pre-existing configuration entry.
        FileObject copy = tools.getFileObject(entry.getNameExt()) != null ? null : FileUtil.copyFile(entry, tools, entry.getName());
        JDialog dlg = null;
        try {
            // Queued with invokeLater so the test thread is not held up and can poll for the
            // dialog while the action runs.
            SwingUtilities.invokeLater(() -> new StartReportAssistantAction().actionPerformed(null));
            // Up to 200 polls of 50 ms each, about 10 seconds, well inside the 60-second timeout.
            for (int i = 0; i < 200 && dlg == null; i++) {
                Thread.sleep(50);
                dlg = reportDialog();
            }
            assertTrue(dlg != null, "report dialog not shown");
            assertTrue(Assistant.getInstance().isShowAssistant(AssistantType.REPORT_ASSISTANT));
        } finally {
            JDialog d = dlg;
            // Disposal and reset run on the event thread, where the assistant's Swing state lives.
            SwingUtilities.invokeAndWait(() -> {
                if (d != null) d.dispose();
                Assistant.getInstance().reset();
            });
            if (copy != null) copy.delete();
            TestProjects.closeProject();
        }
    }
}
