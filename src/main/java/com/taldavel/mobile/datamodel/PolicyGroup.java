/*
 * Loads and saves a policy group's Kind in tb_PolicyGroup together with its policies, which live
 * in their own tables keyed by the group guid. Saving writes the group row by update-then-insert.
 * It then rewrites the policies by deleting the group's meal policy and saving each matching one
 * again. Reading fills the policies through MealPolicy.getPolicy, and meal policies are the only
 * type read or written.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class PolicyGroup
{
    private int _kind;
    private List<Policy> _policies;
    private String _policyGroupGuid;
    
    public static PolicyGroup fetchWithGuid(DataContext ctx, String policyGroupGuid)
    {
        PolicyGroup result = new PolicyGroup();
        result.setPolicyGroupGuid(policyGroupGuid);
        // hydrate returns false when no group row exists, so null comes back even though the
        // policies were read.
        if (result.hydrate(ctx))
            return result;
        return null;    
    }

    public static PolicyGroup insertNew(DataContext ctx, String policyGroupGuid, int kind,
            List<Policy> policies)
    {
        PolicyGroup result = new PolicyGroup();
        result.setPolicyGroupGuid(policyGroupGuid);
        
        result.setKind(kind);
        result.setPolicies(policies);
        
        result.save(ctx);
        return result;
    }
    
    private static List<Policy> readPoliciesFromDb(DataContext ctx, String policyGroupGuid)
    {
        // Always a list, empty when the group has no meal policy row.
        List<Policy> result = new ArrayList<Policy>();
        MealPolicy mealPolicy = MealPolicy.getPolicy(ctx, policyGroupGuid);
        if (mealPolicy != null)
            result.add(mealPolicy);
        return result;
    }
    
    public static void remove(DataContext ctx, String guid)
    {
        // Deletes the group row first, then calls writePoliciesToDb with null policies, which only
        // deletes.
        ctx.delete("tb_PolicyGroup", "Guid = ?", new String[]{guid});
        writePoliciesToDb(ctx, null, guid);
    }

    private static void writePoliciesToDb(DataContext ctx, List<Policy> policies, String policyGroupGuid)
    {
        MealPolicy.remove(ctx, policyGroupGuid);
        if (policies != null)
        {
            for(Policy p : policies)
            {
                // Any policy whose guid matches must be a MealPolicy, or the cast throws. Policies
                // with other guids are skipped, so the delete above drops them.
                if (p.getGuid().equalsIgnoreCase(Policy.POLICY_TYPE_MEAL)) 
                {
                    MealPolicy mealPolicy = (MealPolicy)p;
                    // The old row was just deleted, so this save takes the insert path.
                    mealPolicy.save(ctx);
                }
            }
        }
    }

    public boolean hydrate(DataContext ctx)
    {
        boolean didHydrate = false;
        Cursor cursor = ctx.select("SELECT Kind" +
                                    " FROM tb_PolicyGroup WHERE Guid = ?",
                                    new String[]{_policyGroupGuid}
                                  );
        if (cursor == null) return false;
        if (cursor.getCount() > 0)
        {
            _kind = FormatSql.intFromSql(cursor, 0);
            didHydrate = true; 
        }
        cursor.close();
        // Runs whether or not the group row was found, replacing any policies set earlier.
        _policies = readPoliciesFromDb(ctx, _policyGroupGuid);
        return didHydrate;
    }
    
    public void save(DataContext ctx)
    {
        final ContentValues values = new ContentValues();
        values.put("Kind", _kind);

        // Try updating row if it already exists
        if (ctx.update("tb_PolicyGroup", values, "Guid = ?", new String[]{_policyGroupGuid}) == 0)
        {
            // Update returned 0, which means the row does not exist yet.  Insert it.
            values.put("Guid", _policyGroupGuid);
            ctx.insert("tb_PolicyGroup", values);
        }
        // Runs after the group row is written. With _policies null, this deletes the group's meal
        // policy.
        writePoliciesToDb(ctx, _policies, _policyGroupGuid);
    }

    
    // Accessors
    public int getKind()
    {
        return _kind;
    }
    
    public List<Policy> getPolicies()
    {
        return _policies;
    }
    
    public String getPolicyGroupGuid()
    {
        return _policyGroupGuid;
    }
    
    public void setKind(int value)
    {
        _kind = value;
    }
    
    public void setPolicies(List<Policy> value)
    {
        _policies = value;
    }
    
    public void setPolicyGroupGuid(String value)
    {
        _policyGroupGuid = value;
    }
}
