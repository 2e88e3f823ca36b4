package com.taldavel.mobile.dotnet;

/**
 * Bridge to .NET to marshall crumb data around
 */
public class CrumbInfo {

    /**
     * Kind is a raw integer code, and coordinates are plain doubles.
     */
    public int kind;
    public double latitude;
    public double longitude;
}
