/*
 * Summarises a Group for the .NET side as an id, a name and a member count. These are kept in
 * private fields with plain accessors and are filled by the static FromGroup factory.
 */
package com.taldavel.mobile.dotnet;

import com.taldavel.mobile.datamodel.Group;

/**
 * Bridge to .NET to marshall group data around
 */
public class GroupInfo {

    private String _groupId;
    private String _name;
    private int _quantity;

    public static GroupInfo FromGroup(final Group group) {
        return new GroupInfo() {{
            setGroupId(group.getGuid());
            setName(group.getName());
            // The quantity is the size of the group's member guid list rather than a stored
            // number, so an empty list gives 0.
            setQuantity(group.getMemberGuids().size());
        }};
    }

    public String getGroupId() {
        return _groupId;
    }

    public String getName() {
        return _name;
    }

    public int getQuantity() {
        return _quantity;
    }

    public void setGroupId(String groupId) {
        _groupId = groupId;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setQuantity(int quantity) {
        _quantity = quantity;
    }
}
