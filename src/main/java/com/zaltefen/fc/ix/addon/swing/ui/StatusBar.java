/*
 * Lays out a horizontal status bar made of label sections, with each section's width set from a
 * share of the bar's width, a minimum width and an auto-adjust flag. Fonts, colours and side
 * padding come from UIManager keys, with built-in fallbacks. The sections list and the panel's
 * children are kept in the same order, so a position means the same thing in both. Each time
 * setBounds receives a new width, setComponentsSize shares that width out by writing preferred and
 * maximum sizes, which BoxLayout then honours.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class StatusBar extends JPanel {

    private int oldWidth = -1;
    /**
     * Holds one SectionInfo per section, indexed like the panel's child components.
     */
    LinkedList sections = new LinkedList();
    private Font defaultFont = null;
    private Color defaultForeground = null;
    private Color defaultBackground = null;
    private int leftInset = 0;
    private int rightInset = 0;

    /**
     * Lets the bar hold any component that can show text; StatusBarSectionImpl is the default one.
     */
    public interface StatusBarSection {

        public void setText(String text);

        public JComponent getComponent();
    }
    private static final Font DEFAULT_FONT =
            new Font("Monospaced", Font.PLAIN, 12);
    private static final Color DEFAULT_BACKGROUND =
            new Color(243, 243, 241);
    private static final Color DEFAULT_FOREGROUND = Color.black;

    /**
     * Look-and-feel values take precedence, and the insets are used only when stored as an
     * Integer.
     */
    public StatusBar() {
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        defaultFont = UIManager.getFont("StatusBar.font");
        if (defaultFont == null)
            defaultFont = DEFAULT_FONT;
        defaultForeground = UIManager.getColor("StatusBar.foreground");
        if (defaultForeground == null)
            defaultForeground = DEFAULT_FOREGROUND;
        defaultBackground = UIManager.getColor("StatusBar.background");
        if (defaultBackground == null)
            defaultBackground = DEFAULT_BACKGROUND;
        Object tmp = UIManager.get("StatusBar.insets.left");
        if (tmp != null && (tmp instanceof Integer))
            leftInset = (Integer) tmp;
        tmp = UIManager.get("StatusBar.insets.right");
        if (tmp != null && (tmp instanceof Integer))
            rightInset = (Integer) tmp;
    }

    /**
     * Width is the sum of the children's preferred widths and height is the tallest child, both
     * plus the panel's own insets.
     */
    public Dimension getPreferredSize() {
        int maxHeight = 0;
        int width = 0;

        int len = this.getComponentCount();
        for (int i = 0; i < len; i++) {
            Component c = this.getComponent(i);
            Dimension d = c.getPreferredSize();
            maxHeight = Math.max(maxHeight, d.height);
            width += d.width;
        }

        Insets insets = this.getInsets();
        width += insets.left + insets.right;
        maxHeight += insets.top + insets.bottom;

        return new Dimension(width, maxHeight);
    }

    public StatusBarSection addSection(int minWidth, float percent, boolean autoAdjust) {
        return addSection(-1, minWidth, percent, autoAdjust);
    }

    /**
     * -1 appends the section, and any other position inserts it at that same index in both the
     * list and the panel; other negative values make LinkedList.add throw.
     */
    public StatusBarSection addSection(int position, int minWidth, float percent, boolean autoAdjust) {
        SectionInfo i = new SectionInfo();
        i.minWidth = minWidth;
        i.percent = percent;
        i.autoAdjust = autoAdjust;
        i.component =
                createSection(
                minWidth,
                percent, autoAdjust,
                defaultFont, defaultForeground, defaultBackground,
                leftInset, rightInset);

        switch (position) {
            case -1:
                sections.addLast(i);
                add(i.component.getComponent());
                break;
            case 0:
                sections.addFirst(i);
                add(i.component.getComponent(), position);
                break;
            default:
                sections.add(position, i);
                add(i.component.getComponent(), position);
                break;
        }

        return i.component;
    }

    /**
     * Subclasses can override this to return a different StatusBarSection; padding is added only
     * when at least one inset is non-zero.
     */
    protected StatusBarSection createSection(
            int minWidth,
            float percent, boolean autoAdjust,
            Font defaultFont, Color defaultForeground, Color defaultBackground,
            int leftInset, int rightInset) {

        StatusBarSectionImpl s = new StatusBarSectionImpl();
        s.setFont(defaultFont);

        if (defaultForeground != null)
            s.setForeground(defaultForeground);

        if (defaultBackground != null)
            s.setBackground(defaultBackground);

        if (leftInset != 0 || rightInset != 0)
            s.setInsets(new Insets(0, leftInset, 0, rightInset));

        return s;
    }

    /**
     * An out-of-range position makes LinkedList.remove throw before the panel is touched.
     */
    public void removeSection(int position) {
        SectionInfo s = (SectionInfo) sections.remove(position);
        if (s != null)
            remove(s.component.getComponent());
    }

    /**
     * First pass: each section gets its percent of the total, at least its minimum and at most the
     * total. Second pass: the remainder is shared among auto-adjust sections in proportion to
     * their percents. For a total of 500 with A(50, .2, auto), B(100, .3) and C(80, .1, auto), A
     * gets 100, B 150 and C 80, leaving 170. A then gains 113, leaving 57, and C gains 19 and then
     * the last 38.
     */
    protected void setComponentsSize(int totalWidth) {
        LinkedList autoAdjustSections = new LinkedList();
        float autoAdjustPercent = 0f;

        int remainingWidth = totalWidth;
        SectionInfo s = null;

        // Primero, dimensionar los que estén correctos.
        Iterator i = sections.iterator();
        while (i.hasNext()) {
            s = (SectionInfo) i.next();
            float percent = s.percent;
            int minWidth = s.minWidth;
            int width =
                    Math.min(totalWidth,
                    Math.max((int) (totalWidth * percent), minWidth));
            // This holds only when the total is below the minimum, for example a total of 60 with
            // a minimum of 80; the section is then hidden at 0 and kept out of the auto-adjust
            // pass.
            if (width < minWidth)
                width = 0;
            else if (s.autoAdjust) {
                autoAdjustSections.addLast(s);
                autoAdjustPercent += percent;
            }
            setComponentWidth(s.component.getComponent(), width, false);
            remainingWidth -= width;
        }

        if (remainingWidth > 0) {
            s = null;
            i = autoAdjustSections.iterator();
            while (remainingWidth > 0 && i.hasNext()) {
                s = (SectionInfo) i.next();
                int width =
                        Math.min(remainingWidth,
                        (int) (remainingWidth * (s.percent / autoAdjustPercent)));

                setComponentWidth(s.component.getComponent(), width, true);
                remainingWidth -= width;
            }

            // The leftover from integer truncation goes to the last auto-adjust section visited;
            // with no auto-adjust sections it stays unassigned.
            if (remainingWidth > 0 && s != null)
                setComponentWidth(s.component.getComponent(), remainingWidth, true);
        }
    }

    /**
     * When increase is true the width is added to the current preferred width, otherwise it
     * replaces it; the maximum size is set too, so BoxLayout cannot stretch the section further.
     */
    protected static void setComponentWidth(JComponent c, int width, boolean increase) {
        Dimension d = c.getPreferredSize();
        if (increase)
            d.width += width;
        else
            d.width = width;
        c.setPreferredSize(d);
        c.setMaximumSize(d);
    }

    /**
     * Returns null past the end, but a negative position makes LinkedList.get throw.
     */
    public StatusBarSection getSection(int position) {
        if (position < sections.size())
            return ((SectionInfo) sections.get(position)).component;

        return null;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // Widths are recomputed only when the width changes; a change in height alone leaves them
        // as they are.
        if (oldWidth != w) {
            oldWidth = w;
            setComponentsSize(w);
        }
    }

    /**
     * A label with a lowered bevel. Padding is kept as the inner part of a CompoundBorder, so the
     * bevel and the padding can each be replaced on their own.
     */
    public static class StatusBarSectionImpl extends JLabel implements StatusBarSection {

        public StatusBarSectionImpl() {
            setBorder(javax.swing.BorderFactory.createLoweredBevelBorder());
        }

        public JComponent getComponent() {
            return this;
        }

        /**
         * Keeps the current outer border and replaces any earlier padding, so repeated calls do
         * not nest the padding.
         */
        public void setInsets(Insets i) {
            javax.swing.border.Border b = getBorder();

            if (b instanceof CompoundBorder)
                b = ((CompoundBorder) b).getOutsideBorder();

            super.setBorder(new CompoundBorder(b, BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right)));
        }

        /**
         * Wraps the new border around the existing padding, so changing the outer border keeps the
         * insets set by setInsets.
         */
        public void setBorder(javax.swing.border.Border newBorder) {
            javax.swing.border.Border b = getBorder();

            if (b instanceof CompoundBorder)
                newBorder = new CompoundBorder(newBorder, ((CompoundBorder) b).getInsideBorder());

            super.setBorder(newBorder);
        }

        /**
         * Keeps the height at least one line of the font plus the border insets and the icon-text
         * gap, so a section with empty text does not collapse.
         */
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            Insets insets = getInsets();
            d.height =
                    Math.max(
                    d.height,
                    getFontMetrics(getFont()).getHeight()
                    + insets.top + insets.bottom
                    + getIconTextGap());
            return d;
        }
    }

    protected static class SectionInfo {

        public int minWidth;
        public float percent;
        public boolean autoAdjust;
        public StatusBarSection component;
    }
}
