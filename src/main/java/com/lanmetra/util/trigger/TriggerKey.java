package com.lanmetra.util.trigger;

/**
 * The places on screen a trigger can point at.
 */
public enum TriggerKey {
    /**
     * The button that opens the side menu.
     */
    SIDEMENU
}
