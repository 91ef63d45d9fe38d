package com.zaltefen.fc.ix.swing.input.event;

import com.zaltefen.fc.ix.input.event.InputAction;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Str;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

/**
  *
  * Class CommandAdapter.
  *
**/

public class CommandAdapter extends AbstractAction implements MenuCommandListener {
    /**
     * Holds the help key; constructors that take no help value store Int.getNull() here.
     */
    private int help;
    private Object option;
    private Object description;
    private AbstractButton button;
    private boolean hidden;
    /**
     * Must be set through setAction before any menu or button event arrives, because
     * actionPerformed calls it without a null check.
     */
    private InputAction action;

    /**
      *
      * Constructor.
      *
    **/

    public CommandAdapter(Object paramOption, Object paramDescription, int paramHelp) {
        option = paramOption;
        description = paramDescription;
        help = paramHelp;
    }

    /**
      *
      * Constructor.
      *
    **/

    public CommandAdapter(Object paramOption, Object paramDescription) {
        this(paramOption, paramDescription, Int.getNull());
    }

    /**
      *
      * Constructor.
      *
    **/

    public CommandAdapter(Object paramOption, int paramHelp) {
        this(paramOption, null, paramHelp);
    }

    /**
      *
      * Constructor.
      *
    **/

    public CommandAdapter(Object paramOption) {
        this(paramOption, null, Int.getNull());
    }

    /**
      *
      * Constructor.
      *
    **/

    public CommandAdapter() {
        this(null, null, Int.getNull());
    }

    /**
      * Returns the command option.
    **/

    public String getOption() {
        return option == null ? null : option.toString();
    }

    /**
      * Returns the command description.
    **/

    public String getDescription() {
        return description == null ? null : description.toString();
    }

    /**
      * Returns the help key.
    **/

    public int getHelp() {
        return help;
    }

    /**
      * Sets the associated button.
      * The button name will be set from the option,
      * and the tool tip text from the description.
    **/

    public void setButton(AbstractButton b) {
        button = b;
        // Refreshes at once so the new button takes its text from the option and its tool tip from
        // the description.
        refresh();
    }

    /**
      * Returns the associated button.
    **/

    public AbstractButton getButton() {
        return button;
    }

    /**
      * True when neither a button nor an option is specified.
    **/

    public boolean isInvisible() {
        if(button == null && option == null)
            return true;
        else
            return false;
    }

    /**
      * Sets the hidden/visible state of the button.
    **/

    public void setHidden(boolean hidden) {
        if(isInvisible() == false) {
            // When there is neither a button nor an option, the call is ignored and isHidden keeps
            // its previous value.
            this.hidden = hidden;
            if(button != null)
                button.setVisible(!hidden);
        }
    }

    /**
      * Returns the hidden/visible state of the button.
    **/

    public boolean isHidden() {
        return hidden;
    }

    /**
      * Refreshes the button name and tool tip
      * text.
      * The button name will be set from the option,
      * and the tool tip text from the description.
    **/

    public void refresh() {
        if(option != null && button != null) {
            String s;
            // Right-trims the option text, then pads it with one space on each side, e.g. "Save  "
            // becomes " Save ".
            s = Str.rTrim(option.toString());
            s = ' ' + s + ' ';
            button.setText(s);
            // A null description leaves any existing tool tip on the button unchanged rather than
            // clearing it.
            if(description != null) {
                s = Str.rTrim(description.toString());
                button.setToolTipText(s);
            }
        }
    }

    /**
      * Handles user menu & buttons commands.
    **/

    public void actionPerformed(ActionEvent e) {
        // All menu and button commands are delegated to the InputAction set by setAction.
        action.actionPerformed(e);
    }

    /**
      * Sets the InputAction for menu command
      * & button.
    **/

    public void setAction(InputAction action) {
        this.action = action;
    }

    /**
      * Returns the InputAction for this
      * button.
    **/

    public InputAction getAction() {
        return action;
    }
}
