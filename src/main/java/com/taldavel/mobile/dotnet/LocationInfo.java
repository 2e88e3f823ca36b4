/*
 * Copies only a jobsite's guid, id number and name into a small record of public fields through
 * FromJobsite, using double-brace initialization.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.datamodel.Jobsite;

public class LocationInfo {
    public String Id;
    public String Number;
    public String Name;
    
    public static LocationInfo FromJobsite(final Jobsite location) {
        return new LocationInfo() {{
            Id = location.getGuid();
            Number = location.getIdNumber();
            Name = location.getName();
        }};
    }
}
