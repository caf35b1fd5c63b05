package com.dalledor.apps.iform.core.data;

/**
 * How much of an option list has been read from the database.
 */
public enum LoadType {
    NOT_LOADED,
    LOADED_CONDITION,
    LOADED_ALL
}
