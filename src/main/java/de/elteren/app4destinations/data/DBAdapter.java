package de.elteren.app4destinations.data;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;
import android.util.Log;

import de.elteren.app.Constants;
import de.elteren.app.ContentElementFactory;
import de.elteren.app.IDBAdapter;
import de.elteren.app.QueryGenerator;
import de.elteren.app.Type;
import de.elteren.app.elements.AbstractContentElement;
import de.elteren.app4destinations.AppUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import utils.StringUtils;
import utils.Utils;

/**
 * Class connecting app content and database
 */
public class DBAdapter extends SQLiteOpenHelper implements IDBAdapter, Constants {

	// The Android's default system path of your application database.
	private String DATABASE_PATH;

	private static final String DATABASE_NAME = "cms.sqlite.mp3";
	
	private static final int DATABASE_VERSION = 1;
	
	private DataProvider dataProvider;

	private SQLiteDatabase db;
	
	/**
	 * Constructor: 
	 *  create DBAdapter and check if database actual
	 * @param dataProvider_
	 */
	public DBAdapter(DataProvider dataProvider_) {
		
	    super(dataProvider_.actualActivity, DATABASE_NAME, null, DATABASE_VERSION);
	    AppUtils.log(getClass(), Log.DEBUG, "new DBAdapter(" + dataProvider_ + ")");
	    dataProvider = dataProvider_;
	    DATABASE_PATH = dataProvider.actualActivity.getDatabasePath(DATABASE_NAME).getPath();
    	
	    try {

	    	// check database 
	    	db = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		    AppUtils.log(getClass(), Log.INFO, "DBAdapter(): database successfully checked");
	    }
	    catch(Exception e) {

		    	AppUtils.log(getClass(), Log.INFO, "DBAdapter(): database doesn't exist: " + e.getMessage());
	    }
	    
	    int prevVersionCode = dataProvider.getIntPref("version_code", 0);
	    AppUtils.log(getClass(), Log.INFO, "DBAdapter(): prevVersionCode: " + prevVersionCode + ", versionCode: " + dataProvider.packageInfoConfig.versionCode);
	    
	    if(dataProvider.packageInfoConfig.versionCode != prevVersionCode) {
	    	
	    	// set new default DB
	    	copy();
	    	
	    	// reset loaded files array 
		    dataProvider.setPref("file_caching", null);
	    	
		    // set new db date
	    	try {
	    		
	    		String newDBDate = getCMSPref("db_date");
		    	dataProvider.setPref("db_date", newDBDate);
	    	}
	    	catch(Exception e) {

		        AppUtils.log(getClass(), Log.ERROR, "DBAdapter(): cannot set DB-Datum in CMS pref: " + e.getMessage());
	    	}
    	}
	}
	
	/**
	 * Copy default database to local file system;
	 * create empty tables if copying fails
	 */
	private void copy() {

		try {
		
	    	if (db != null) {
	    		db.close(); // the handle of the old database, whose file is overwritten now
	    	}
	    	db = getWritableDatabase();
	    	copyDataBase();
	    	db.close(); // the empty database's handle; the copy is opened instead
	    	db = SQLiteDatabase.openDatabase(DATABASE_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		}
		catch (Exception e) {

			AppUtils.log(getClass(), Log.ERROR, "copy(): error copying database, create empty database tables instead...", e);

			for(String createTableQuery : QueryGenerator.getCreateTables()) {
				
				db.execSQL(createTableQuery);
			}

			AppUtils.log(getClass(), Log.INFO, "copy(): database tables successfully created");
		}
	}

	/**
	 * Required method implementation: onCreate
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// nothing to do here
		// we use prepared database from assets
	}

	/**
	 * Required method implementation: onUpgrade
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    	// nothing to do here
    	// we use prepared database from assets
    }
	  
    /**
     * Closing database helper
     */
    @Override
    public void close() {
    	 
        AppUtils.log(getClass(), Log.DEBUG, "close db");
    	db.close();
    	super.close();
    }

	/**
	 * Copies database from assets folder to file system
	 * @throws IOException error copying database
	 */
	private void copyDataBase() throws IOException{
    	
        AppUtils.log(getClass(), Log.DEBUG, "copyDataBase(): copying database...");
        long startTime = System.currentTimeMillis();
    	
    	//Open your local db as the input stream and the empty db as the output stream, both closed after the copy
    	try (InputStream myInput = dataProvider.assetManager.open(DATABASE_NAME);
    			OutputStream myOutput = new FileOutputStream(DATABASE_PATH)) {
 
    		//transfer bytes from the inputfile to the outputfile
    		byte[] buffer = new byte[1024];
    		int length;
    		while ((length = myInput.read(buffer))>0){
    			myOutput.write(buffer, 0, length);
    		}
 
    		myOutput.flush();
    	}
 
        AppUtils.log(getClass(), Log.INFO, "copyDataBase(): database sucessfully copied in " + Utils.getDuration(System.currentTimeMillis() - startTime));
    }
	 
	/**
	 * Get all content elements for given parent id, target and language:
	 *  1) get cursor
	 *  2) for each row on cursor 
	 *      2a) instantiate element by id and name and add to list
	 *      2b) get and add types for element id and language
	 * @param parentId id of parent element
	 * @param targetId id of child element
	 * @param language language
	 * @return list of content elements
	 */
	protected ArrayList<AbstractContentElement> getContentElements_alt(Integer parentId, Integer targetId, String language) {

		long startTime = System.currentTimeMillis();
	 
		Cursor cursor = null;
		ArrayList<AbstractContentElement> result = new ArrayList<AbstractContentElement>();

		try {
			
			cursor = getCursor(QueryGenerator.getLoadContentElementsQuery(parentId, targetId));
			
			if (cursor.moveToFirst()) {
			
				do {
			    	AbstractContentElement element = ContentElementFactory.createContentElement(cursor.getInt(0), cursor.getString(1), null);
			    	for(Type type : getTypes(element.getId(), language)) {
			    		element.addChild(type);
			    	}
			    	
			    	result.add(element);
	
	            } while (cursor.moveToNext());
			}
		}
		finally {
			if (cursor != null) cursor.close();
		}
		
        AppUtils.log(getClass(), Log.DEBUG, "getContentElements(): get list " + (result != null ? result.size() + " rows": null) + " for parentId: " + parentId + ", childId: " + targetId + ", language: " + language + " in " + Utils.getDuration(System.currentTimeMillis() - startTime));
        
		return result;
	}
	
	/**
	 * create list of types in given content element with given language 
	 * @param contentId content element id
	 * @param language language
	 * @return list of types
	 * @throws SQLException query error
	 */
	@Override
	public ArrayList<Type> getTypes(Integer contentId, String language) throws SQLException {

		List<String> queryParams = QueryGenerator.getLoadTypesQuery(contentId, language);
		String query = queryParams.remove(0);
		String[] queryParamsArray = new String[queryParams.size()];
	    String[] selectionArgs = queryParams.toArray(queryParamsArray);

	    Cursor cursor = null;
		ArrayList<Type> types = new ArrayList<Type>();
	    
	    try {

	    	cursor = db.rawQuery(query, selectionArgs);
	    	
		    if (cursor.moveToFirst()) {
		    	
		        do {
		
		        	types.add(new Type(cursor.getInt(0), cursor.getString(1), null, null, Html.fromHtml(cursor.getString(2)).toString()));
		    	    
		        } while (cursor.moveToNext());
		    }
		}
		finally {
			if (cursor != null) cursor.close();
		}
        
	    return types;
	}

	/**
	 * Get all content elements for given parent id, target and language (join query)
	 * @param parentId id of parent element
	 * @param targetId id of child element
	 * @param language language
	 * @return list of content elements
	 */
	protected ArrayList<AbstractContentElement> getContentElements(Integer parentId, Integer targetId, String language) {

		long startTime = System.currentTimeMillis();
	 
		Cursor cursor = null;
		int ignoredRows = 0;
		ArrayList<AbstractContentElement> result = new ArrayList<AbstractContentElement>();

		try {
			
			cursor = getCursor(QueryGenerator.getLoadContentElementsTypesQuery(parentId, targetId, language));
			AbstractContentElement element = null;
			
			if (cursor.moveToFirst()) {
			
				do {
					
					if (element == null) {
						
				    	element = ContentElementFactory.createContentElement(cursor.getInt(0), cursor.getString(1), null);
					}
					else if(!element.getId().equals(cursor.getInt(0))) {
						
						result.add(element);
				    	element = ContentElementFactory.createContentElement(cursor.getInt(0), cursor.getString(1), null);
					}
					
			        if(!cursor.isNull(2)) {
			        	
			        	element.addChild(new Type(cursor.getInt(2), cursor.getString(3), null, null, Html.fromHtml(cursor.getString(4)).toString()));
			        }
			        else {
			        	
			        	ignoredRows++;
			        }
			    	
	            } while (cursor.moveToNext());
			}
			
			if(element != null) {
	    		result.add(element);
			}
		}
		finally {
			if (cursor != null) cursor.close();
		}
		
        AppUtils.log(getClass(), Log.DEBUG, "getContentElements(): get " + ((result == null ? 0 : result.size()) + ignoredRows) + " rows for parentId: " + parentId + ", childId: " + targetId + ", language: " + language + " in " + Utils.getDuration(System.currentTimeMillis() - startTime));
        
		return result;
	}
	
	/**
	 * Load cursor from any query (first parameter)
	 * @param queryParams_ list, first entry is some query, but must content '?' signs for params, 
	 * 			all other entries must be for substitution in prepared statement 
	 * @return cursor with query response
	 */
	protected Cursor getCursor(List<String> queryParams_) {
		
		String query = queryParams_.remove(0);

		String[] queryParamsArray = new String[queryParams_.size()];
	    String[] selectionArgs = queryParams_.toArray(queryParamsArray);
	    
	    AppUtils.log(getClass(), "getCursor(" + StringUtils.toString(selectionArgs) + ")", Log.DEBUG, query);
        return db.rawQuery(query, selectionArgs);
	}
	
	/**
	 * Return all file names from database
	 * @return list of names
	 */
	public List<String> getFileNames() {
		
		long startTime = System.currentTimeMillis();

		List<String> queryParams = QueryGenerator.getLoadFileNamesQuery();

		String query = queryParams.remove(0);
		String[] queryParamsArray = new String[queryParams.size()];
	    String[] selectionArgs = queryParams.toArray(queryParamsArray);
	    
		Cursor cursor = null;
		List<String> result = new ArrayList<String>();
	    
	    try {
	    
	    	cursor = db.rawQuery(query, selectionArgs);
	    	
	        if (cursor.moveToFirst()) {
	        	
	            do {
	                result.add(cursor.getString(0));
	            } while (cursor.moveToNext());
	        }
		}
		finally {
			if (cursor != null) cursor.close();
		}
        
        AppUtils.log(getClass(), Log.INFO, "getFileNames(): " + "get list " + (result == null ? null : result.size() + " rows") + " in " + Utils.getDuration(System.currentTimeMillis() - startTime));
        return result;
	}
	
	/**
	 * Return list of content elements with groups
	 * @return list of ids
	 */
	public List<Integer> getContentelementIdsWithGroups() {

		long startTime = System.currentTimeMillis();

		List<String> queryParams = QueryGenerator.getLoadContentelementIdsWithGroupsQuery();
		String query = queryParams.remove(0);
		String[] queryParamsArray = new String[queryParams.size()];
	    String[] selectionArgs = queryParams.toArray(queryParamsArray);
	    
	    Cursor cursor = null;
		List<Integer> result = new ArrayList<Integer>();
	    
	    try {
	    
	    	cursor = db.rawQuery(query, selectionArgs);
	    	
	        if (cursor.moveToFirst()) {
	        	
	            do {
	            	
	                result.add(cursor.getInt(0));
					
				} while (cursor.moveToNext());
			}
		}
		finally {
			if (cursor != null) cursor.close();
		}
        
        AppUtils.log(getClass(), "getContentelementIdsWithGroups()", Log.INFO, "list " + (result == null ? null : result.size() + " rows") + " in " + Utils.getDuration(System.currentTimeMillis() - startTime));
        return result;
	}

	/**
	 * load preference value for given key
 	 * @param preferenceKey_ key
 	 * @return preferences value
	 */
	protected String getCMSPref(String preferenceKey_) {
		
		Cursor c = null;
		List<String> list = new ArrayList<String>(); 
		
		try {
			
			c = db.query(
					"preferences",  										// The table to query
			         new String[] {"value"}, 								// The columns to return
			         "key = ?", 									    // The columns for the WHERE clause
			         new String[] {preferenceKey_}, 					// The values for the WHERE clause
			         null,                            					// don't group the rows
			         null,                             					// don't filter by row groups
			         null,                             					// The sort order
			         null);                             				// Max result
			
			if (c.moveToFirst()) {
				
				do {
					
					list.add(c.getString(0));
		        	AppUtils.log(getClass(), "getCMSPref(" + preferenceKey_ + ")", Log.DEBUG, c.getString(0));
					
		    	    
		        } while (c.moveToNext());
			}
			
		}
	    catch(Exception e) {
	        
        	AppUtils.log(getClass(), "getCMSPref(" + preferenceKey_ + ")", Log.ERROR, e);
	    }
	    finally {

			if(c != null) {
				
		    	c.close();
			}
	    }
	    
	    return list.isEmpty() ? null : list.get(0);
	}
	
	/**
	 * Log all data
	 */
	@SuppressWarnings("unused")
	private void logTable(String tableName, String where, boolean logColumns) {

		String query = null;
		
		Cursor c = null;
		
		try {
			
			query = "SELECT * FROM " + tableName + " " + where;
			
			c = db.rawQuery(query, new String[0]);
		
			String columns = "";
			
			for(String name : c.getColumnNames()) {
				
				columns += name + "    ";
			}
			
	        AppUtils.log(getClass(), Log.DEBUG, "-----------------------------------------------------------------------------------------");
	        AppUtils.log(getClass(), Log.DEBUG, "table: " + tableName + ", " + c.getCount() + " entries");
			AppUtils.log(getClass(), Log.DEBUG, columns);
			AppUtils.log(getClass(), Log.DEBUG, "-----------------------------------------------------------------------------------------");
		
			if(logColumns) {
				
				if (c.moveToFirst()) {
			
					do {
						
						logCursor(c);
				    	
			        } while (c.moveToNext());
				}
		        
				AppUtils.log(getClass(), Log.DEBUG, "-----------------------------------------------------------------------------------------");
			}
		}
	    catch(Exception e) {
	        
        	AppUtils.log(getClass(), Log.ERROR, "cannot log: " + query, e);
	    }
	    finally {
	    	
	    	if(c != null) {
	    		
	    		c.close();
	    	}
	    }
	}
	
	/**
	 * Log any cursor
	 */
	@SuppressWarnings("unused")
	private void logCursor(Cursor cursor) {
		
		StringBuffer stringBuffer = new StringBuffer();
		for(int i = 0; i < cursor.getColumnCount(); i++) {
			
			stringBuffer.append(cursor.getString(i) + "    ");
		}
		
		AppUtils.log(getClass(), Log.DEBUG, stringBuffer.toString());
	}
	
	/**
	 * Find contentelements
	 * @param language app language
	 * @param searchQuery query
	 * @param contentChannelIds array of content channel ids
	 * @param targetGroupIds array of target group ids
	 * @return array of matching ContentElements
	 */
	public ArrayList<AbstractContentElement> findContentElements(String language, String searchQuery, String[] contentChannelIds, String[] targetGroupIds) {
		
	    long startTime = System.currentTimeMillis();
	 
		List<String> queryParams = QueryGenerator.getFindContentElementsQuery(searchQuery, contentChannelIds, targetGroupIds);
		String query = queryParams.remove(0);
		String[] queryParamsArray = new String[queryParams.size()];
	    String[] selectionArgs = queryParams.toArray(queryParamsArray);
	    
        AppUtils.log(getClass(), Log.DEBUG, "findContentElements(" + StringUtils.toString(selectionArgs) +"): " + query);
		
	    Cursor cursor = null;
		List<Integer> result = new ArrayList<Integer>();
	    
	    try {
	    
	    	cursor = db.rawQuery(query, selectionArgs);
	    	
	        if (cursor.moveToFirst()) {
	        	
	            do {
	                result.add(cursor.getInt(0));
	            } while (cursor.moveToNext());
	        }
		}
		finally {
			if (cursor != null) cursor.close();
		}
	    
		ArrayList<AbstractContentElement> content = new ArrayList<AbstractContentElement>();
		for(Integer id : result) {
			content.addAll(getContentElements(null, id, language));
		}
		
		return content;
	}

	/**
	 * Find top level content elements for actual_language
	 * @param language app language
	 * @param contentChannelIds id of children
	 * @return array of ParentElements elements
	 */
	public ArrayList<AbstractContentElement> findParentContentElements(String language, List<Integer> contentChannelIds) {
		
	    long startTime = System.currentTimeMillis();
	 
		List<String> queryParams = QueryGenerator.getFindParentContentElementsQuery(contentChannelIds);
		String query = queryParams.remove(0);
		String[] queryParamsArray = new String[queryParams.size()];
	    String[] selectionArgs = queryParams.toArray(queryParamsArray);
	    
        AppUtils.log(getClass(), Log.DEBUG, "findParentContentElements(" + StringUtils.toString(selectionArgs) +"): " + query);
		
	    Cursor cursor = null;
		List<Integer> result = new ArrayList<Integer>();
	    
	    try {
	    
	    	cursor = db.rawQuery(query, selectionArgs);
	    	
	        if (cursor.moveToFirst()) {
	        	
	            do {
	                result.add(cursor.getInt(0));
	            } while (cursor.moveToNext());
	        }
		}
		finally {
			if (cursor != null) cursor.close();
		}
	    
		ArrayList<AbstractContentElement> content = new ArrayList<AbstractContentElement>();
		for(Integer id : result) {
			content.addAll(getContentElements(null, id, language));
		}
		
		return content;
	}
	
	/**
	 * Execute insert/replace/delete scripts for some table
	 * @param script  script send back from cms
	 * @return  query execution result: true - all 'GOOD', false - some problems have been detected and wrong queries have been omitted
	 */
	public boolean executeScript(String script) {

		// simple implementation
		// split queries where ';REPLACE INTO' or ';DELETE FROM' follows
		long startTime = System.currentTimeMillis();
		String query = script.replaceAll("INSERT INTO ", "REPLACE INTO ");
		int correctQueries = 0;
		int incorrectQueries = 0;
		int nextQueryIndex;

		do {

			int deleteQueryIndex = query.indexOf(";DELETE FROM ") + 1;
			int replaceInsertQueryIndex = query.indexOf(";REPLACE INTO ") + 1;

			// take the nearest of the found queries
			if(deleteQueryIndex == 0) {
				nextQueryIndex = replaceInsertQueryIndex;
			}
			else if(replaceInsertQueryIndex == 0) {
				nextQueryIndex = deleteQueryIndex;
			}
			else {
				nextQueryIndex = Math.min(deleteQueryIndex, replaceInsertQueryIndex);
			}

			String firstQuery;

			// next query is found - cut off the first one
			if(nextQueryIndex > 0) {

				firstQuery = query.substring(0, nextQueryIndex);
				query = query.substring(nextQueryIndex);
			}
			else {
				// only one query left - execute the remaining string
				firstQuery = query;
			}

			try {
			
				db.execSQL(firstQuery);
				correctQueries++;
			} catch (SQLiteException e) {

				AppUtils.log(getClass(), "executeScript()", Log.ERROR, e);
				incorrectQueries++;
			}
			
		} while (nextQueryIndex > 0);
		
		AppUtils.log(getClass(), "executeScript()", (incorrectQueries == 0 ? Log.INFO : Log.WARN), correctQueries + "/" + (correctQueries + incorrectQueries) + " queries executed in " + Utils.getDuration(System.currentTimeMillis() - startTime));
		
		return incorrectQueries == 0;
	}
}
