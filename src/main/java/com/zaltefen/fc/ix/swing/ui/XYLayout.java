/*
 * Lays out components on a GridBagLayout grid whose row and column counts come from the
 * container's size divided by a cell size, and lets components be placed relative to the last row
 * or column. addLayoutComponent turns GridBagConstraints, Point or Rectangle constraints into grid
 * constraints, and records negative coordinates as packed flags in dynamicOps. On each layout,
 * lookupConstraints resolves those flags against the counts from getRows and getColumns.
 * layoutContainer first calls updateLayout to rebuild the grid for the current size, which drops
 * the cached layoutDimensions so that the counts and the sums from getAreaWidth and getAreaHeight
 * are read again.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XYLayout extends GridBagLayout
{
  /**
   * Packed flags and offsets for each component; it holds the shared immutable empty map until
   * storeOps first needs to write.
   */
  Map dynamicOps = Collections.EMPTY_MAP;
  /**
   * The component most recently passed to lookupConstraints, read by AdjustForGravity.
   */
  Component currentComponent;
  /**
   * Cached result of getLayoutDimensions, where [0] holds column widths and [1] holds row heights;
   * null means it must be read again.
   */
  int[][] layoutDimensions;
  /**
   * Pixels added to the helper's cell height before rows are counted.
   */
  int verticalGridAdjust = 0;

  static final int LAST_ROW = 0x00000004;
  static final int LAST_COL = 0x00000008;

  public XYLayout(int verticalGridAdjust)
  {
    this.verticalGridAdjust = verticalGridAdjust;
  }

  public void setConstraints(Component comp,GridBagConstraints constraints)
  {
    // The shared defaultConstraints instance is stored without cloning, so AdjustForGravity can
    // still recognise it by identity; any other object is cloned, so the caller's later changes do
    // not reach the layout.
    if(constraints != defaultConstraints)
      constraints = (GridBagConstraints)constraints.clone();
    comptable.put(comp,constraints);
  }

  // Negative coordinates are measured from the last column/row; the flags
  // and offsets (column offset in bits 8-15, row offset from bit 16) are
  // stored per component and resolved in lookupConstraints.
  public void addLayoutComponent(Component comp,Object constraints)
  {
    if(constraints instanceof GridBagConstraints)
    {
      GridBagConstraints gc = (GridBagConstraints)constraints;

      int dynamicOps = 0;

      // The caller's object is changed in place, with the negative value packed and then replaced
      // by 0. Example: gridx -1 gives 8 | (1 << 8) = 264, which lookupConstraints turns into
      // columns - 1, the last column.
      if(gc.gridx < 0)
      {
        dynamicOps |= LAST_COL | (-gc.gridx << 8);
        gc.gridx = 0;
      }
      if(gc.gridy < 0)
      {
        dynamicOps |= LAST_ROW | (-gc.gridy << 16);
        gc.gridy = 0;
      }
      if(dynamicOps != 0)
        storeOps(comp,dynamicOps);
    }
    else if(constraints instanceof Point)
    {
      Point p = (Point)constraints;

      int dynamicOps = 0;

      if(p.x < 0)
      {
        dynamicOps |= LAST_COL | (-p.x << 8);
        p.x = 0;
      }
      if(p.y < 0)
      {
        dynamicOps |= LAST_ROW | (-p.y << 16);
        p.y = 0;
      }
      if(dynamicOps != 0)
        storeOps(comp,dynamicOps);

      // A point becomes a single anchored cell with no fill and no weight; a width and height of 0
      // equal GridBagConstraints.REMAINDER.
      constraints = new GridBagConstraints(p.x,p.y,
                                           0,0,
                                           0.0,0.0,
                                           GridBagConstraints.NORTHWEST,
                                           GridBagConstraints.NONE,
                                           new Insets(0,0,0,0),
                                           0,0);
    }
    else if(constraints instanceof Rectangle)
    {
      Rectangle r = (Rectangle)constraints;

      int x = r.x;
      int y = r.y;
      int w = r.width;
      int h = r.height;
      int dynamicOps = 0;
      int fill;

      // Fill follows which sides are positive, and a non-positive side is set to 0 (REMAINDER).
      // Example: Rectangle(2,3,5,0) gives HORIZONTAL fill, width 5 and height 0.
      if(w > 0 && h > 0)
        fill = GridBagConstraints.BOTH;
      else if(w > 0)
      {
        fill = GridBagConstraints.HORIZONTAL;
        h = 0;
      }
      else if(h > 0)
      {
        fill = GridBagConstraints.VERTICAL;
        w = 0;
      }
      else
      {
        fill = GridBagConstraints.BOTH;
        w = 0;
        h = 0;
      }

      if(x < 0)
      {
        dynamicOps |= LAST_COL | (-x << 8);
        x = 0;
      }
      if(y < 0)
      {
        dynamicOps |= LAST_ROW | (-y << 16);
        y = 0;
      }
      if(dynamicOps != 0)
        storeOps(comp,dynamicOps);

      constraints = new GridBagConstraints(x,y,
                                           w,h,
                                           0.0,0.0,
                                           GridBagConstraints.NORTHWEST,
                                           fill,
                                           new Insets(0,0,0,0),
                                           0,0);
    }

    super.addLayoutComponent(comp,constraints);
  }

  protected void storeOps(Component comp,int ops)
  {
    // The check is by identity, because the empty map rejects put and so is swapped for a HashMap
    // on first use.
    if(dynamicOps == Collections.EMPTY_MAP)
      dynamicOps = new HashMap<Object, Object>();
    dynamicOps.put(comp,new Integer(ops));
  }

  protected GridBagConstraints lookupConstraints(Component comp)
  {
    currentComponent = comp;
    // The returned object is the stored one, so the resolved gridx and gridy are written into it
    // and worked out again on each lookup.
    GridBagConstraints constraints = super.lookupConstraints(comp);

    Integer ops = (Integer)dynamicOps.get(comp);
    if(ops != null)
    {
      int o = ops.intValue();
      if((o & LAST_COL) != 0)
        constraints.gridx = getColumns(comp.getParent()) - ((o >> 8) & 0xFF);
      if((o & LAST_ROW) != 0)
        constraints.gridy = getRows(comp.getParent()) - (o >> 16);
    }

    return constraints;
  }

  public int getColumns(final Container parent)
  {
    // Like getRows, this loads layoutDimensions when they are not cached.
    if(layoutDimensions == null && !parent.isValid())
    {
      GUIUtilities.inDispatchThread(true,new Runnable()
        {
          public void run()
          {
            parent.validate();
          }
        });
    }

    if(layoutDimensions == null)
      layoutDimensions = getLayoutDimensions();

    return layoutDimensions == null ? 0 : layoutDimensions[0].length;
  }

  public int getRows(final Container parent)
  {
    if(layoutDimensions == null)
    {
      if(!parent.isValid())
      {
        GUIUtilities.inDispatchThread(true,new Runnable()
          {
            public void run()
            {
              parent.validate();
            }
          });
      }

      layoutDimensions = getLayoutDimensions();
    }

    return layoutDimensions == null ? 0 : layoutDimensions[1].length;
  }

  protected void AdjustForGravity(GridBagConstraints constraints,Rectangle r)
  {
    // Components that have only the default constraints keep their current bounds instead of being
    // moved by gravity.
    if(constraints == defaultConstraints && currentComponent != null)
    {
      Component c = currentComponent;
      r.x = c.getX();
      r.y = c.getY();
      r.width = c.getWidth();
      r.height = c.getHeight();
    }
    else
      super.AdjustForGravity(constraints,r);
  }

  public void layoutContainer(Container parent)
  {
    // The grid is resized to the container before GridBagLayout places components, so positions
    // relative to the last row or column use the new counts.
    updateLayout(parent,parent.getWidth(),
                 parent.getHeight());

    super.layoutContainer(parent);
  }

  public void updateLayout(Container parent,int w,int h)
  {
    int cellHeight = GridBagLayoutHelper.getCellHeight(parent)
      + verticalGridAdjust;
    int cellWidth = GridBagLayoutHelper.getCellWidth(parent);
    // Example: a cell height of 20 with verticalGridAdjust 4 and h 240 gives 10 rows; a cell width
    // of 8 and w 400 give 50 columns.
    int rows = h / cellHeight;
    int cols = w / cellWidth;

    if(GridBagLayoutHelper.setupLayout(this,parent,
                                       cols,rows,
                                       verticalGridAdjust))
    {
      // The dimensions of the new grid, read before the next layout, come from the preferred sizes.
      layoutInfo = getLayoutInfo(parent,PREFERREDSIZE);
      // Cleared so that the next getRows, getColumns or area call reads the new grid.
      layoutDimensions = null;
    }
  }

  public int getAreaWidth(int startCol,int endCol)
  {
    if(layoutDimensions == null)
      layoutDimensions = getLayoutDimensions();
    if(layoutDimensions == null)
      return 0;

    int width = 0;
    int[] tmp = layoutDimensions[0];
    int cols = tmp.length;

    // Negative indexes count from the end, with -1 as the last column, and both ends are included.
    // Example: widths {10,20,30} with (1,-1) sum to 20 + 30 = 50.
    if(startCol < 0)
      startCol = cols + startCol;
    if(endCol < 0)
      endCol = cols + endCol;

    // An end at or past the column count gives 0.
    if(cols > endCol)
    {
      for(int i = startCol; i <= endCol; i++)
        width += tmp[i];
      return width;
    }
    else
      return width;
  }

  public int getAreaHeight(int startRow,int endRow)
  {
    if(layoutDimensions == null)
      layoutDimensions = getLayoutDimensions();
    if(layoutDimensions == null)
      return 0;

    int height = 0;
    int[] tmp = layoutDimensions[1];
    int rows = tmp.length;

    // Follows the same rules as getAreaWidth, applied to row heights.
    if(startRow < 0)
      startRow = rows + startRow;
    if(endRow < 0)
      endRow = rows + endRow;

    if(rows > endRow)
    {
      for(int i = startRow; i <= endRow; i++)
        height += tmp[i];
      return height;
    }
    else
      return height;
  }
}
