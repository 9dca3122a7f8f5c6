/*
 * Two load states: the default state and loading.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum LoadState {
   DEFAULT, LOADING
}
