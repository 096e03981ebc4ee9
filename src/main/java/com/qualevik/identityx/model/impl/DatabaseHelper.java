/*
 * Keeps a local SQLite table of vault items and converts between its rows and VaultItem objects.
 * Each item is stored in one row keyed by its id, and its parent column holds the id of its
 * folder, or an empty string for items at the root. Public methods that take no database open a
 * writable or readable handle, pass it to an overload that takes a database, and close it before
 * they return, so callers never hold a connection. Reads turn each row back into an item through
 * getVaultItem, and the folder and search listings keep only items that report themselves as
 * verified.
 */
package com.qualevik.identityx.model.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qualevik.identityx.api.util.Log;
import com.qualevik.vaultx.api.VaultItem;

import java.util.Vector;

class DatabaseHelper extends SQLiteOpenHelper {
	public int iconResourceId;
	public String title;
	public String description;
	private static final String DATABASE_NAME = "vault.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * and rebuilds the table, so every stored row is lost.
	 */
	private static final int DATABASE_VERSION = 5;

	private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_PARENT = "parent";
    private static final String COLUMN_TRUST = "trust";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_CREATED = "created";
    private static final String COLUMN_CREATED_BY = "created_by";
    private static final String COLUMN_UPDATED = "updated";
    private static final String COLUMN_UPDATED_BY = "updated_by";
    private static final String COLUMN_ACCESSED = "accessed";
    private static final String COLUMN_ACCESSED_BY = "accessed_by";
	
	private static final String ITEM_TABLE = "item";
	/**
	 * Defines 14 columns in a fixed order: id, name, type, size, parent, trust, state, path, then
	 * created, updated and accessed, each followed by its "by" column. getVaultItem reads columns
	 * by these positions, so reordering here breaks it.
	 */
	private static final String CREATE_ITEM_TABLE = 
		String.format(
				"CREATE TABLE %s (" + 
						"%s TEXT PRIMARY KEY, " +
						"%s TEXT NOT NULL, " +
						"%s TEXT, " +
						"%s INTEGER, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT, " +
						"%s TEXT" +
				")", 
				ITEM_TABLE,
				COLUMN_ID,
				COLUMN_NAME,
				COLUMN_TYPE,
				COLUMN_SIZE,
				COLUMN_PARENT,
				COLUMN_TRUST,
				COLUMN_STATE,
				COLUMN_PATH,
				COLUMN_CREATED,
				COLUMN_CREATED_BY,
				COLUMN_UPDATED,
				COLUMN_UPDATED_BY,
				COLUMN_ACCESSED,
				COLUMN_ACCESSED_BY);
	
	/**
	 * Binds four values in this order: name, type, parent, state. LIMIT 1 stops the search at the
	 * first match.
	 */
	private static final String CHECK_DUPLICATE_ITEM_QUERY =
		String.format("SELECT %s from %s where %s = ? and %s = ? and %s = ? and %s = ? LIMIT 1",
			COLUMN_ID,
			ITEM_TABLE,
			COLUMN_NAME,
			COLUMN_TYPE,
			COLUMN_PARENT,
			COLUMN_STATE);
				
	DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
        db.execSQL(CREATE_ITEM_TABLE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// Older schemas are discarded and rebuilt.
		if (oldVersion < DATABASE_VERSION) {
            // The rebuild keeps no rows; onCreate makes an empty table under the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + ITEM_TABLE);
			onCreate(db);
		}
	}

	public String getPath(final VaultItem item) {
        return null;
	}

	/**
	 * Writes every item in the vector, then deletes every row whose id is not among them, so the
	 * table ends up holding exactly that set. For three items the filter becomes "id not in (?, ?,
	 * ?)" with their ids bound in order.
	 */
	public boolean updateItems(final Vector newItems) {
		final SQLiteDatabase db = this.getWritableDatabase();
		String placeholders = null;
		final String[] ids = new String[newItems.size()];

		for (int i = 0; i < newItems.size(); i++) {
			final VaultItem item = (VaultItem) newItems.elementAt(i);
			ids[i] = String.valueOf(item.getId());
			if (placeholders == null) {
				placeholders = "?";
			} else {
				placeholders += ", ?";
			}
			// Each write uses the same open handle, and failures there are logged but do not
			// change the true result.
			this.updateItem(db, item);
		}

		String where = null;
		String[] whereArgs = null;
		// With an empty vector, placeholders stays null, the where clause stays null, and the
		// delete removes every row.
		if (placeholders != null) {
            where = "id not in (" + placeholders + ")";
            whereArgs = ids;
		}
        db.delete(ITEM_TABLE, where, whereArgs);
		db.close();
		return true;
	}

	public boolean updateItem(final VaultItem item) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final boolean res = this.updateItem(db, item);
		db.close();
		return res;
	}
	
	/**
	 * Works as an upsert: it looks the id up first, then updates that row or inserts a new one. It
	 * returns false only when insert reports -1 or an exception is caught and logged.
	 */
	public boolean updateItem(final SQLiteDatabase db, final VaultItem item) {
		long result = 0;

		try {
			final ContentValues values = this.getContentValues(item);
            VaultItem existingItem = this.getItem(db, item.getId());
            if (existingItem != null) {
                // update returns the number of rows changed, so this check passes whenever no
                // exception is thrown.
                result = db.update(ITEM_TABLE, values, "id = ?", new String[] {String.valueOf(item.getId())});
				if (result >= 0) {
					return true;
				}
			} else {
                result = db.insert(ITEM_TABLE, null, values);
				if (result >= 0) {
					return true;
				}
			}

		} catch (final Exception e) {
			Log.error("Database: updateItem: " + e.getMessage());
		}

		return false;
	}

    /**
     * Builds the same "id not in (...)" filter as updateItems and returns the number of rows
     * deleted. It does not write or close anything, so the caller owns the handle.
     */
    public int removeDeletedItems(final SQLiteDatabase db, Vector items) {
        String placeholders = "";
        final String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            final VaultItem item = (VaultItem) items.elementAt(i);
            ids[i] = String.valueOf(item.getId());
            if (placeholders.length() == 0) {
                placeholders = "?";
            } else {
                placeholders += ", ?";
            }
        }
        String where = "id not in (" + placeholders + ")";
        return db.delete(ITEM_TABLE, where, ids);
    }

	public void deleteItem(final VaultItem item) {
		final SQLiteDatabase db = this.getWritableDatabase();
		this.deleteItem(db, item);
		db.close();
	}

	public void deleteItem(final SQLiteDatabase db, final VaultItem item) {
		db.delete(ITEM_TABLE, "id = ?", new String[] {String.valueOf(item.getId())});
	}

	public VaultItem getItem(final String id) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final VaultItem item = this.getItem(db, id);
		db.close();
		return item;
	}
	
	/**
	 * Returns null when no row has this id. Only the first matching row is used, which is enough
	 * because id is the primary key.
	 */
	private VaultItem getItem(final SQLiteDatabase db, final String id) {
		Cursor cursor = null;
		VaultItem item = null;
		cursor = db.query(ITEM_TABLE, null, "id = ?", new String[] {String.valueOf(id)}, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();

			if (!cursor.isAfterLast()) {
				final VaultItem entry = this.getVaultItem(cursor);
				if (entry != null) {
					item = entry;
				}
			}
			
			cursor.close();
		}
		
		return item;
	}

	/**
	 * Stores a trimmed name, because checkIfNameExists also trims before it compares. A null
	 * folder becomes an empty string, matching the root marker used by the listing and counting
	 * queries.
	 */
	private ContentValues getContentValues(final VaultItem item) {
		final ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, item.getId());
        cv.put(COLUMN_NAME, item.getName().trim());
        cv.put(COLUMN_TYPE, item.getType());
        cv.put(COLUMN_SIZE, item.getSize());
        cv.put(COLUMN_PARENT, item.getFolder() == null ? "" : item.getFolder());
        cv.put(COLUMN_TRUST, item.getTrust());
        cv.put(COLUMN_STATE, item.getState());
        cv.put(COLUMN_PATH, item.getExternalPath());
        cv.put(COLUMN_CREATED, item.getCreatedDate());
        cv.put(COLUMN_CREATED_BY, item.getCreatedBy());
        cv.put(COLUMN_UPDATED, item.getLastUpdatedDate());
        cv.put(COLUMN_UPDATED_BY, item.getLastUpdatedBy());
        cv.put(COLUMN_ACCESSED, item.getLastAccessedDate());
        cv.put(COLUMN_ACCESSED_BY, item.getLastAccessedBy());
		return cv;
	}

	/**
	 * A null folder lists root items, which are the rows whose parent is an empty string. With
	 * listDirsOnly, the filter becomes "parent = ? AND type = 'FOLDER'"; the trailing space in the
	 * first part keeps the two clauses apart.
	 */
	public Vector getItems(final VaultItem folder, final boolean listDirsOnly) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final Vector list = new Vector();
		Cursor cursor = null;

		try {
			String where = COLUMN_PARENT + " = ? ";
			String[] whereArgs = null;
			if (folder != null) {
                whereArgs = new String[] {String.valueOf(folder.getId())};
			} else {
                whereArgs = new String[] {""};
			}
			if (listDirsOnly) {
                where += "AND " + COLUMN_TYPE + " = 'FOLDER'";
			}
			// Folders first, then everything by name
			String orderBy = COLUMN_TYPE + " != 'FOLDER', " + COLUMN_NAME + " COLLATE NOCASE";
			cursor = db.query(ITEM_TABLE, null, where, whereArgs, null, null, orderBy);

			if (cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					final VaultItem item = this.getVaultItem(cursor);
					// Rows that cannot be converted, and items that are not verified, are skipped.
					// The list can therefore be shorter than the cursor.
					if (item != null && item.isVerified()) {
						list.add(item);
					}

					cursor.moveToNext();
				}
			}
		} catch (final Exception e) {
			Log.error("Database: getItems: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.close();
			}
		}

		return list;
	}

	/**
	 * The search string is bound as the whole LIKE pattern, so any % or _ wildcards must come from
	 * the caller. For example, "%tax%" matches any name containing "tax". Unlike the folder
	 * listing, results come back unsorted.
	 */
	public Vector getItems(final String searchString) {
		final SQLiteDatabase db = this.getWritableDatabase();
		final Vector list = new Vector();
		Cursor cursor = null;

		try {
            String where = COLUMN_NAME + " like ?";
			cursor = db.query(ITEM_TABLE, null, where, new String[] {String.valueOf(searchString)}, null, null, null);
			if (cursor != null) {
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					final VaultItem item = this.getVaultItem(cursor);
					if (item != null && item.isVerified()) {
						list.add(item);
					}

					cursor.moveToNext();
				}
			}
		} catch (final Exception e) {
			Log.error("Database: getItems: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.close();
			}
		}

		return list;
	}

	/**
	 * Counts the non-folder rows directly under the folder, with root items matched by an empty
	 * parent. The count comes from the cursor's row count, so every matching row is selected.
	 */
	public int getNumberOfFiles(final VaultItem folder) {
		final SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = null;

		try {
			final StringBuffer query = new StringBuffer();
			query.append("select * from ");
            query.append(ITEM_TABLE);
			query.append(" where ");
            query.append(COLUMN_TYPE);
			query.append(" != '");
            query.append("FOLDER");
			query.append("' and ");
            query.append(COLUMN_PARENT);
			query.append(" = ?");
			final String parentId;
			if (folder != null) {
				parentId = String.valueOf(folder.getId());
			} else {
				parentId = "";
			}
			cursor = db.rawQuery(query.toString(), new String[] {parentId});
            if (cursor == null) {
                return 0;
            }
			// The finally block still runs after this return, closing the cursor and the database.
			return cursor.getCount();
		} catch (final Exception e) {
			Log.error("Database: getNumberOfFiles: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
	
			if (db != null) {
				db.close();
			}
		}

		return 0;
	}

	/**
	 * Relies on queries that select all columns (a null column list or select *), which return
	 * them in table order, so index 0 is id and index 13 is accessed_by. Cursors with fewer than
	 * 14 columns, and any exception during conversion, yield null.
	 */
	private VaultItem getVaultItem(final Cursor cursor) {

		try {

            if (cursor.getColumnCount() < 14) {
                return null;
            }
            final String id = cursor.getString(0);
			final String name = cursor.getString(1);
			final String type = cursor.getString(2);
			// Size is the only column read as a number, matching its INTEGER type in the table.
			final long size = cursor.getLong(3);
			final String parent = cursor.getString(4);
			final String trust = cursor.getString(5);
			final String state = cursor.getString(6);
            final String path = cursor.getString(7);
            final String created = cursor.getString(8);
            final String createdBy = cursor.getString(9);
            final String updated = cursor.getString(10);
            final String updatedBy = cursor.getString(11);
            final String accessed = cursor.getString(12);
            final String accessedBy = cursor.getString(13);

            // The factory takes the parent before the name, unlike the column order. State, path
            // and the three date and user pairs are set afterwards.
            VaultItem item = VaultItem.createItem(id, parent, name, type, size, trust);
			item.setState(state);
            item.setExternalPath(path);
            item.setCreatedBy(created, createdBy);
            item.setLastUpdatedBy(updated, updatedBy);
            item.setLastAccessedBy(accessed, accessedBy);

            return item;
		} catch (final Exception e) {

			Log.error("Database: getVaultItem: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Looks for a verified item with the same trimmed name, type and parent. This is the only
	 * method here that opens the database as readable.
	 */
	public boolean checkIfNameExists(final String name, final String type, String parentId) {
		boolean itemFound = false;
		final SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = null;
		try {
	        cursor = db.rawQuery(CHECK_DUPLICATE_ITEM_QUERY, new String[] {name.trim(), type, parentId, VaultItem.STATE_VERIFIED});
			if (cursor != null) {
		 		cursor.moveToFirst();
		 		// Any exception is logged and leaves itemFound false, so the method reports a name
		 		// as taken only after it has actually read a matching id.
		 		if (cursor.getString(0) != null) {
		 			itemFound = true;
		 		}
			}
			
		} catch (final Exception e) {
			Log.error("Database: checkIfNameExists: " + e.getMessage());
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			if (db != null) {
				db.close();
			}
		}
		return itemFound;
	}
}
