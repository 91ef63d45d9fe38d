package example.orders;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.Application;

/**
 * The main class of the orders example, a translated program. It starts either as its own
 * program (main(String[])) or inside ApplicationLoader (getInstance, then main()); both run the
 * module "orders", which module-mapping.properties maps to OrdersModule.
 */
public class Orders {

    private Application app;

    private Orders(Application app) {
        this.app = app;
    }

    /**
     * Started as its own program: the application "orders" reads orders.properties and runs the
     * module on this thread.
     */
    public static void main(String[] args) {
        AppFactory.execute("orders", "orders", args);
    }

    /**
     * Started by ApplicationLoader, which made the application.
     */
    public static Orders getInstance(Application app) {
        return new Orders(app);
    }

    public void main() {
        ((Runnable)app.getModule("orders")).run();
    }
}
