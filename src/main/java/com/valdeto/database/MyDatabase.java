/*
 * Wraps an SQLite database that has three tables: ids of messages already seen, selfie posts
 * queued while offline, and new-contact codes queued while offline. open() must be called before
 * any insert, update or delete, because those methods use the mDb handle. The read methods take a
 * readable database straight from the helper. The list readers fill a list supplied by the caller.
 * Callers then change or remove a queued row by the local row id the reader gives back.
 */
package com.valdeto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valdeto.messages.MessageBean;
import com.valdeto.selfie.SelfieBean;

import java.util.ArrayList;

public class MyDatabase {
	
	private String TAG = "MyDatabase->";

	private static final String DB_NAME = "valdeto";
	private static final int DB_VERSION = 1;
	
	/**
	 * Table and column names shared by the CREATE statements and the queries, so both always refer
	 * to the same tables.
	 */
	static class MessagesMetaData{
		static final String MESSAGE_TABLE = "messaggio";
		static final String MESSAGE_ID = "id_messaggio";
		
		static final String NEW_CONTACT_OFFLINE_TABLE = "nuovi_contatti_offline";

		static final String SELFIE_OFFLINE_TABLE = "selfie_offline";
		
	}
	
	/**
	 * The UNIQUE ... ON CONFLICT REPLACE clause means inserting a message id that is already
	 * stored replaces the old row (giving it a new row id) instead of failing. Each message id
	 * therefore occurs at most once, which isPresentMessage relies on.
	 */
	private static final String MESSAGES_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MessagesMetaData.MESSAGE_TABLE + 
			" (id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, "													
			+ MessagesMetaData.MESSAGE_ID + " INT, "		
			+ "UNIQUE (" + MessagesMetaData.MESSAGE_ID + ") ON CONFLICT REPLACE);";
	
	
	/**
	 * This table has no unique constraint, so each insertSelfie adds a new row. id_selfie is not
	 * set by insertSelfie and keeps its default of 0.
	 */
	private static final String SELFIE_OFFLINE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MessagesMetaData.SELFIE_OFFLINE_TABLE + 
			" (id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, "													
			+ "id_selfie INT DEFAULT 0, "	
			+ "categoria TEXT, "	
			+ "messaggio TEXT, "
			+ "immagine TEXT, "
			+ "privacy TEXT, "
			+ "idTipoMessaggio INT);";
	
	/**
	 * Like the message table, a repeated code replaces the earlier row instead of adding a
	 * duplicate.
	 */
	private static final String NEW_CONTACT_OFFILINE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MessagesMetaData.NEW_CONTACT_OFFLINE_TABLE + 
			" (id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT, "													
			+ "code INT, "		
			+ "UNIQUE (code) ON CONFLICT REPLACE);";
	
	private class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
			
		}

		/**
		 * SQLiteOpenHelper calls this only when the database file is first created; it creates all
		 * three tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {

			_db.execSQL(MESSAGES_TABLE_CREATE);
			
			_db.execSQL(SELFIE_OFFLINE_TABLE_CREATE);
			
			_db.execSQL(NEW_CONTACT_OFFILINE_TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
		
		}

	}	
	
    private Context mContext = null;
    private DbHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    
	public MyDatabase(Context ctx) {
		this.mContext = ctx;
        mDbHelper = new DbHelper(mContext, DB_NAME, null, DB_VERSION);
	}
	
    /**
     * Opens the handle when it has never been opened or was closed, so calling open again after
     * close() works.
     */
    public void open() {
        if (mDb == null || (mDb != null && !mDb.isOpen())) {
            mDb = mDbHelper.getWritableDatabase();
        }
    }
 
    /**
     * Closes the handle from open(); the write methods need another open() before they can run.
     */
    public void close() {
        mDb.close();
    }
    
    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public long insertMessage(String id) {
        ContentValues cv = new ContentValues();
        cv.put(MessagesMetaData.MESSAGE_ID, id);
        return mDb.insert(MessagesMetaData.MESSAGE_TABLE, null, cv);
    }

    public long insertSelfie(String categoria, String messaggio, String image, String privacy, String idTipoMessaggio) {
        ContentValues cv = new ContentValues();
        cv.put("categoria", categoria);
        cv.put("messaggio", messaggio);
        cv.put("immagine", image);
        cv.put("privacy", privacy);
        cv.put("idTipoMessaggio", idTipoMessaggio);
        
        return mDb.insert(MessagesMetaData.SELFIE_OFFLINE_TABLE, null, cv);
    }
    
    /**
     * The count can only be 0 or 1 because of the UNIQUE constraint on id_messaggio, so a true
     * result means the id is stored. Because it uses the helper's readable database, this check
     * does not depend on open().
     */
    public boolean isPresentMessage(String id) {

		boolean ret = false;
		
        String countQuery = "SELECT " + MessagesMetaData.MESSAGE_ID + " FROM " 
                + MessagesMetaData.MESSAGE_TABLE + " WHERE " + MessagesMetaData.MESSAGE_ID + " = ?"; 
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[] { String.valueOf(id) });
        int cnt = cursor.getCount();
        cursor.close();
        if (cnt == 1){
        	ret = true;
        }     
        
        
		
		return ret;
    }	
    
    /**
     * Adds one MessageBean per queued selfie to ret without clearing it first. The bean's first
     * argument is the local row id, which the setters and delSelfieOffline later expect. On an
     * empty table, moveToFirst leaves the cursor after the last row, so the loop is skipped.
     */
    public void getSelfieOffline(ArrayList<MessageBean> ret) {

        String query = "SELECT * FROM " + MessagesMetaData.SELFIE_OFFLINE_TABLE;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        
        while (! cursor.isAfterLast()){
        	String id = cursor.getString(cursor.getColumnIndex("id"));
        	String categoria = cursor.getString(cursor.getColumnIndex("categoria"));
        	String messaggio = cursor.getString(cursor.getColumnIndex("messaggio"));
        	String immagine = cursor.getString(cursor.getColumnIndex("immagine"));
        	String privacy = cursor.getString(cursor.getColumnIndex("privacy"));
        	String idTipoMessaggio = cursor.getString(cursor.getColumnIndex("idTipoMessaggio"));
        	
        	// Fields the offline table does not hold are passed as fixed "0" or "" values.
        	MessageBean item = new MessageBean(id, categoria, messaggio, immagine, privacy, "0", "", "", "0", idTipoMessaggio, "", "");
			ret.add(item);        	
        	
			cursor.moveToNext();        	
        }
        cursor.close();
		
    }    
    
    /**
     * Matches by local row id and returns true when at least one row was changed, so an unknown id
     * gives false.
     */
    public boolean setMessageSelfieOffline(String id, String messaggio) {

        ContentValues data = new ContentValues();
        data.put("messaggio", messaggio);
        
        return mDb.update(MessagesMetaData.SELFIE_OFFLINE_TABLE, data, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }

    public boolean setCategorySelfieOffline(String id, String cat) {

        ContentValues data = new ContentValues();
        data.put("categoria", cat);
        
        return mDb.update(MessagesMetaData.SELFIE_OFFLINE_TABLE, data, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }  
    
    
    
    public boolean setPrivacySelfieOffline(String id, String pri) {

        ContentValues data = new ContentValues();
        data.put("privacy", pri);
        
        return mDb.update(MessagesMetaData.SELFIE_OFFLINE_TABLE, data, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }     
    
    /**
     * Returns false when no row has that id, for example when it was already removed.
     */
    public boolean delSelfieOffline(String id) {
        return mDb.delete(MessagesMetaData.SELFIE_OFFLINE_TABLE, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }    
	
    
    /**
     * Adds one SelfieBean per queued contact to ret, built from the row id and code, using the
     * same cursor loop as getSelfieOffline.
     */
    public void getContactOffline(ArrayList<SelfieBean> ret) {

        String query = "SELECT * FROM " + MessagesMetaData.NEW_CONTACT_OFFLINE_TABLE;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        
        while (! cursor.isAfterLast()){
        	String id = cursor.getString(cursor.getColumnIndex("id"));
        	String code = cursor.getString(cursor.getColumnIndex("code"));
        	
        	SelfieBean item = new SelfieBean(id, code);
			ret.add(item);        	
        	
			cursor.moveToNext();        	
        }
        cursor.close();
		
    }     
    
    public boolean delContactOffline(String id) {
        return mDb.delete(MessagesMetaData.NEW_CONTACT_OFFLINE_TABLE, "id = ?", new String[] { String.valueOf(id) }) > 0;
    }        
    
    /**
     * Queueing a code that is already present replaces that row, so the code appears once but gets
     * a new row id.
     */
    public long insertContact(String code) {
        ContentValues cv = new ContentValues();
        cv.put("code", code);
        
        return mDb.insert(MessagesMetaData.NEW_CONTACT_OFFLINE_TABLE, null, cv);
    }    
}
