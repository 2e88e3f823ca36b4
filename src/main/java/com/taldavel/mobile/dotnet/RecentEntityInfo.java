/*
 * Bundles a guid, a title and an integer kind into public fields filled by the constructor.
 */
package com.taldavel.mobile.dotnet;

public class RecentEntityInfo {
    public String Guid;
    public String Title;
    public int Kind;
    
    public RecentEntityInfo(String guid, String title, int kind) {
        Guid = guid;
        Title = title;
        Kind = kind;
    } 
}
