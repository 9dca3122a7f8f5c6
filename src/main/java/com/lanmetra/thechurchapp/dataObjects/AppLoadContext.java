/*
 * Distinguishes the two documents an app load reads, so callers can tell instance setup from tab
 * structure.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * The document of an app load: Setup is the instance (constants, display options), Structure its
 * tabs.
 */
public enum AppLoadContext
{
    Setup,
    Structure
}
