package example.orders;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.input.Construct;
import com.zaltefen.fc.ix.input.Input;
import com.zaltefen.fc.ix.input.Menu;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.report.Report;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The module "orders" of the example, as the translator writes a 4GL module: built with its
 * application and run as a Runnable. It opens a window with OrdersForm and runs the menu
 * Add (INPUT, then INSERT), Find (CONSTRUCT, then the rows found in a DISPLAY ARRAY), Report
 * (a REPORT of all rows to the file named by the first program argument) and Exit.
 */
public class OrdersModule implements Runnable {

    /** DEFINE rec RECORD LIKE orders.* */
    public static class Order extends Record {
        public int num;
        public String item = Str.getNull();
        public int qty;

        protected String[] getFieldsOrder() {
            return new String[] {"num", "item", "qty"};
        }
    }

    private Application app;
    private UIHelper ui;
    private DBHelper db;

    public OrdersModule(Application app) {
        this.app = app;
    }

    public void run() {
        ui = app.getUIHelper();
        // DATABASE ordersdb
        db = app.getDB("ordersdb");
        app.setDB(db);
        // OPEN WINDOW w AT 2,2 WITH FORM "orders"
        ui.add(ui.createWindow("w", ui.getForm(OrdersForm.class.getName())), 2, 2);
        Menu menu = ui.createMenu("Orders");
        menu.addCommandListener(ui.createCommand("Add", "Adds an order"), e -> add());
        menu.addCommandListener(ui.createCommand("Find", "Finds orders"), e -> find());
        menu.addCommandListener(ui.createCommand("Report", "Writes all orders to a file"), e -> report());
        // EXIT PROGRAM
        menu.addCommandListener(ui.createCommand("Exit", "Ends the program"), e -> app.exit(0));
        menu.start();
    }

    /** INPUT BY NAME rec.*, then INSERT INTO orders VALUES (rec.*) */
    void add() {
        Order rec = new Order();
        ui.setInterruptFlag(false);
        Input input = ui.createInput(false, new Object[] {rec}, ui.getRecRef("orders"));
        input.start();
        if (!ui.isInterruptFlag()) {
            db.executeUpdate("insert into orders (num, item, qty) values (?, ?, ?)", rec.num, rec.item, rec.qty);
            ui.message("Order added");
        }
    }

    /** CONSTRUCT BY NAME, then the rows found (four at most) in a DISPLAY ARRAY */
    void find() {
        ui.setInterruptFlag(false);
        Construct construct = ui.createConstruct(new String[] {"num", "item", "qty"}, ui.getRecRef("orders"));
        construct.start();
        if (ui.isInterruptFlag())
            return;
        Order[] rows = (Order[])Record.allocate(new Order[4]);
        PreparedStatement ps = db.prepareStatement("select num, item, qty from orders where "
                                                   + construct.getQuery() + " order by num");
        ResultSet rs = db.executeQuery(ps);
        int count = 0;
        while (count < rows.length && db.moveNext(rs))
            rows[count++].set(new Record(rs));
        db.close(rs);
        db.close(ps);
        ui.message(count + " order(s) found");
        ui.setArrayCount(count);
        ui.createDisplayArray(rows, ui.getArrRef("sa")).start();
    }

    /** START REPORT TO ARG_VAL(1), an OUTPUT TO REPORT for each row, then FINISH REPORT */
    void report() {
        String[] args = app.getArguments();
        String file = args.length > 0 ? args[0] : "orders.out";
        final Order row = new Order();
        Report report = new Report(app.getErrorHandler(), app.getReportOutputFactory()) {
            protected void onParamLoad(Record r) {
                row.set(r);
            }

            protected void onPageHeader() {
                println(app.getProperty("orders.title"));
            }

            protected void onEveryRow() {
                println(row.num, " ", row.item, " ", row.qty);
            }
        };
        report.setOutputToFile(file);
        report.setFieldNames("num", "item", "qty");
        report.setLeftMargin(0);
        report.setTopMargin(0);
        report.start();
        PreparedStatement ps = db.prepareStatement("select num, item, qty from orders order by num");
        ResultSet rs = db.executeQuery(ps);
        while (db.moveNext(rs))
            report.outputTo(new Record(rs));
        db.close(rs);
        db.close(ps);
        report.execute();
        ui.message("Report written to " + file);
    }
}
