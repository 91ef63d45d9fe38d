package com.zaltefen.fc.ix.swing.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Contains helper methods to calculate the size of a GridBagLayout and set
 * its grid sizes.
 *
 */
public class GridBagLayoutHelper {
    public static final int[] BASIC_LATIN = {'\u0000', '\u007f'};
    public static final int[] LATIN_1_SUPPLEMENT = {'\u0080', '\u00ff'};
    public static final int[] LATIN_EXTENDED_A = {'\u0100', '\u017f'};
    public static final int[] LATIN_EXTENDED_B = {'\u0180', '\u024f'};
    public static final int[] LATIN_EXTENDED_ADDITIONAL = {'\u1e00', '\u1eff'};
    public static final int[] GENERAL_PUNCTUATION = {'\u2000', '\u206f'};
    public static final int[] CURRENCY_SYMBOLS = {'\u20a0', '\u20CF'};
    public static final int[][] LATIN = {BASIC_LATIN, LATIN_1_SUPPLEMENT,
            LATIN_EXTENDED_A, LATIN_EXTENDED_B, LATIN_EXTENDED_ADDITIONAL,
            GENERAL_PUNCTUATION, CURRENCY_SYMBOLS};

    static WeakHashMap cache = new WeakHashMap();

    public static Dimension computeSize(GridBagLayout layout, Form comp,
                                        int cols, int rows) {
        return computeSize(layout, comp, cols, rows, LATIN);
    }

    public static Dimension computeSize(GridBagLayout layout, Form comp,
                                        int cols, int rows, int[]... charsets) {
        comp.setRowsAndColumns(cols, rows);
        return computeSize(layout, comp, cols, rows,
                comp.getTopInsetAdjust() + comp.getBottomInsetAdjust(),
                charsets);
    }

    public static Dimension computeSize(GridBagLayout layout, Component comp,
                                        int cols, int rows, int verticalGridAdjust,
                                        int[]... charsets) {
        setupLayout(layout, comp, cols, rows, verticalGridAdjust, charsets);
        int width = 0;
        int height = 0;
        if (cols > 0)
            width = layout.columnWidths[0] * cols;
        if (rows > 0)
            height = layout.rowHeights[0] * rows;

        return new Dimension(width, height);
    }


    public static boolean setupLayout(GridBagLayout layout, Component comp, int cols, int rows,
                                      int verticalGridAdjust) {
        return setupLayout(layout, comp, cols, rows, verticalGridAdjust, LATIN);
    }

    public static boolean setupLayout(GridBagLayout layout, Component comp, int cols, int rows,
                                      int verticalGridAdjust, int[]... charsets) {
        int[] widths = layout.columnWidths;
        int[] heights = layout.rowHeights;
        int startCol = widths != null ? widths.length : 0;
        int startRow = heights != null ? heights.length : 0;
        if (startCol == cols && startRow == rows)
            return false;
        if (cols > 0) {
            if (widths == null) {
                layout.columnWidths = widths = new int[cols];
                layout.columnWeights = new double[cols];
                if (cols > 0)
                    layout.columnWeights[cols - 1] = 1.0d;
            } else if (startCol != cols) {
                System.arraycopy(widths, 0, layout.columnWidths = new int[cols],
                        0, Math.min(cols, startCol));
                widths = layout.columnWidths;
                layout.columnWeights = new double[cols];
                layout.columnWeights[cols - 1] = 1.0d;
            }
        }
        if (rows > 0) {
            if (heights == null) {
                layout.rowHeights = heights = new int[rows];
                layout.rowWeights = new double[rows];
                if (rows > 0)
                    layout.rowWeights[rows - 1] = 1.0d;
            } else if (startRow != rows) {
                System.arraycopy(heights, 0, layout.rowHeights = new int[rows], 0,
                        Math.min(rows, startRow));
                heights = layout.rowHeights;
                layout.rowWeights = new double[rows];
                layout.rowWeights[rows - 1] = 1.0d;
            }
        }
        boolean fillColumns = startCol != cols;
        boolean fillRows = startRow != rows;
        if (!(fillColumns || fillRows))
            return true;
        Font f = comp.getFont();
        FontMetrics fm = comp.getFontMetrics(f);
        if (fillColumns) {
            int width = getWidth(f, fm, charsets);
            for (int i = startCol; i < cols; i++)
                widths[i] = width;
        }
        if (fillRows) {
            int height = fm.getHeight() + verticalGridAdjust;
            for (int i = startRow; i < rows; i++)
                heights[i] = height;
        }
        return true;
    }

    public static int getCellHeight(Container c) {
        Font f = c.getFont();
        FontMetrics fm = c.getFontMetrics(f);
        return fm.getHeight();
    }

    public static int getCellWidth(Container c) {
        return getCellWidth(c, LATIN);
    }

    public static int getCellWidth(Container c, int[]... charsets) {
        Font f = c.getFont();
        FontMetrics fm = c.getFontMetrics(f);
        return getWidth(f, fm, charsets);
    }

    public static int getWidth(Font f, FontMetrics fm, int[]... charsets) {
        int width = 0;
        synchronized (cache) {
            Map byCharsets = (Map) cache.get(fm);
            if (byCharsets == null)
                cache.put(fm, byCharsets = new HashMap());
            String key = Arrays.deepToString(charsets);
            Integer cachedWidth = (Integer) byCharsets.get(key);
            if (cachedWidth == null) {
                width = computeWidth(f, fm, charsets);
                byCharsets.put(key, new Integer(width));
            } else {
                width = cachedWidth.intValue();
            }
        }
        return width;
    }

    static int computeWidth(Font f, FontMetrics fm, int[]... charsets) {
        int avgCount = 0;
        int avgTotal = 0;
        int maxW = fm.getMaxAdvance();
        HashMap mode = new HashMap(655);
        int lastW = 0;
        int[] counter = null;
        int len = charsets.length;
        for (int j = 0; j < len; j++) {
            int i = charsets[j][0];
            for (int count = charsets[j][1]; i <= count; i++) {
                int w;
                if (!f.canDisplay((char) i)
                        || (w = fm.charWidth(i)) <= 0 || w > maxW)
                    continue;
                avgTotal += w;
                avgCount++;
                if (w != lastW) {
                    lastW = w;
                    Integer key = new Integer(w);
                    counter = (int[]) mode.get(key);
                    if (counter == null)
                        mode.put(key, counter = new int[1]);
                }
                counter[0]++;
            }
        }
        if (avgCount == 0)
            return maxW;
        if (avgCount == 1)
            return avgTotal;
        double avg = (double) avgTotal / (double) avgCount;
        double stdDev = 0.0d;
        int modeWidth = 0;
        int modeCount = 0;
        Iterator i = mode.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            int width = ((Integer) entry.getKey()).intValue();
            int count = ((int[]) entry.getValue())[0];
            if (count > modeCount) {
                modeCount = count;
                modeWidth = width;
            }
            stdDev += Math.pow((width - avg), 2.0d) * count;
        }
        stdDev = Math.sqrt(stdDev / (avgCount - 1));
        if (Math.abs(modeWidth - avg) <= stdDev)
            return modeWidth;
        else
            return (int) avg;
    }
}
