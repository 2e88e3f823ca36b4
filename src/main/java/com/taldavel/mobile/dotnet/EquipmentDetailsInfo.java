/*
 * Builds a full equipment record for the .NET side from an Equipment. The static factory copies
 * identifying and descriptive fields from the getters and Base64 encodes the first photo when one
 * exists. It always sets IsActive to true.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.datamodel.Equipment;

import java.util.Base64;

/**
 * Bridge to .NET to marshall equipment data around
 */
public class EquipmentDetailsInfo {

    public String AlternatedId;
    public String Description;
    public String EquipmentTypeId;
    public String Id;
    public String ImageUrl;
    public boolean IsActive;
    public String LocationId;
    public String Name;
    public String Notes;
    public String Number;
    public String Rate;

    public static EquipmentDetailsInfo FromEquipment(final Equipment equipment) {
        return new EquipmentDetailsInfo() {{
            Id = equipment.getGuid();
            IsActive = true;
            // Rate stays null when the equipment has no rate; otherwise it holds the rate's
            // toString text.
            Rate = equipment.getRate() == null ? null : equipment.getRate().toString();
            Number = equipment.getIdNumber();
            Name = equipment.getName();
            Description = equipment.getDetails();
            AlternatedId = equipment.getAlternateIdNumber();
            Notes = equipment.getComments();
            LocationId = equipment.getJobsiteGuid();
            EquipmentTypeId = equipment.getEquipmentTypeGuid();

            // First photo is sent base64 encoded
            if(equipment.getPhotos() != null && !equipment.getPhotos().isEmpty()) {
                // Only the first photo's data is encoded, and ImageUrl carries that Base64 text. A
                // null or empty photo list leaves ImageUrl null.
                ImageUrl =  Base64.getEncoder().encodeToString(equipment.getPhotos().get(0).getData());
            }
        }};
    }

}
