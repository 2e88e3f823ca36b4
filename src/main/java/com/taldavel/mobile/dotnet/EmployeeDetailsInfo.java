/*
 * Flattens an Employee into a record of public fields for the .NET side. FromEmployee reads the
 * employee's getters and its contact information, decodes the stored PIN, formats dates with
 * Misc.formatDateForXml, parses the wage to a Double and Base64 encodes any photo bytes. The
 * nullable sources (PIN, dates, wage, address and photo) are checked first. A field whose source
 * is null stays null, except Wage, which falls back to 0.0.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.CoreApplication;
import com.taldavel.mobile.datamodel.Contact;
import com.taldavel.mobile.datamodel.Employee;
import com.taldavel.mobile.util.Base64;
import com.taldavel.mobile.util.Misc;

/**
 * Bridge to .NET to marshall employee data around
 */
public class EmployeeDetailsInfo {

    public String Address1;
    public String Address2;
    public String BirthDate;
    public String City;
    public String Comments;
    public String DefaultCostCodeGuid;
    public String DefaultLocationGuid;
    public String Email;
    public String EntryMethod;
    public String FirstName;
    public String HireDate;
    public String HomePhone;
    public String Id;
    public boolean IsActive;
    public int LanguageId;
    public String LastName;
    public String MiddleName;
    public String MobilePhone;
    public String Notes;
    public String Number;

    // Decoded PIN
    public String Pin;

    public String PhotoPath;

    // Base64 encoded employee photo
    public String PhotoData;

    public String State;
    public String Suffix;
    public Double Wage;
    public String Zip;

    public static EmployeeDetailsInfo FromEmployee(final Employee employee) {
        return new EmployeeDetailsInfo() {{
            Id = employee.getGuid();
            FirstName = employee.getFirstName();
            MiddleName = employee.getMiddleName();
            LastName = employee.getLastName();
            Suffix = employee.getSuffix();
            Number = employee.getIdNumber();
            Notes = employee.getComments();

            // Pin holds the result of Base64.decodeToString on the stored value, so a null stored
            // PIN leaves Pin null.
            if(employee.getPin() != null) Pin = Base64.decodeToString(employee.getPin());

            // Each date is turned into text by Misc.formatDateForXml only when it is present;
            // otherwise the field stays null.
            if (employee.getHireDate() != null) HireDate = Misc.formatDateForXml(employee.getHireDate());
            if (employee.getBirthDate() != null) BirthDate = Misc.formatDateForXml(employee.getBirthDate());
            LanguageId = employee.getLanguage();

            // Each of these three fields is a separate lookup by contact type on the employee's
            // contact information.
            HomePhone = employee.getContactInformation().getContactInfo(Contact.TYPE_PHONE);
            MobilePhone = employee.getContactInformation().getContactInfo(Contact.TYPE_MOBILE);
            Email = employee.getContactInformation().getContactInfo(Contact.TYPE_EMAIL);

            // The flag is set to true for every employee, regardless of the source data.
            IsActive = true;
            // The wage is held as a string and parsed here, and a missing wage becomes 0.0. A
            // string that is not a number makes parseDouble throw NumberFormatException, and no
            // record is returned.
            Wage = employee.getWage() != null ? Double.parseDouble(employee.getWage()) : 0.0d;
            // Notes and Comments both receive the value of getComments().
            Comments = employee.getComments();
            DefaultLocationGuid = employee.getDefaultLocation();
            DefaultCostCodeGuid = employee.getDefaultCostCode();
            // String.valueOf turns whatever determineEntryMethod returns for the application
            // context into text.
            EntryMethod = String.valueOf(employee.determineEntryMethod(CoreApplication.getApplicationContext()));

            // When the employee has no address object, all five address fields stay null.
            if(employee.getAddress() != null) {
                Address1 = employee.getAddress().getAddress1();
                Address2 = employee.getAddress().getAddress2();
                City = employee.getAddress().getCity();
                State = employee.getAddress().getState();
                Zip = employee.getAddress().getZip();
            }

            // Send image data for display in .NET
            if(employee.getPhoto() != null && employee.getPhoto().length > 0)
                PhotoData = java.util.Base64.getEncoder().encodeToString(employee.getPhoto());
        }};
    }
}
