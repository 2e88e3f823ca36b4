/*
 * Callback that takes a single boolean argument.
 */
package com.taldavel.mobile.util;

public interface RunnableArg {
    void run(boolean value);
}
