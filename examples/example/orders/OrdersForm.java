/*
 * Builds a character-grid form: labelled single fields for one order above a block of three column
 * groups, four rows deep. Two screen records are then laid over these components, "orders" over
 * the single fields and "sa" over the columns, and the preferred size is taken from the grid's
 * extent.
 */
package example.orders;

import com.zaltefen.fc.ix.swing.ui.FieldGroup;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.GridBagLayoutHelper;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.ui.TextBox;
import com.zaltefen.fc.ix.swing.ui.XYLayout;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * The form of the orders example, written as a translated form: the screen record "orders" and
 * the screen array "sa" of four rows.
 * <pre>
 *  Order no. [num   ]
 *  Item      [item           ]
 *  Quantity  [qty   ]
 *
 *  [num   ][item           ][qty   ]    sa[4]
 * </pre>
 */
public class OrdersForm extends Form {

    /**
     * Single fields and column groups share the names num, item and qty; the screen record each is
     * set into tells them apart.
     */
    private TextBox num = field("num", new Integer(0), 6);
    private TextBox item = field("item", "", 15);
    private TextBox qty = field("qty", new Integer(0), 6);
    private FieldGroup saNum = column("num", new Integer(0), 6);
    private FieldGroup saItem = column("item", "", 15);
    private FieldGroup saQty = column("qty", new Integer(0), 6);

    public OrdersForm() {
        super("orders");
        XYLayout layout = new XYLayout(getTopInsetAdjust() + getBottomInsetAdjust());
        setLayout(layout);

        add(new JLabel("Order no."), new Point(1, 1));
        // The rectangle is column, row, width and height; the box is two cells wider than the
        // field length, so 8 for 6 and 17 for 15.
        add(num, new Rectangle(10, 1, 8, 1));
        add(new JLabel("Item"), new Point(1, 2));
        add(item, new Rectangle(10, 2, 17, 1));
        add(new JLabel("Quantity"), new Point(1, 3));
        add(qty, new Rectangle(10, 3, 8, 1));
        // Height 4 matches the four fields of each column, and each column starts where the
        // previous ends (1+8=9, 9+17=26).
        add(saNum, new Rectangle(1, 5, 8, 4));
        add(saItem, new Rectangle(9, 5, 17, 4));
        add(saQty, new Rectangle(26, 5, 8, 4));

        ScreenRecord orders = new ScreenRecord("orders");
        orders.setFields(num, item, qty);
        addElement(orders);
        ScreenRecord sa = new ScreenRecord("sa");
        sa.setFields(saNum, saItem, saQty);
        addElement(sa);

        // 34 is the right edge of the qty column (26+8) and 9 the bottom of the array (row 5 plus
        // 4 rows).
        setPreferredSize(GridBagLayoutHelper.computeSize(layout, this, 34, 9));
    }

    private static TextBox field(String name, Object type, int length) {
        TextBox field = new TextBox();
        field.setName(name);
        field.setType(type);
        field.setLength(length);
        return field;
    }

    private static FieldGroup column(String name, Object type, int length) {
        FieldGroup column = new FieldGroup();
        column.setName(name);
        column.setFieldCount(4);
        column.add(field(name, type, length));
        return column;
    }
}
