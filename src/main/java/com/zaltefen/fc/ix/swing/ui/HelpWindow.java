/*
 * A modal dialog that shows read-only help text in a scroll pane above a single Close button.
 * setHelpText fills the text area and display sizes the dialog and shows it. Clicking the button,
 * pressing Enter while it has focus, or using the window's close box all reach close(), which
 * hides and disposes the dialog. Because the dialog is modal, the setVisible(true) call in display
 * blocks the caller until close runs.
 */
package com.zaltefen.fc.ix.swing.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * <p/> A window that shows help <code>Strings</code>.
 */
public class HelpWindow extends JDialog {

    BorderLayout borderLayout1 = new BorderLayout();

    JPanel buttonsPanel = new JPanel();

    JButton closeButton = new JButton();

    JScrollPane jScrollPane1 = new JScrollPane();

    JTextArea helpArea = new JTextArea();

    private int initialWidth = 700;

    private int initialHeight = 550;

    /**
     * Creates a <code>HelpWindow</code> with the specified parent.
     *
     * @param parent the parent.
     */
    public HelpWindow(Frame parent) {
        super(parent);
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // Focus goes to the Close button on open because the Enter binding below works
                // only while that button has focus.
                closeButton.requestFocus();
            }
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text for this help window.
     *
     * @param text the text to display in the help window.
     */
    public void setHelpText(String text) {
        helpArea.setText(text);
        // The text area is reinstalled as the viewport view on every call, so the scroll pane
        // always shows it.
        jScrollPane1.setViewportView(helpArea);
    }

    /**
     * Display the help window.
     */
    public void display() {
        // The size is reset to 700 by 550 on every call, so a size the user dragged to is not kept
        // from one display to the next.
        setSize(initialWidth, initialHeight);
        invalidate();
        setVisible(true);
    }

    /**
     * Close the help window.
     */
    synchronized void close() {
        setVisible(false);
        dispose();
    }

    /**
     * The component initialization method.
     *
     * @throws java.lang.Exception
     */
    private void jbInit() throws Exception {
        this.setTitle("Help Window");
        getContentPane().setLayout(borderLayout1);
        closeButton.setText("Close");
        AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
        // The same action serves as the Enter key binding and as the button's action listener, so
        // both routes go through close.
        closeButton.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                        "CloseAction");
        closeButton.getActionMap().put("CloseAction", closeAction);

        closeButton.addActionListener(closeAction);
        getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
        buttonsPanel.add(closeButton, null);
        getContentPane().add(jScrollPane1, BorderLayout.CENTER);
        helpArea.setEditable(false);
        this.setModal(true);
    }
}
