/*
 * Base type for repositories that are set up through init.
 */
package com.taltelix.app.repository;

public abstract class Repository {
    public abstract void init();
}
