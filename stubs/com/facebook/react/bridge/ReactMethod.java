/*
 * Stand-in for React Native (com.facebook.react), which no registry serves. The JavaScript engine
 * is not rebuilt: the host creates the packages' native modules and holds them, so a run or test
 * calls them as the script would. Written from the app's callers.
 */
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a native module method that JavaScript may call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
