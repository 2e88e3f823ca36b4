package com.taldavel.mobile.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * A mobile-forms storyboard received in sync (tb_Storyboard). The pages are kept as the XML text
 * that ResponseData rebuilds from the packet; StoryboardContext.parsePagesXml reads them back.
 * Columns: E1 library flag, E2 clock flag, E5 name.
 */
public class Storyboard extends BasicEntity {
	private String _pages;
	private String _name;
	private boolean _library;
	private boolean _clock;

	public Storyboard() {
		clear();
	}

	/**
	 * Returns null when no row has this guid.
	 */
	public static Storyboard fetchWithGuid(DataContext dataContext, String guid) {
		Storyboard entity = new Storyboard();
		entity.setGuid(guid);
		return entity.hydrate(dataContext) ? entity : null;
	}

	/**
	 * Guids of the storyboards shown in the forms library.
	 */
	public static ArrayList<String> getGuidsForLibrary(DataContext dataContext) {
		return DataContext.getGuidsForQuery(dataContext, "SELECT Guid FROM tb_Storyboard WHERE E1 = 1", null);
	}

	public static void remove(DataContext dataContext, String guid) {
		dataContext.delete("tb_Storyboard", "Guid = ?", new String[] {guid});
	}

	public static void remove(DataContext dataContext, ArrayList<String> guids) {
		for (int i=0;i<guids.size();i++) {
			remove(dataContext, guids.get(i));
		}
	}

	@Override
	public void clear() {
		super.clear();
		_pages = null;
		_name = null;
		_library = false;
		_clock = false;
	}

	@Override
	public void dehydrate() {
		// Nothing to do
	}

	@Override
	public String[] formatForList(EntityViewSettings settings) {
		return new String[] {_name};
	}

	@Override
	public String getDescription(EntityViewSettings settings) {
		return _name;
	}

	public boolean getClock() {
		return _clock;
	}

	public boolean getLibrary() {
		return _library;
	}

	public String getName() {
		return _name;
	}

	public String getPages() {
		return _pages;
	}

	@Override
	public boolean hydrate(DataContext dataContext) {
		boolean success = false;
		final String query = "SELECT Status,Pages,CreatedDate,CreatedByGuid,ModifiedDate,Comments,E1,E2,E5 FROM tb_Storyboard" +
				" WHERE Guid = ?";
		Cursor cursor = dataContext.select(query, new String[] {_guid});
		// A null cursor is treated the same as a missing row.
		if (cursor != null) {
			if ((cursor.getCount()) > 0) {
				// Columns are read by index, so their order must match the SELECT list.
				_status = FormatSql.intFromSql(cursor, 0);
				_pages = FormatSql.stringFromSql(cursor, 1);
				_createdDate = FormatSql.dateTimeFromSql(cursor, 2);
				_createdByGuid = FormatSql.stringFromSql(cursor, 3);
				_modifiedDate = FormatSql.dateTimeFromSql(cursor, 4);
				_comments = FormatSql.stringFromSql(cursor, 5);
				_library = FormatSql.intFromSql(cursor, 6) == 1;
				_clock = FormatSql.intFromSql(cursor, 7) == 1;
				_name = FormatSql.stringFromSql(cursor, 8);
				success = true;
			}
			cursor.close();
		}
		return success;
	}

	/**
	 * Upsert: updates by Guid and inserts with the Guid only when no row changed.
	 */
	@Override
	public void save(DataContext dataContext) {
		ContentValues values = new ContentValues();
		values.put("Status", _status);
		values.put("Pages", _pages);
		values.put("CreatedDate", FormatSql.getDateTimeLong(_createdDate));
		values.put("CreatedByGuid", _createdByGuid);
		values.put("ModifiedDate", FormatSql.getDateTimeLong(_modifiedDate));
		values.put("Comments", _comments);
		values.put("E1", _library ? 1 : 0);
		values.put("E2", _clock ? 1 : 0);
		values.put("E5", _name);
		int id = dataContext.update("tb_Storyboard", values, "Guid = ?", new String[] {_guid});
		if (id == 0) {
			values.put("Guid", _guid);
			dataContext.insert("tb_Storyboard", values);
		}
	}

	public void setClock(boolean clock) {
		_clock = clock;
	}

	public void setLibrary(boolean library) {
		_library = library;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setPages(String pages) {
		_pages = pages;
	}
}
