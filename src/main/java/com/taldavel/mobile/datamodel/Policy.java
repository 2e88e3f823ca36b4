/*
 * Base for a group's policy types, holding the policy's guid and the guid of its group.
 * PolicyGroup compares the guid with POLICY_TYPE_MEAL to decide which subtype it saves.
 */
package com.taldavel.mobile.datamodel;

public class Policy
{
    public static String POLICY_TYPE_MEAL = "EFEFBED0-6E9E-42E6-9736-97307E416F2F";
    
    protected String _guid;
    protected String _policyGroupGuid;
    
    public String getGuid()
    {
        return _guid;
    }
    
    public String getPolicyGroupGuid()
    {
        return _policyGroupGuid;
    }
    
    public void setGuid(String guid)
    {
        _guid = guid;
    }
    
    public void setPolicyGroupGuid(String policyGroupGuid)
    {
        _policyGroupGuid = policyGroupGuid;
    }
}
