/*
 * Runs one guided-help session at a time. start picks the first step for an assistant type and
 * broadcasts it. onAction turns step, refresh, hide and stop actions into calls to show,
 * showNextStep and reset. show places an undecorated, always-on-top speech-bubble dialog beside a
 * component, and builds it on the Swing event thread through createMessagePopup. The active type,
 * current step, anchor component, popup and hideAction are shared state: hideAction exists only
 * while a popup built here is up, so callers fire it to drop the bubble before changing step.
 */
package at.grid.themis.application.tutorial;

import at.grid.themis.application.action.ThemisActionProvider;
import at.grid.themis.application.action.ViewHelper;
import at.grid.themis.ontology.action.ThemisAction;
import at.grid.themis.ontology.action.ThemisActionListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.openide.util.Exceptions;
import org.openide.windows.WindowManager;

/**
 * Assistant to guide user through certain steps
 */
public class Assistant implements ThemisActionListener {

	/**
	 * Singleton
	 * 
	 * @return the single instance
	 */
	static public Assistant getInstance() {
		return INSTANCE;
	}

	/**
	 * Created when the class loads; the constructor registers it with the action provider, so it
	 * receives actions even before anyone calls getInstance.
	 */
	static public Assistant INSTANCE = new Assistant();
	private AssistantType assistantType = null;
	private JDialog currentPopup;
	private WindowFocusListener focusListener;
	private Component currentComponent;
	/**
	 * Step that showNextStep redisplays; reset sets it to null and start picks the first step for
	 * the chosen type.
	 */
	private StepInterface currentStep = Step.CREATE_PROJECT;
	/**
	 * Set by createMessagePopup and set back to null by its own run, so it is non-null only while
	 * that popup has not been hidden through it.
	 */
	private ActionListener hideAction;
	private ResourceBundle bundle = ResourceBundle
			.getBundle("at/grid/themis/application/tutorial/Bundle");

	/**
	 * Privat Constructor
	 */
	private Assistant() {
		ThemisActionProvider.getInstance().register(this);
	}

	/**
	 * Setzt den Nächsten Hilfeschritt ohne diese anzuzeigen
	 * 
	 * @param component
	 * @param nextStep
	 */
	public void setNextStep(Component component, final StepInterface nextStep) {
		// Hides the old bubble so it does not stay open after the step changes; the new step is
		// only recorded, not displayed.
		if (hideAction != null) {
			hideAction.actionPerformed(null);
		}
		currentStep = nextStep;
		currentComponent = component;
	}

	/**
	 * Setzt den Nächsten Hilfeschritt ohne diese anzuzeigen
	 * 
	 * @param nextStep
	 */
	public void setNextStep(final StepInterface nextStep) {
		setNextStep(null, nextStep);
	}

	/**
	 * Shows the next help step. If a help step is already shown this one is
	 * hidden and will be replace by the nextStep.
	 * 
	 * @param component
	 * @param nextStep
	 */
	public void show(final Component component, final StepInterface nextStep) {
		try {
			// Nothing is shown until an assistant is started, and steps of any other assistant
			// type are dropped silently.
			if (assistantType == null) {
				return;
			}
			if (component == null || nextStep == null) {
				return;
			}
			if (nextStep.getAssistantType() != assistantType) {
				return;
			}
			if (hideAction != null) {
				hideAction.actionPerformed(null);
			}
			currentComponent = component;
			currentStep = nextStep;
			// getLocationOnScreen throws if the component is not on screen; the catch below then
			// ends the call with nothing shown.
			final Point pt = component.getLocationOnScreen();
			// The alignment picks the anchor point: 1 is the horizontal centre 10 px below the
			// top, 3 is 5 px right of the right edge at half height, 0 is the centre, and any
			// other value keeps the top-left corner. Example: a 200x40 button at (100,50) with
			// alignment 3 gives (305,70).
			if (nextStep.getAlignment() == 1) {
				pt.x += component.getWidth() / 2;
				pt.y += 10;
			} else if (nextStep.getAlignment() == 3) {
				pt.x += component.getWidth() + 5;
				pt.y += component.getHeight() / 2;
			} else if (nextStep.getAlignment() == 0) {
				pt.x += component.getWidth() / 2;
				pt.y += component.getHeight() / 2;
			}
			// All dialog work is deferred to the Swing event thread; pt and nextStep are final so
			// the runnable can capture them.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Detaches the old focus listener before disposing, so the main window stops
					// toggling the old dialog.
					if (currentPopup != null) {
						// dispose the current popup first
						final Frame tc = (Frame) WindowManager.getDefault()
								.getMainWindow();
						if (tc != null) {
							tc.removeWindowFocusListener(focusListener);
						}
						currentPopup.dispose();
					}
					currentPopup = createMessagePopup(pt.x, pt.y, nextStep);
				}

			});
		} catch (final Exception e1) {
		}

	}

	/**
	 * Hides a opened messages and resets the Assists
	 * 
	 */
	public void reset() {
		if (hideAction != null) {
			hideAction.actionPerformed(null);
		}
		// With the type null, show ignores every step until start is called again.
		assistantType = null;
		currentStep = null;
		currentComponent = null;
	}

	/**
	 * Startet den Assistenten des angegebenen Typs
	 * 
	 */
	public void start(AssistantType assistantType) {
		reset();
		this.assistantType = assistantType;

		// With a null type the switch is skipped and currentStep stays null from reset, but the
		// show-step action is still invoked.
		if (null != assistantType) {

			switch (assistantType) {

			// The main assistant begins at project creation, so the explorer is enabled and shown
			// first; the half-second sleep blocks the calling thread before the step goes out.
			case THEMIS_ASSISTANT:
				currentStep = Step.CREATE_PROJECT;
				ViewHelper.enableTopComponent(ViewHelper.TC.EXPLORER);
				ThemisActionProvider.getInstance().invokeAction(
						ThemisAction.EXPLORER_SHOW_EXPLORER);
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					Exceptions.printStackTrace(ex);
				}
				break;
			case REPORT_ASSISTANT:
				currentStep = ReportStep.SELECT_TYPE;
				break;

			case LICENSE_ASSISTANT:
				currentStep = LicenseStep.ENTER_LICENSE_KEY;
				break;
			default:
				break;
			}

		}

		// The step is broadcast as the action reference and is not shown here, because no anchor
		// component is known yet.
		ThemisActionProvider.getInstance().invokeAction(
				ThemisAction.ASSISTANT_SHOW_STEP.setReference(currentStep));
	}

	private JDialog createMessagePopup(final int x, final int y,
			final StepInterface nextStep) {
		final JDialog dialog = new JDialog();
		dialog.setUndecorated(true);
		// Fully transparent white (alpha 0) on dialog and content pane, so the dialog adds no
		// opaque rectangle around the panel.
		dialog.getContentPane().setBackground(new Color(1f, 1f, 1f, 0f));
		dialog.setBackground(new Color(1f, 1f, 1f, 0f));
		final Frame tc = (Frame) WindowManager.getDefault().getMainWindow();
		if (tc != null) {
			// Ties the bubble to the main window's focus: it reappears when the window regains
			// focus and hides when focus goes elsewhere, but focus moving into the dialog is
			// handed back to the window.
			focusListener = new WindowFocusListener() {

				@Override
				public void windowGainedFocus(WindowEvent e) {
					if (!dialog.isVisible()) {
						dialog.setVisible(true);
					}
				}

				@Override
				public void windowLostFocus(WindowEvent e) {

					final Window op = e.getOppositeWindow();
					if (op == dialog) {
						tc.requestFocus();
					} else {
						dialog.setVisible(false);
					}
				}
			};
			tc.addWindowFocusListener(focusListener);

		}

		final SpeechBubble panel = new SpeechBubble();
		panel.setBackground(Color.WHITE);
		panel.setTitle(bundle.getString(nextStep.getKeyTitle()));
		panel.setMessage(bundle.getString(nextStep.getKeyMessage()));
		// Close ends the whole session through reset; the panel's hide action below only removes
		// the bubble and keeps the assistant running.
		panel.setCloseAction(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				dialog.dispose();
				if (tc != null) {
					tc.removeWindowFocusListener(focusListener);
				}
				reset();
			}
		});
		panel.setHideAction(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				dialog.dispose();
				if (tc != null) {
					tc.removeWindowFocusListener(focusListener);
				}
			}
		});

		// Unlike the panel's hide action, this one also clears the field, which is how other
		// methods tell whether a popup is up.
		hideAction = new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {

				dialog.dispose();
				if (tc != null) {
					tc.removeWindowFocusListener(focusListener);
				}
				hideAction = null;
			}
		};
		dialog.add(panel);
		// The dialog never takes focus and is excluded from application modality, so it stays
		// usable over modal dialogs without taking input.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setAlwaysOnTop(true);
		dialog.setLocation(x, y);
		dialog.setFocusable(false);
		dialog.setFocusableWindowState(false);
		dialog.setModal(false);
		dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		dialog.pack();
		dialog.setVisible(true);
		return dialog;
	}

	@Override
	public void onAction(final ThemisAction action) {

		if (assistantType != null) {
			// A refresh carries a view id; the step is redrawn only when it belongs to that view
			// or the id is ANY.
			if (action.is(ThemisAction.ASSISTANT_REFRESH_STEP)) {
				final ViewHelper.TC stepComponent = (ViewHelper.TC) action
						.getReference();
				if (currentStep != null
						&& (stepComponent == currentStep.getTopComponent() || stepComponent == ViewHelper.TC.ANY)) {
					showNextStep();
				}
			} else if (action.is(ThemisAction.ASSISTANT_HIDE_STEP)) {
				if (hideAction != null) {
					hideAction.actionPerformed(null);
				}
			} else if (action.is(ThemisAction.ASSISTANT_STEP)) {

				// A step action carries the anchor component as its reference and the step as its
				// source.
				final Component comp = (Component) action.getReference();
				final StepInterface step = (StepInterface) action.getSource();
				show(comp, step);
			} else if (action.is(ThemisAction.ASSISTANT_STOP)) {
				reset();
			}
		}
	}

	/**
	 * Shows again the current step
	 */
	public void showNextStep() {
		// With a known anchor the step is shown directly; otherwise it is broadcast again as in
		// start, with the extra true argument.
		if (currentComponent != null) {
			show(currentComponent, currentStep);
		} else {
			// currentStep neu zeichnen
			ThemisActionProvider.getInstance().invokeAction(
					ThemisAction.ASSISTANT_SHOW_STEP
							.setReference(currentStep), true);
		}
	}

	public boolean isShowTHEMISAssistant() {
		return isShowAssistant(AssistantType.THEMIS_ASSISTANT);
	}
	
	/**
	 * Plain identity check, so passing null tells whether no assistant is active.
	 */
	public boolean isShowAssistant(AssistantType assistantType) {
		return this.assistantType == assistantType;
	}
}
