package com.taldavel.mobile.common;

/**
 * An interface for objects whose resources can be released by calling close
 */
public interface IManageResources
{
    /**
     * Called to release whatever the implementing object holds.
     */
    void close();
}
