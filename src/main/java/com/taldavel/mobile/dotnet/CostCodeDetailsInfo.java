/*
 * Copies one CostCode into a record of public fields for the .NET side. The single static factory
 * fills every field from the cost code's getters, and it always sets IsActive to true whatever the
 * source holds.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.datamodel.CostCode;

/**
 * Bridge to .NET to marshall cost code data around
 */
public class CostCodeDetailsInfo {

    public String Id;
    public boolean IsActive;
    public String Name;
    public String Notes;
    public String Number;
    public String SpanishName;
    public String FrenchName;

    public static CostCodeDetailsInfo FromCostCode(final CostCode costCode) {
        return new CostCodeDetailsInfo() {{
            Id = costCode.getGuid();
            IsActive = true;
            Name = costCode.getName();
            Number = costCode.getIdNumber();
            SpanishName = costCode.getNameSpanish();
            FrenchName = costCode.getNameFrench();
            Notes = costCode.getComments();
        }};
    }
}
