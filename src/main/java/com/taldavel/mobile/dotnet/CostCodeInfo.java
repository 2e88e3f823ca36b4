/*
 * Builds a short cost code record for the .NET side from a CostCode. The one static factory copies
 * the guid, name, id number and type straight from the matching getters.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.datamodel.CostCode;

/**
 * Bridge to .NET to marshall cost code data around
 */
public class CostCodeInfo {

    public String Id;
    public String Name;
    public String Number;
    public String Type;

    public static CostCodeInfo FromCostCode(final CostCode costCode) {
        return new CostCodeInfo() {{
            Id = costCode.getGuid();
            Name = costCode.getName();
            Number = costCode.getIdNumber();
            Type = costCode.getType();
        }};
    }
}
