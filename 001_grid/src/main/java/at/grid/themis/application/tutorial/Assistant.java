/*
 * Runs a guided tutorial as a singleton that shows one speech-bubble hint at a time next to a
 * chosen component. It registers itself for application actions, holds the running assistant type,
 * the current step and its anchor component, and shows each hint in a borderless, transparent,
 * always-on-top dialog. start() resets and picks the first step, setNextStep() and show() move
 * along, and onAction() re-shows or hides the hint on window events. Every new popup replaces the
 * shared hideAction and focusListener fields, so those fields always refer to the latest popup.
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.openide.util.Exceptions;
import org.openide.windows.WindowManager;

public class Assistant implements ThemisActionListener {

    /**
     * Created eagerly when the class loads, so registering with the action provider happens on
     * first use.
     */
    public static Assistant INSTANCE = new Assistant();
    
    public static Assistant getInstance() {
        return INSTANCE;
    }
    
    private Assistant() {
        ThemisActionProvider.getInstance().register(this);
    }
    
    /**
     * Null means no assistant is running; show() and onAction() then do nothing.
     */
    private AssistantType assistantType = null;
    private JDialog currentPopup;
    private WindowFocusListener focusListener;
    private Component currentComponent;
    private StepInterface currentStep = Step.CREATE_PROJECT;
    /**
     * Disposes the current popup, detaches its focus listener and sets itself back to null, so a
     * second call through this field does nothing.
     */
    private ActionListener hideAction;
    
    private ResourceBundle bundle = ResourceBundle.getBundle("at/grid/themis/application/tutorial/Bundle");
    
    /**
     * Closes any visible hint first so an outdated bubble does not stay up, then only records the
     * step and anchor; the hint appears later through showNextStep(). With a null component, as
     * the one-argument overload passes, showNextStep() shows nothing until an anchor is set.
     */
    public void setNextStep(Component component, StepInterface step) {
        if(hideAction != null) {
            hideAction.actionPerformed(null);
        }
        currentStep = step;
        currentComponent = component;
    }
    
    public void setNextStep(StepInterface step) {
        setNextStep(null, step);
    }
        
    /**
     * Returns silently when no assistant runs, an argument is null, or the step belongs to another
     * assistant; for example, while REPORT_ASSISTANT runs, show(c, Step.CREATE_PROJECT) changes
     * nothing.
     */
    public void show(final Component component, final StepInterface step) {
        try {
        
            if(assistantType == null) {
                return;
            }

            if(component == null || step == null) {
                return;
            }
            
            if(step.getAssistantType() != assistantType) {
                return;
            }

            if(hideAction != null) {
                hideAction.actionPerformed(null);
            }
            
            currentComponent = component;
            currentStep = step;

            // Throws if the component is not on screen; the catch below swallows it and no hint is
            // shown.
            Point p = component.getLocationOnScreen();

            // Moves the anchor from the top-left corner: NORTH goes to the horizontal centre, 10
            // px down; EAST goes 5 px right of the right edge at mid-height; CENTER goes to the
            // middle. For a component at (100,200) of size 80x40, EAST gives (185,220). Any other
            // alignment keeps the corner.
            if(step.getAlignment() == SwingConstants.NORTH) {
                p.x += component.getWidth() / 2;
                p.y += 10;
            } else if(step.getAlignment() == SwingConstants.EAST) {
                p.x += component.getWidth() + 5;
                p.y += component.getHeight() / 2;
            } else if(step.getAlignment() == SwingConstants.CENTER) {
                p.x += (component.getWidth() / 2);
                p.y += (component.getHeight() / 2);
            }

            final Point pt = p;

            // Builds the popup on the Swing event thread; there the old popup is disposed and its
            // listener removed before createMessagePopup overwrites focusListener.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if(currentPopup != null) {
                        Frame tc = WindowManager.getDefault().getMainWindow();
                        if(tc != null) {
                            tc.removeWindowFocusListener(focusListener);
                        }

                        currentPopup.dispose();        
                    }

                    currentPopup = createMessagePopup(pt.x, pt.y, step);
                }
            });
            
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Afterwards show() and onAction() ignore everything until start() is called again.
     */
    public void reset() {
        if(hideAction != null) {
            hideAction.actionPerformed(null);
        }
        
        assistantType = null;
        currentStep = null;
        currentComponent = null;
    }
    
    
    /**
     * Reset clears the anchor, so nothing appears until a caller supplies a component. A null type
     * leaves the assistant stopped.
     */
    public void start(AssistantType assistantType) {
        reset();
        
        this.assistantType = assistantType;
                 
        
        if (null != assistantType) {
            switch (assistantType) {
                case THEMIS_ASSISTANT:
                    currentStep = Step.CREATE_PROJECT;
                    // show start page at startup
                    ViewHelper.showStartScreen();
                    try {
                        // Blocks the calling thread for 500 ms after the start screen is
                        // requested; an interrupt is logged and start() carries on.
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
            }
        }
    }
    
    /**
     * Positions the dialog's top-left corner at (x, y) and shows it at once.
     */
    private JDialog createMessagePopup(int x, int y, final StepInterface step) {
        final JDialog dialog = new JDialog();
        
        dialog.setUndecorated(true);
        // Zero alpha on both the dialog and its content pane leaves only the bubble's own painting
        // visible.
        dialog.getContentPane().setBackground(new Color(1f, 1f, 1f, 0f));
        dialog.setBackground(new Color(1f, 1f, 1f, 0f));
        
        Frame tc = WindowManager.getDefault().getMainWindow();
        
        if(tc != null) {
            // The bubble follows the main window. When the window regains focus, the bubble is
            // shown again. When focus leaves for another window, the bubble is hidden. When focus
            // moves to the bubble itself, focus is sent back to the window.
            focusListener = new WindowFocusListener() {
                @Override
                public void windowGainedFocus(WindowEvent e) {
                    if(!dialog.isVisible()) {
                        dialog.setVisible(true);
                    }
                }

                @Override
                public void windowLostFocus(WindowEvent e) {
                    if(e.getOppositeWindow() == dialog) {
                        tc.requestFocus();
                    } else {                    
                        dialog.setVisible(false);
                    }
                }
            };
            tc.addWindowFocusListener(focusListener);

        }
        
        SpeechBubble panel = new SpeechBubble();
        panel.setBackground(Color.WHITE);
        panel.setTitle(bundle.getString(step.getKeyTitle()));
        panel.setMessage(bundle.getString(step.getKeyMessage()));
        
        // Closing ends the whole assistant through reset(), unlike the hide actions below.
        panel.setCloseAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                if(tc != null) {
                    tc.removeWindowFocusListener(focusListener);
                }
                reset();
            }
        });
        
        // Hides only this bubble and keeps the assistant running; it does not clear the hideAction
        // field.
        panel.setHideAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                if(tc != null) {
                    tc.removeWindowFocusListener(focusListener);
                }
            }
        });
        
        // Used by setNextStep, show, reset and onAction. All three actions read the focusListener
        // field when they run, not when they are created.
        this.hideAction = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
                if(tc != null) {
                    tc.removeWindowFocusListener(focusListener);
                }
                hideAction = null;
            }
        };
        
        dialog.add(panel);
        
        // Closing the window directly has no effect; the popup is removed only by the actions
        // above.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        dialog.setAlwaysOnTop(true);
        
        dialog.setLocation(x, y);
        
        // Because the dialog cannot take focus, showing it leaves focus on the main window, which
        // the focus listener relies on.
        dialog.setFocusable(false);
        
        dialog.setFocusableWindowState(false);
        
        dialog.setModal(false);
        
        // Application-modal dialogs do not block the bubble, so it stays usable while one is open.
        dialog.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        
        dialog.pack();
        dialog.setVisible(true);
        
        return dialog;
    }

    /**
     * REFRESH_STEP re-shows the current step only if the reference equals the step's top component
     * or is ANY. For example, with CREATE_EVENT (EVENT) current, a refresh for PLAN is ignored. A
     * step with a null top component also matches a null reference.
     */
    @Override
    public void onAction(ThemisAction action) {
        // The windows send these codes when they show or hide; ignored while no assistant runs.
        if (assistantType == null) return;
        if (action.is(ThemisAction.ASSISTANT_REFRESH_STEP)) {
            if (currentStep != null && (action.getReference() == currentStep.getTopComponent() || action.getReference() == ViewHelper.TC.ANY)) showNextStep();
        } else if (action.is(ThemisAction.ASSISTANT_HIDE_STEP) && hideAction != null) {
            hideAction.actionPerformed(null);
        }
    }
    
    public void showNextStep() {
        if(currentComponent != null) {
            show(currentComponent, currentStep);
        }
    }
    

    public boolean isShowTHEMISAssistant() {
        return isShowAssistant(AssistantType.THEMIS_ASSISTANT);
    }
    
    /**
     * Passing null returns true exactly when no assistant is running.
     */
    public boolean isShowAssistant(AssistantType assistantType) {
        return this.assistantType == assistantType;
    }
}
