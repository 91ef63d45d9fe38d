package com.zaltefen.fc.ix.swing.application;

import com.zaltefen.fc.ix.application.Application;

import java.awt.Container;

/**
 * Container models know how to hold other containers for opening,
 * closing, reordering, etc.
 * Examples include running containers, windows, etc. 
 *
 */
public interface ContainerModel {
    /**
     * Adds the container to this container.
     * 
     * @param application  the Application component associated with the container
     * @param container  the Container to add to this one
     */
    void add(Application application, Container container);

    /**
     * Removes the container from this one.
     * @param container  the Container to remove
     */
    void remove(Container container);
}
