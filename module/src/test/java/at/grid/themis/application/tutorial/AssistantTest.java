/*
 * Shows a small frame with one button as the anchor, starts the report assistant and sets its next
 * step on that button. It then feeds the refresh and hide action codes into onAction. The hint
 * bubble is detected as any showing undecorated JDialog. The test is skipped in headless
 * environments, and the finally block resets the assistant singleton and disposes the frame.
 */
package at.grid.themis.application.tutorial;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.ontology.action.ThemisAction;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Arrays;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The assistant shows its hint again on ASSISTANT_REFRESH_STEP and hides it on ASSISTANT_HIDE_STEP. */
class AssistantTest {

    private static boolean bubbleShown() throws Exception {
        boolean[] r = new boolean[1];
        // The window list is read on the event thread, after any pending show or hide has run.
        SwingUtilities.invokeAndWait(() -> r[0] = Arrays.stream(Window.getWindows())
                .anyMatch(w -> w instanceof JDialog && w.isShowing() && ((JDialog) w).isUndecorated()));
        return r[0];
    }

    @Test
    void refreshAndHideCodesDriveTheHint() throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
        JFrame frame = new JFrame();
        JButton anchor = new JButton("Bericht");
        SwingUtilities.invokeAndWait(() -> {
            frame.add(anchor);
            frame.setSize(300, 200);
            frame.setVisible(true);
        });
        Assistant a = Assistant.getInstance();
        try {
            a.start(AssistantType.REPORT_ASSISTANT);
            a.setNextStep(anchor, ReportStep.SELECT_TYPE);
            // Setting the next step alone does not display the hint; only the refresh code does.
            assertFalse(bubbleShown());
            a.onAction(ThemisAction.ASSISTANT_REFRESH_STEP.setReference(ViewHelper.TC.ANY));
            // Flushes the event queue so the bubble queued by the refresh is visible to the check.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(bubbleShown(), "hint shown on refresh");
            a.onAction(ThemisAction.ASSISTANT_HIDE_STEP);
            assertFalse(bubbleShown(), "hint hidden");
        } finally {
            a.reset();
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
