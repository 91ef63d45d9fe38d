/*
 * Attaches a popup to an ActionBox and opens or closes it through the box's action, which also has
 * the Up arrow as accelerator. The popup is closed whenever the text box loses focus. The subclass
 * supplies the popup, which is fetched on the first toggle and must be an AWT Component. It is
 * then added on top of the window's layered pane, or added to the window itself. In automatic mode
 * its origin is set just below this box, converted into that container's coordinates. initialize
 * must run before getOutermostParent returns anything but null, and togglePopup runs it once.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

abstract public class PopupBox extends ActionBox {

    private Popup popup = null;
    private boolean initialized = false;
    private Container outermostParent = null;
    /**
     * Stays -1, matching neither positioning constant, until initialize copies the popup's own
     * mode.
     */
    private int popupPositioningMode = -1;

    /**
     * Toggles only if the text box already has focus or its focus request is likely to succeed, so
     * a refused focus request does not open the popup.
     */
    protected AbstractAction popupAction =
            new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            if (textBox.hasFocus() || textBox.requestFocusInWindow())
                togglePopup();
        }
    };

    public PopupBox() {
        // Starts disabled, so neither the icon nor the Up-arrow accelerator opens the popup until
        // the action is enabled.
        popupAction.setEnabled(false);
        popupAction.putValue(Action.SMALL_ICON, getActionIcon());
        popupAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
        setAction(popupAction);

        textBox.addFocusListener(new FocusAdapter() {

            public void focusLost(FocusEvent e) {
                // hidePopup ignores a null popup, so losing focus before the first toggle does
                // nothing.
                hidePopup();
            }
        });
    }

    protected void hidePopup() {
        if (popup != null) {
            popup.setPopupVisible(false);
        }
    }

    abstract protected Popup getPopup();

    public void initialize() {
        initialized = true;
        popup = getPopup();

        // Required because setPopupCoordinates casts the popup to Component in order to add it to
        // a container.
        if (!(popup instanceof Component))
            throw new RuntimeException("Popup in com.zaltefen.fc.ix.swing.ui.ActionBox must be a descendant of java.awt.Component");

        popup.setSource(this);
        popup.setPopupVisible(false);
        popupPositioningMode = popup.getPositioningMode();
        // getLocation is relative to the parent, so this is the bottom-left corner in the direct
        // parent's coordinates; a box at (10,20) that is 25 high gives (10,45).
        Point p = getLocation();
        setPopupCoordinates(p.x, p.y + getSize().height);
    }

    /**
     * Walks up from the direct parent to find the target container. A JRootPane that does not
     * belong to a JInternalFrame yields its layered pane. A Window reached first is used as is.
     * Root panes of internal frames are passed over, so the popup lands in the top-level window's
     * layered pane and is not clipped inside the internal frame.
     */
    private void setPopupCoordinates(int x, int y) {
        Container parent = null;
        Container directParent = getParent();
        Container p = parent = directParent;

        //Obtener el JLayeredPane correspondiente a la ventana
        while (p != null) {
            if (p instanceof JRootPane) {
                if (!(p.getParent() instanceof JInternalFrame)) {
                    p = parent = ((JRootPane) p).getLayeredPane();
                    p = p.getParent();

                    while (p != null && !(p instanceof Window))
                        p = p.getParent();

                    break;
                }
            } else if (p instanceof Window) {
                parent = p;
                break;
            }

            p = p.getParent();
        }

        outermostParent = parent;
        // In manual mode the origin is not set here and is left to the popup.
        if (popupPositioningMode == Popup.AUTOMATIC_POSITIONING) {
            Point origen = SwingUtilities.convertPoint(directParent, x, y, parent);
            popup.setPopupOrigin(origen);
        }

        if (parent instanceof JLayeredPane) {
            JLayeredPane lp = (JLayeredPane) parent;
            // highestLayer()+1 places the popup above every layer already in use, and index 0
            // makes it frontmost within that layer; a highest layer of 300 gives layer 301.
            lp.add((Component) popup, new Integer(lp.highestLayer() + 1), 0);
        } else
            parent.add((Component) popup);
    }

    public Container getOutermostParent() {
        return outermostParent;
    }

    /**
     * The popup is fetched and placed lazily, on the first toggle.
     */
    protected void togglePopup() {
        if (!initialized)
            initialize();

        // A non-modal popup flips between shown and hidden, while a modal one is only ever shown
        // from here.
        if (!popup.isPopupModal())
            popup.setPopupVisible(!popup.isPopupVisible());
        else {
            popup.setPopupVisible(true);
        }
    }

    abstract protected ImageIcon getActionIcon();
}
