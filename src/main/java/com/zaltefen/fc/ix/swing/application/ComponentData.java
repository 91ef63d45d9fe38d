package com.zaltefen.fc.ix.swing.application;

import java.awt.Component;

/**
 * A component of a form with its grid position and width, as
 * <code>CopyUtils</code> sorts and prints them.
 */
public class ComponentData {
    private int x;
    private int y;
    private int width;
    private Component component;

    public ComponentData(int x, int y, int width, Component component) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.component = component;
    }

    public int getX() {
        return x;
    }

    public int getWidth() {
        return width;
    }

    public Component getComponent() {
        return component;
    }
}
