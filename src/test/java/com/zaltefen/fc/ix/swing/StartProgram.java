package com.zaltefen.fc.ix.swing;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.swing.application.GUIApplication;

import java.awt.Window;

/**
 * A program module that AppFactory.execute builds with its application and runs: it reads what the
 * start gave it, runs commands, shows its screen and ends with EXIT PROGRAM 3.
 */
public class StartProgram implements Runnable {
    static StartProgram last;

    Application app;
    String[] arguments;
    String path, system, file, var;
    int[] status = new int[4];
    Window frame;
    boolean screenShowing;

    public StartProgram(Application app) {
        this.app = app;
        last = this;
    }

    public void run() {
        arguments = app.getArguments();
        path = app.getProperty("PATH");
        system = app.getProperty("screentest.sys");
        file = app.getProperty("greeting");
        var = app.getProperty("shout");
        status[0] = app.execute(true, "true");
        status[1] = app.execute(true, "false");
        status[2] = app.execute(true, "/no/such/command");
        status[3] = app.execute(false, "true");
        app.getUIHelper().displayAt(1, 1, "started");
        frame = ((GUIApplication)app).getWindowManager().getParentWindow();
        screenShowing = frame.isShowing();
        app.exit(3);
        throw new IllegalStateException("exit returned");
    }
}
