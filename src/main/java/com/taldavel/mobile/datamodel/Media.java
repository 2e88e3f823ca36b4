/*
 * Stores binary items in tb_Media as a tree, where a row's OwnerGuid names either an outside owner
 * or a parent item's Guid. get, set and the remove methods each recurse through this tree,
 * following only rows of the kind passed in. set replaces an owner's whole subtree by removing it
 * and then inserting each item and its children. get rebuilds the tree with one query per item.
 */
package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.taldavel.mobile.util.LogFile;

import java.util.ArrayList;
import java.util.Date;

/// <summary>
/// A way to save and retrieve binary data in the application database.  Media items can own
/// child media items, which are loaded, saved and removed along with their owner.
/// </summary>
public class Media extends ManagedObject
{
	private String _guid;
	private int _kind;
	private byte[] _data;
	private String _ownerGuid;
	private Date _createdDate;
	/**
	 * Child items, loaded by get or attached through setMedia; null until one of these sets it.
	 */
	private ArrayList<Media> _medias;
	
	public Media(String guid, int kind, byte[] data, String ownerGuid, Date createdDate)
	{
		_guid = guid;
		_kind = kind;
		_data = data;
		_ownerGuid = ownerGuid;
		_createdDate = createdDate; 
	}
	
	/**
	 * Returns null rather than an empty list when nothing matches. Each item then gets its
	 * children through a recursive call with the same kind, which leaves a leaf's child list null.
	 */
	public static ArrayList<Media> get(DataContext ctx, String ownerGuid, int kind)
    {
        ArrayList<Media> retVal = null;
        Cursor cursor = ctx.select("SELECT Guid, Kind, Data, OwnerGuid, E3 FROM tb_Media" +
        		" WHERE OwnerGuid = ? AND Kind = ? ORDER BY E3",
        		new String[]{ownerGuid, String.valueOf(kind)});
        while (!cursor.isAfterLast())
        {
        	if (retVal == null)
        		retVal = new ArrayList<Media>();
        	String mediaGuid = FormatSql.stringFromSql(cursor, 0);
        	int imageKind = FormatSql.intFromSql(cursor, 1);
        	byte[] data = FormatSql.bytesFromSql(cursor, 2);
            String ownerMediaGuid = FormatSql.stringFromSql(cursor, 3);
        	Date mediaCreateDate = FormatSql.dateTimeFromSql(cursor, 4);
        	retVal.add(new Media(mediaGuid, imageKind, data, ownerMediaGuid, mediaCreateDate));
            cursor.moveToNext();
        }
        cursor.close();
        
        // Load any child media items
        if (retVal != null)
        {
        	for(Media m : retVal)
        	{
        		m._medias = get(ctx, m.getGuid(), kind);
        	}
        }
        return retVal;
    }

	/**
	 * Children are removed first so their subtrees can still be found through this guid before its
	 * own row disappears.
	 */
	private static void removeWithMediaGuid(DataContext ctx, String guid, int kind)
    {
    	//  Remove any children too
		removeWithOwnerGuid(ctx, guid, kind);
		
        ctx.delete("tb_Media", "Guid = ?", new String[]{guid});
    }

    /**
     * Guids are gathered and the cursor closed before any delete, so the recursive removals never
     * run while this cursor is open.
     */
    public static void removeWithOwnerGuid(DataContext ctx, String ownerGuid, int kind)
    {
    	ArrayList<String> al = new ArrayList<String>();
    	Cursor cursor = ctx.select("SELECT Guid FROM tb_Media WHERE OwnerGuid = ? AND Kind = ?",
    			new String[]{ownerGuid, String.valueOf(kind)});
    	while (!cursor.isAfterLast())
        {
    		String mediaGuid = FormatSql.stringFromSql(cursor, 0);
    		al.add(mediaGuid);
    		cursor.moveToNext();
        }
        cursor.close();
        
    	for(String s : al)
    		removeWithMediaGuid(ctx, s, kind);
    }
    
    public static void set(DataContext ctx, ArrayList<Media> al, String ownerGuid, int kind)
    {
    	// Existing items of this owner and kind are removed first, so passing null or an empty
    	// list just clears them.
    	removeWithOwnerGuid(ctx, ownerGuid, kind);
    	if (al != null)
    	{
    		for(Media i : al)
    		{
    			ContentValues result = new ContentValues();
    			result.put("Guid", i.getGuid());
    			result.put("Kind", i.getKind());
    			result.put("Data", i.getData());
    			// E3 holds the created date and is also the column get sorts on.
    			result.put("E3", FormatSql.getDateTimeLong(i.getCreatedDate()));
    	        // An item with no owner of its own is attached to the owner passed in, so new
    	        // items can be built with a null owner.
    	        if (i.getOwnerGuid() == null)
    	        	result.put("OwnerGuid", ownerGuid);
    	        else
    	        	result.put("OwnerGuid", i.getOwnerGuid());
    			ctx.insert("tb_Media", result);
    			
    			// A mismatch is only logged; the row keeps the item's own owner.
    			if ((i.getOwnerGuid() != null ) && (ownerGuid != null) && (!i.getOwnerGuid().equalsIgnoreCase(ownerGuid)))
    			{
    				LogFile.e("MEDA:InconsistentMediaOwner:" + i.getOwnerGuid() + "/" + ownerGuid);
    			}
    			
    			//  Save the child media items too
    			set(ctx, i.getMedias(), i.getGuid(), kind);
    		}
    	}
    }

    public Media getMedia()
    {
    	if ((_medias != null) && (_medias.size() > 0))
    		return _medias.get(0);
    	return null;
    }
    
    /**
     * Replaces every existing child with this one item, so getMedia afterwards returns it.
     */
    public void setMedia(Media m)
    {
    	if (_medias == null)
    		_medias = new ArrayList<Media>();
    	else
    		_medias.clear();
    	_medias.add(m);
    }
    
    private ArrayList<Media> getMedias()
    {
    	return _medias;
    }
    
    private String getOwnerGuid()
    {
    	return _ownerGuid;
    }
    public Date getCreatedDate()
    {
    	return _createdDate;
    }
    public byte[] getData()
    {
    	return _data;
    }
    public String getGuid()
    {
    	return _guid;
    }
    public int getKind()
    {
    	return _kind;
    }
    
    public void setCreatedDate(Date createdDate)
    {
    	_createdDate = createdDate;
    }
    public void setData(byte[] data)
    {
    	_data = data;
    }
        
}
