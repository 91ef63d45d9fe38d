package example.perform;

import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.GridBagLayoutHelper;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.ui.TextBox;
import com.zaltefen.fc.ix.swing.ui.XYLayout;
import com.zaltefen.ix.addon.perform.PerformableForm;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JLabel;

/**
 * The form Perform runs on in the example, written as a translated form: the tables customer and
 * orders of the database "stores" (see stores.sql).
 * <pre>
 *  Customer no.  [customer_num]    customer.customer_num, joined to orders.customer_num
 *  Last name     [lname        ]   customer.lname
 *  City          [city         ]   customer.city
 *
 *  Order no.     [order_num   ]    orders.order_num
 *  Amount        [amount      ]    orders.amount
 *  Customer      [lname        ]   formonly.lname, looked up in customer by orders.customer_num
 * </pre>
 * customer is the master of orders. Both tables have a field for customer_num at the same place,
 * and only the one of the active table shows. The customer number of an order must exist in
 * customer.
 */
public class CustomerForm extends Form implements PerformableForm {

    private ScreenRecord customer = new ScreenRecord("customer");
    private ScreenRecord orders = new ScreenRecord("orders");
    private ScreenRecord formonly = new ScreenRecord("formonly");

    private TextBox customerNum = field("customer_num", new Integer(0), 6);
    private TextBox orderCustomerNum = field("customer_num", new Integer(0), 6);
    private TextBox lname = field("lname", "", 15);
    private TextBox city = field("city", "", 15);
    private TextBox orderNum = field("order_num", new Integer(0), 6);
    private TextBox amount = field("amount", new Decimal(8, 2), 10);
    private TextBox customerName = field("lname", "", 15);

    public CustomerForm() {
        super("customer");
        XYLayout layout = new XYLayout(getTopInsetAdjust() + getBottomInsetAdjust());
        setLayout(layout);

        add(new JLabel("Customer no."), new Point(1, 1));
        add(customerNum, new Rectangle(14, 1, 8, 1));
        add(orderCustomerNum, new Rectangle(14, 1, 8, 1));
        add(new JLabel("Last name"), new Point(1, 2));
        add(lname, new Rectangle(14, 2, 17, 1));
        add(new JLabel("City"), new Point(1, 3));
        add(city, new Rectangle(14, 3, 17, 1));
        add(new JLabel("Order no."), new Point(1, 5));
        add(orderNum, new Rectangle(14, 5, 8, 1));
        add(new JLabel("Amount"), new Point(1, 6));
        add(amount, new Rectangle(14, 6, 12, 1));
        add(new JLabel("Customer"), new Point(1, 7));
        add(customerName, new Rectangle(14, 7, 17, 1));
        // The orders side of the join shows only while orders is the active table.
        orderCustomerNum.setVisible(false);

        customer.setFields(customerNum, lname, city);
        orders.setFields(orderNum, orderCustomerNum, amount);
        formonly.setFields(customerName);
        addElement(customer);
        addElement(orders);
        addElement(formonly);

        setPreferredSize(GridBagLayoutHelper.computeSize(layout, this, 40, 8));
    }

    private static TextBox field(String name, Object type, int length) {
        TextBox field = new TextBox();
        field.setName(name);
        field.setType(type);
        field.setLength(length);
        return field;
    }

    public ScreenRecord[] getTables() {
        return new ScreenRecord[] { customer, orders };
    }

    public JoinAttribute[] getJoinFields() {
        return new JoinAttribute[] {
            new JoinAttribute(new Component[] { customerNum }, new Component[] { orderCustomerNum },
                    JoinAttribute.DOMINATING_LEFT)
        };
    }

    public LookupAttribute[] getLookupFields() {
        return new LookupAttribute[] {
            new LookupAttribute(orderCustomerNum, new Component[] { customerName }, "customer.customer_num", true)
        };
    }

    public MasterDetailRelation[] getMasterDetailRelations() {
        return new MasterDetailRelation[] { new MasterDetailRelation(customer, orders) };
    }
}
