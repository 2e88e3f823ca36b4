/*
 * Builds a short equipment record from an Equipment. The static factory copies the guid, id number
 * and name from the matching getters.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.datamodel.Equipment;

/**
 * Bridge to .NET to marshall equipment data around
 */
public class EquipmentInfo {

    public String Id;
    public String Name;
    public String Number;

    public static EquipmentInfo FromEquipment(final Equipment equipment) {
        return new EquipmentInfo() {{
            Id = equipment.getGuid();
            Number = equipment.getIdNumber();
            Name = equipment.getName();
        }};
    }

}
