/*
 * Produces ContainerModel instances through its single method, createContainer.
 */
package com.zaltefen.fc.ix.swing.application;

public interface ContainerFactory {
    ContainerModel createContainer();
}
