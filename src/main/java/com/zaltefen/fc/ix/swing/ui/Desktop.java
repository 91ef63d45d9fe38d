/*
 * Provides a layered desktop pane in which each layer can have its own LayoutManager2, kept in a
 * map keyed by layer number; the window layer starts with an XYLayout built from the summed
 * vertical insets. Styling and sizing happen lazily in initialize, which the first add, remove,
 * doLayout, move or show triggers. Adding or removing a component also updates its layer's layout,
 * and doLayout runs every registered layout over the pane. The installed desktop manager ignores
 * frame operations on disabled frames.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.LayoutManager2;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.UIManager;

public class Desktop extends JDesktopPane{
    /**
     * Layer key for the window layout; add(Component, Object) puts components on this layer.
     */
    public static final Integer WINDOW_LAYER = new Integer(1000);

    private LayoutManager2 windowLayout = null;
    /**
     * Maps a layer Integer to that layer's LayoutManager2; a layer with no entry gets no layout
     * bookkeeping.
     */
    private HashMap activeLayouts;

    private boolean initialized = false;

    /**
     * Grid size passed to GridBagLayoutHelper when initialize sizes the pane.
     */
    private int rows, cols;
    int verticalGridAdjust;

    public Desktop(int rows, int cols){
        activeLayouts = new HashMap();
        // Computed first because the XYLayout is built from it.
        verticalGridAdjust = getVerticalGridAdjust();
        windowLayout = new XYLayout(verticalGridAdjust);
        activeLayouts.put(WINDOW_LAYER, windowLayout);
        this.rows = rows;
        this.cols = cols;
        // Each override forwards the call only for an enabled frame, so a disabled internal frame
        // cannot be activated, dragged, resized, closed, iconified, restored, maximized or
        // minimized.
        setDesktopManager(new DefaultDesktopManager(){
            public void activateFrame(javax.swing.JInternalFrame f) {
                if (f.isEnabled()) {
                    super.activateFrame(f);
                }
            }
            
            public void beginDraggingFrame(JComponent f) {
                if (f.isEnabled()) {
                    super.beginDraggingFrame(f);
                }
            }
            
            public void beginResizingFrame(JComponent f, int direction)  {
                if (f.isEnabled()) {
                    super.beginResizingFrame(f, direction);
                }
            }
            
            public void closeFrame(JInternalFrame f) {
                if (f.isEnabled()) {
                    super.closeFrame(f);
                }
            }
            
            public void deiconifyFrame(JInternalFrame f) {
                if (f.isEnabled()) {
                    super.deiconifyFrame(f);
                }
            }
            
            public void dragFrame(JComponent f, int newX, int newY) {
                if (f.isEnabled()) {
                    super.dragFrame(f, newX, newY);
                }
            }
              
            public void endDraggingFrame(JComponent f) {
                if (f.isEnabled()) {
                    super.endDraggingFrame(f);
                }
            }
            
            public void endResizingFrame(JComponent f) {
                if (f.isEnabled()) {
                    super.endResizingFrame(f);
                }
            }
            
            public void iconifyFrame(JInternalFrame f) {
                if (f.isEnabled()) {
                    super.iconifyFrame(f);
                }
            }
            
            public void maximizeFrame(JInternalFrame f) {
                if (f.isEnabled()) {
                    super.maximizeFrame(f);
                }
            }
            
            public void minimizeFrame(JInternalFrame f) {
                if (f.isEnabled()) {
                    super.minimizeFrame(f);
                }
            }
        });
    }

    /**
     * Sums the top and bottom insets from UIManager, taking a side from Form's default insets when
     * its key holds no Integer; e.g. top set to 3 with bottom unset gives 3 plus the default
     * bottom inset.
     */
    protected int getVerticalGridAdjust() {
        Object top = UIManager.get("Window.layout.inset.top");
        Object bottom = UIManager.get("Window.layout.inset.bottom");
        return (top instanceof Integer ? ((Integer) top).intValue() : Form.getDefaultInsets().top) +
               (bottom instanceof Integer ? ((Integer) bottom).intValue() : Form.getDefaultInsets().bottom);
    }

    private static final Font DEFAULT_FONT = new Font("Monospaced", Font.PLAIN, 12);

    /**
     * setVisible(false) does not recurse here, because setVisible initializes only when showing.
     * The flag is set before setSize so that guarded methods do not start initialization again.
     * The window layout must be a GridBagLayout for the size computation.
     */
    public void initialize(){
        Font f = UIManager.getFont("Window.font");
        if (f != null) {
            setFont(f);
        } else {
            setFont(DEFAULT_FONT);
        }
        Color c = UIManager.getColor("Window.background");
        if (c != null){
            setBackground(c);
        }
        setOpaque(true);
        setVisible(false);
        initialized = true;
        setSize(GridBagLayoutHelper.computeSize( (GridBagLayout) windowLayout, this, cols,rows, verticalGridAdjust, GridBagLayoutHelper.LATIN));
    }

    /**
     * Minimum equals preferred, so the pane never reports a minimum smaller than the window
     * layout's preferred size.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    public Dimension getPreferredSize() {
        return windowLayout.preferredLayoutSize(this);
    }

    /**
     * The window layout learns the new width and height before the bounds change; it must be an
     * XYLayout here.
     */
    public void setBounds(int x, int y, int w, int h) {
        ((XYLayout) windowLayout).updateLayout(this, w, h);
        super.setBounds(x, y, w, h);
    }

    public void add(Component c, Object constraints){
        add(c, constraints, WINDOW_LAYER, 0);
    }

    /**
     * Constraints go to the layer's layout, when one is registered, before the component joins the
     * layer at the given index.
     */
    public void add(Component c, Object constraints, Integer layer, int index){
        if (!initialized)
            initialize();
        LayoutManager2 lm = (LayoutManager2) activeLayouts.get(layer);
        if (lm != null)
            lm.addLayoutComponent(c, constraints);
        super.add(c, layer, index);
    }

    /**
     * The layout is chosen by the layer the component sits in, matching the one add registered it
     * with.
     */
    public void remove(Component c){
        if (!initialized)
            initialize();
        LayoutManager2 lm = (LayoutManager2) activeLayouts.get(new Integer(getLayer(c)));
        if (lm != null)
            lm.removeLayoutComponent(c);
        super.remove(c);
    }

    /**
     * Picked for LayoutManager2 arguments; the replacement must still satisfy the GridBagLayout
     * and XYLayout casts in initialize and setBounds.
     */
    public void setLayout(LayoutManager2 lm) {
        windowLayout = lm;
        activeLayouts.remove(WINDOW_LAYER);
        activeLayouts.put(WINDOW_LAYER, lm);
    }

    public void setLayout(LayoutManager2 lm, Integer i) {
        activeLayouts.remove(i);
        activeLayouts.put(i, lm);
    }

    public LayoutManager2 getLayout(Integer layer) {
        return (LayoutManager2) activeLayouts.get(layer);
    }

    /**
     * Runs every registered layout over the whole pane, in the map's unspecified order, then the
     * pane's own layout.
     */
    public void doLayout() {
        if (!initialized)
            initialize();
        Iterator i = activeLayouts.values().iterator();
        while (i.hasNext()) {
            ((LayoutManager2) i.next()).layoutContainer(this);
        }
        super.doLayout();
    }

    /**
     * Focus inside c is parked on the desktop while c is re-added at index -1, the back of its
     * layer, then handed back. The tree lock keeps remove and re-add from interleaving with other
     * tree changes.
     */
    public void moveToBack(Component c) {
        if (!initialized) {initialize();}

        Component currentFocus = getFocusOwner(c);
        if(currentFocus != null){
            setRequestFocusEnabled(true);
            requestFocus();
            setRequestFocusEnabled(false);
        }

        Integer layer = new Integer(getLayer(c));
    
        synchronized(getTreeLock()){
            super.remove(c);
            super.add(c, layer, -1);
        }

        if(currentFocus != null)
            currentFocus.requestFocus();
    }

    /**
     * Like moveToBack but re-adds at index 0, the front of the layer; input verification is off
     * while focus is parked so a focused field's verifier cannot refuse the transfer.
     */
    public void moveToFront(Component c){
        if (!initialized)
            initialize();

        Component currentFocus = getFocusOwner(c);
        if(currentFocus != null){
            setRequestFocusEnabled(true);
            setVerifyInputWhenFocusTarget(false);
            requestFocus();
            setRequestFocusEnabled(false);
        }

        Integer layer = new Integer(getLayer(c));

        synchronized(getTreeLock()){
            super.remove(c);
            super.add(c, layer, 0);
        }

        if(currentFocus != null){
            currentFocus.requestFocus();
            setVerifyInputWhenFocusTarget(true);
        }

    }

    /**
     * Returns the window's focus owner when it lies strictly inside c (the walk starts at its
     * parent, so c itself does not match), null when focus is elsewhere, and the desktop when
     * there is no window or focus owner.
     */
    private Component getFocusOwner(Component c){
        java.awt.Window root = GUIUtilities.getParentWindow(this);
        Component focused = null;
        if(root != null)
            focused = root.getFocusOwner();
        if(focused == null)
          return this;
        do{
            if(focused == null)
              return null;
            focused = focused.getParent();
        }while(focused != c);
        return root.getFocusOwner();
    }

    /**
     * Hiding before initialization leaves the pane uninitialized.
     */
    public void setVisible(boolean visible){
        if (!initialized && visible){
            initialize();
        }
        super.setVisible(visible);
    }

    public void resizeFonts(double percent, ActionListener al){
        if (!initialized){
            initialize();
        }
    }
}
