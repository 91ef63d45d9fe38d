/*
 * Runs a translated application, chosen by class name, inside an applet or, when started from
 * main, inside a frame it creates. init or main fills in the class name and command line, and
 * start sets the look and feel, builds the application through AppFactory and runs its main module
 * on a new thread. The application's window manager gets this loader as its container, so each
 * window it opens arrives through add as a card and leaves through remove; in standalone mode the
 * frame is disposed once no windows are left.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.application.ApplicationExitException;
import com.zaltefen.fc.ix.swing.application.ContainerModel;
import com.zaltefen.fc.ix.swing.application.GUIApplication;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ApplicationLoader extends JApplet implements ContainerModel {

    /**
     * Set only by main; it switches parameter lookup to system properties and makes add create a
     * frame.
     */
    boolean isStandalone = false;

    String applicationClass;
    String commandLine;

    BorderLayout borderLayout1 = new BorderLayout();
    CardLayout cardLayout1 = new CardLayout();
    JPanel applicationPanel = new JPanel();
    JFrame frame = null;
    /**
     * Maps each shown container to its application; an empty map triggers frame disposal in
     * standalone mode.
     */
    HashMap apps = new HashMap();

    public String getParameter(final String key) {
        if (isStandalone) {
            // Standalone runs have no applet context, so parameters come from system properties
            // read inside a privileged block.
            return (String)AccessController.doPrivileged(new PrivilegedAction()
            {

                public Object run() {
                    return System.getProperty(key);
                }
            });
        } else {
            return super.getParameter(key);
        }
    }

    protected void testInitFrame() {
        // A new frame is built for the first window and again after a previous one was disposed;
        // closing it exits the JVM.
        if (isStandalone && (frame == null || !frame.isDisplayable())) {
            frame = new JFrame();
            frame.setTitle("JFCLIX Application Runner");
            frame.getContentPane().add(this, BorderLayout.CENTER);
            frame.setSize(569, 581);
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
            frame.setVisible(true);
            frame.addWindowListener(new WindowAdapter() {

                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Each container becomes a card named after its application, and the newest card is shown.
     */
    public void add(Application app, Container container) {
        testInitFrame();
        applicationPanel.add(container, app.getName());
        applicationPanel.revalidate();
        this.apps.put(container, app);
        ((CardLayout)applicationPanel.getLayout()).last(applicationPanel);
    }

    /**
     * Shows the previous card before removing this one; frame disposal runs through
     * GUIUtilities.inDispatchThread.
     */
    public void remove(Container container) {
        ((CardLayout)applicationPanel.getLayout()).previous(applicationPanel);
        applicationPanel.remove(container);
        apps.remove(container);
        if (apps.isEmpty() && isStandalone) {
            GUIUtilities.inDispatchThread(false, new Runnable() {

                public void run() {
                    frame.setVisible(false);
                    frame.dispose();
                }
            });
        }
    }

    public void init() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The dotted parameter names are tried first and the older names as fallback; if
            // either value is missing, init stops with an exception.
            this.applicationClass = getParameter("application.class");
            if (applicationClass == null) {
                applicationClass = getParameter("applicationclass");
            }
            this.commandLine = getParameter("application.params");
            if (this.commandLine == null) {
                this.commandLine = getParameter("commandline");
            }
            if (this.applicationClass == null) {
                throw new RuntimeException("ERROR: Invalid or missing 'applicationclass' Applet required parameter");
            }
            if (this.commandLine == null) {
                throw new RuntimeException("ERROR: Invalid or missing 'commandline' Applet required parameter");
            }
        } catch (RuntimeException e) {
            throw e;
        }
    }

    private void jbInit() throws Exception {
        this.setSize(new Dimension(569, 561));
        applicationPanel.setLayout(cardLayout1);
        getContentPane().setLayout(borderLayout1);
        getContentPane().invalidate();
        getContentPane().add(applicationPanel, BorderLayout.CENTER);
        getContentPane().validate();
    }

    public void start() {
        startApplication();
    }

    public void stop() {
    }

    public void destroy() {
    }

    public String getAppletInfo() {
        return "Applet Information";
    }

    public String[][] getParameterInfo() {
        String[][] pinfo = {{"applicationclass", "String", ""}, {"commandline", "String", ""}};
        return pinfo;
    }

    /** Starts the client application and runs it in its own thread.
   */
    private void startApplication() {
        try {
            // The look and feel is set on a separate daemon thread created in a privileged block,
            // and this thread waits for it before loading the class.
            final Thread t = (Thread)AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    Thread t = new Thread(new Runnable() {

                        public void run() {
                            try {
                                javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.setDaemon(true);
                    return t;
                }
            });
            t.start();
            try {
                t.join();
            } catch (InterruptedException e1) {
            }
            final Class appClass = Class.forName(applicationClass);
            String name = appClass.getName();
            // The class must have a getInstance taking an Application, called without a target,
            // and a no-argument main; if either is missing, the error is printed and nothing
            // starts.
            final Method getInstance = appClass.getMethod("getInstance", new Class[]{Application.class});
            final Method main = appClass.getMethod("main", null);
            // AppFactory receives the simple class name, so a.b.Stock gives "Stock", along with
            // the command line.
            final GUIApplication app = (GUIApplication)AppFactory.create(name.substring(name.lastIndexOf('.') + 1), commandLine);
            new Thread(app.getName()) {

                public void run() {
                    // app.start receives the work as a Runnable: it attaches this loader as
                    // container, gets the main module through getInstance and calls its main.
                    app.start(new Runnable() {

                        public void run() {
                            app.getWindowManager().setContainer(ApplicationLoader.this);
                            try {
                                Object mainModule = getInstance.invoke(null, new Object[]{app});
                                main.invoke(mainModule, null);
                            } catch (IllegalAccessException e) {
                            } catch (InvocationTargetException e) {
                                // An ApplicationExitException from main ends the run quietly; any
                                // other failure is rethrown unchecked.
                                if (!(e.getTargetException() instanceof ApplicationExitException)) {
                                    throw new RuntimeException(e.getTargetException());
                                }
                            }
                        }
                    });
                }
            }.start();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (RuntimeException e1) {
            e1.printStackTrace();
            throw new RuntimeException("ERROR: Invalid or missing 'applicationclass' Applet required parameter");
        }
    }

    /**
     * With no arguments nothing happens; otherwise the first argument is the class name and the
     * rest form the command line.
     */
    public static void main(String ... args) {
        if (args.length != 0) {
            ApplicationLoader applet = new ApplicationLoader();
            applet.isStandalone = true;
            int index = 0;
            // The layout is set up first; the arguments then supply both values.
            try {
                applet.jbInit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            applet.applicationClass = args[index++];
            applet.commandLine = "";
            while (index < args.length) {
                // Remaining arguments are joined with a space before each, so "a" and "b" give
                // " a b", which AppFactory.create splits back into "a" and "b".
                applet.commandLine += " " + args[index++];
            }
            // start is called directly because no browser drives the applet life cycle here.
            applet.start();
        }
    }
}
