package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.TextBox;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.ActiveEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

/**
 * <p>
 * The Prompt class implements a Swing JTextField component presented within a
 * Container that is contributed/attached temporarily to the current Window or
 * Frame (the AWT Window component).
 * </p>
 * <p>
 * The background and foreground colors for the label and text field can be
 * specified with setLabelStyle and setResponseStyle.
 * </p>
 */
public class Prompt extends BasicInput implements
        com.zaltefen.fc.ix.input.Prompt {

    /**
     * The panel used to contain the prompt's label and text field.
     */
    protected JPanel promptContainer;

    /**
     * The lable for the prompt.
     */
    protected JLabel label;

    /**
     * The label to be used with the prompt.
     */
    protected String labelText;

    /**
     * The text field used for the prompt.
     */
    protected JTextField textField;

    /**
     * Color values for the background and foreground components.
     */
    protected Color labelForeground;

    protected Color labelBackground;

    protected Color textFieldForeground;

    protected Color textFieldBackground;

    // If true, then getPrompt() will return the next character entered by the
    // user.
    protected boolean promptForChar = false;

    /**
     * Prompt's text response or first character of the response if the prompt
     * is intended to prompt for a single character.
     */
    protected String response = Str.getNull();

    /**
     * Listener that takes the background of the nearest opaque ancestor.
     */
    private PropertyChangeListener ancestorListener;

    /**
     * Reader on standard input shared by all console-mode prompts.
     */
    private static BufferedReader consoleReader;

    private static synchronized BufferedReader getConsoleReader() {
        if (consoleReader == null)
            consoleReader = new BufferedReader(new InputStreamReader(
                    System.in), 80);
        return consoleReader;
    }

    /**
     * Constructor for a Prompt.
     * 
     * @param windowManager
     *            The window manager for this application.
     * @param label
     *            The text to be used for the prompt's label.
     * @param promptForChar
     *            boolean Value indicating whether the prompt should respond to
     *            either the next single characterentered or a string.
     */
    public Prompt(WindowManager windowManager, String label, boolean promptForChar) {
        // Created without an owner; the panel, or later the window's component, becomes the owner.
        super(null, windowManager, false);

        // Without an initialized window manager, or in overlay mode, no panel is built and
        // dispatch() reads the response from standard input instead.
        if (windowManager.isInitialized() && !windowManager.isOverlayMode()) {
            // Setup the basic prompt's JPanel; the label and response
            // text fields are added to it in createPrompt().
            promptContainer = new JPanel(new BorderLayout());
            setOwner(promptContainer);
        }

        this.labelText = label;
        this.promptForChar = promptForChar;
    }

    /**
     * Create the prompt, its label and its text field.
     */
    private void createPrompt() {

        label = new JLabel(labelText);

        // Assign a text field for data entry.
        textField = new TextBox() {
            protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,
                    int condition, boolean pressed) {
                // Keystrokes bound in the handler's input map are not consumed by the field's
                // focused bindings. They pass on to the ancestor map, so Enter and Ctrl+M reach
                // the stop action.
                if (condition == WHEN_FOCUSED && khInputMap != null
                        && khInputMap.get(ks) != null) {
                    return false;
                }
                return super.processKeyBinding(ks, e, condition, pressed);
            }
        };

        Font f = getWindow().getComponent().getFont();
        label.setFont(f);
        label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));

        // Establish the foreground and background color for the panel/labels
        // textfield etc.
        if (labelForeground != null)
            label.setForeground(labelForeground);

        if (labelBackground != null)
            label.setBackground(labelBackground);

        if (textFieldForeground != null) {
            textField.setCaretColor(textFieldForeground);
            textField.setForeground(textFieldForeground);
        }

        if (textFieldBackground != null)
            textField.setBackground(textFieldBackground);

        textField.setFont(f);
        textField.setText("");

        if (promptForChar) {
            textField.setOpaque(false);
            textField.setBorder(null);

            // A child keymap keeps the field's existing bindings; only unbound typed characters
            // reach the default action.
            Keymap promptKeymap = JTextField.addKeymap(null, textField
                    .getKeymap());
            promptKeymap.setDefaultAction(new TextAction(
                    "prompt-default-action") {
                public void actionPerformed(ActionEvent e) {
                    String content = e.getActionCommand();
                    int mod = e.getModifiers();

                    if (content != null && content.length() > 0
                            && (mod & ActionEvent.ALT_MASK) == (mod & ActionEvent.CTRL_MASK)) {
                        char c = content.charAt(0);
                        // Control characters below space and DEL are ignored.
                        if (c >= 0x20 && c != 0x7F) {
                            response = content.substring(0, 1);
                            // Stopping is posted to the processor rather than run from inside the
                            // keymap action.
                            postEvent(new ActiveEvent() {
                                public void dispatch() {
                                    inputStop();
                                }
                            });
                        }
                    }
                }
            });

            textField.setKeymap(promptKeymap);
        }

        promptContainer.setFont(f);

        // Take the background of the nearest opaque ancestor once attached.
        promptContainer.removePropertyChangeListener("ancestor", ancestorListener);
        promptContainer.addPropertyChangeListener("ancestor",
                ancestorListener = new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (evt.getNewValue() != null) {
                            Container parent = (Container) evt.getNewValue();
                            // Uses the nearest opaque ancestor's background, falling back to the
                            // direct new ancestor when none is opaque.
                            while (parent != null && !parent.isOpaque())
                                parent = parent.getParent();
                            if (parent == null)
                                parent = (Container) evt.getNewValue();
                            ((Component) evt.getSource()).setBackground(parent
                                    .getBackground());
                        }
                    }
                });
        promptContainer.removeAll();
        promptContainer.add(label, BorderLayout.WEST);
        promptContainer.add(textField, BorderLayout.CENTER);
        promptContainer.invalidate();
    }

    protected void beforeDispatchLoop() {
        if (promptContainer != null) {
            // Calls super explicitly because this class's setWindow() is empty.
            super.setWindow((AbstractWindow)getWindowManager().getCurrentWindow());
            super.beforeDispatchLoop();
        }
    }

    protected boolean validateCurrentThread() {
        // Without a panel the thread check is skipped and always passes.
        if (promptContainer != null && !super.validateCurrentThread()) {
            return false;
        }
        return true;
    }

    protected void restoreApplicationFocus() {

        // Set focus to the textfield
        if (textField != null) {
            textField.requestFocus();
        }
    }

    protected boolean processKeyEvent(Component focusedComponent,
            java.awt.event.KeyEvent anEvent) {
        if (anEvent.getID() == java.awt.event.KeyEvent.KEY_PRESSED) {
            // Only key presses are recorded as the last key; releases and typed events are not.
            getWindowManager().setLastKey(
                    KeyImpl.getKey(KeyStroke.getKeyStrokeForEvent(anEvent)));
        }
        return super.processKeyEvent(focusedComponent, anEvent);
    }

    /*
     * We don't set the current window to a Prompt.
     */
    protected void setWindow(AbstractWindow aWindow) {
    }

    /*
     * We don't set the window mode for Prompt's
     */
    protected void checkWindowMode() {
    }

    /**
     * Unloads the Prompt visual by simply removing the prompt panel from its
     * parent container.
     */
    protected void deinitialize() {
        if (promptContainer != null) {
            super.deinitialize();
            if (getWindow() != null) {
                final Container cont = getWindow().getContainer();
                // Removal runs on the event dispatch thread. Invalidate, remove, validate and
                // repaint are done together so the window relayouts without the panel.
                GUIUtilities.inDispatchThread(true, new Runnable() {
                    public void run() {
                        cont.invalidate();
                        cont.remove(promptContainer);
                        cont.validate();
                        cont.repaint();
                    }
                });
            }
        }
    }

    /**
     * Loads the Prompt visual by contributing the prompt's panel to the current
     * AWT Window's Container. The Window/Screen implementation is required to
     * provide support for prompt container attachment.
     */
    protected void beforeInput() {
        if (promptContainer != null) {
            // Builds a new label and text field on each call, using the styles set at that moment.
            createPrompt();
            //
            // Contribute panel to the current window's container.
            // The current window's implementation must provide a
            // Container component whose default layout supports
            // the addition of the prompt's visual container.
            //
            WindowManager windowManager = getWindowManager();
            final AbstractWindow window = (AbstractWindow)windowManager.getCurrentWindow();
            // This resolves to the empty override here; the window is actually set in
            // beforeDispatchLoop().
            setWindow(window);
            // Moves the key bindings from the panel to the window's component, so they fire while
            // the text field inside it has focus.
            setOwner(window.getComponent());
            
            GUIUtilities.inDispatchThread(true, new Runnable() {
                public void run() {
                    Container cont = window.getContainer();
                    cont.invalidate();
                    cont.add(promptContainer, AbstractWindow.PROMPT_CONSTRAINT);
                    cont.validate();
                    // Focus is requested only after the panel is in the container and validated.
                    focus.run();
                }
            });
        }
    }

    /*
     * Define the default keyboard bindings for prompt.
     */
    private Action stop = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            inputStop();
        }
    };

    protected void loadDefaultKeyboardBindings(KeyboardMap map, List defaultKeys) {
        // Support a Prompt w/o Parent Panel
        if (promptContainer != null) {
            super.loadDefaultKeyboardBindings(map, defaultKeys);
            // Enter and Ctrl+M both end input.
            map.put(KeyImpl.getKey(KeyEvent.VK_ENTER), stop);
            map.put(KeyImpl.getKey(KeyEvent.VK_M, InputEvent.CTRL_MASK), stop);
            // Cleared so getDefaultActions() returns an empty list and getAction() returns null
            // for this prompt.
            defaultKeys.clear();
        }
    }

    public void addKeyAction(final com.zaltefen.fc.ix.input.event.InputAction listener,
            Key key) {
        // Support a Prompt w/o Parent Panel
        if (getOwner() != null) {
            super.addKeyAction(listener, key);
        }
    }
    
    private Runnable focus = new Runnable() {
        public void run() {
            textField.requestFocus();
        }
    };

    protected void postDispatch(ActiveEvent e) {
        super.postDispatch(e);
        if (!isEnabled()) {
            setEnabled(true);
        }

        if (!promptContainer.isVisible()) {
            promptContainer.setVisible(true);
        }

        if (textField != null) {
            GUIUtilities.inDispatchThread(true, focus);
        }
    }

    /**
     * Method to set foreground and background colors on the prompt's label.
     */
    public void setLabelStyle(Color fore, Color back) {
        labelForeground = fore;
        labelBackground = back;
    }

    /**
     * Method to set foreground and background colors on the prompt's response
     * field.
     */
    public void setResponseStyle(Color fore, Color back) {
        textFieldForeground = fore;
        textFieldBackground = back;
    }

    /**
     * Method that returns Prompt's text response or the first character of the
     * response if the prompt is intended to prompt for a single character.
     */
    public String getPrompt() {
        // In character mode or console mode the stored response is returned; otherwise it is the
        // field's current text.
        if (promptForChar || promptContainer == null) {
            return response;
        } else {
            return textField.getText();
        }
    }

    /*
     * Method that displays Prompt and waits for reply.
     */
    public void dispatch() {
        if (promptContainer != null) {
            super.dispatch();
        } else {
            try {
                System.out.print(labelText);
                // readLine() returns null at end of stream, so response can be null here.
                BufferedReader in = getConsoleReader();
                response = in.readLine();
                inputStop();
            } catch (ResumeException e) {

            } catch (IOException io) {
                // Read failures surface as a CodedException carrying the I/O message.
                throw new CodedException(-100046, io
                                .getMessage());
            }
        }
    }

    protected int afterInput() {
        if (promptContainer != null) {
            return super.afterInput();
        } else {
            // Console mode always reports 1.
            return NO_RESUME;
        }
    }
}
