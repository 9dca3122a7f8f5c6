/*
 * Keys the handlers that TableDataManager caches, one handler per constant; APPS is the sole key.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

/**
 * The kinds of shared table data that TableDataManager keeps.
 */
public enum TableDataType {
    APPS
}
