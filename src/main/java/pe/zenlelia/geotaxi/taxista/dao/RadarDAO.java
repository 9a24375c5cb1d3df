/*
 * Reads and writes radar rows in the local SQLite database through a GeotaxiDB helper. open() must
 * be called first, because every other method except close() uses the database field that open()
 * sets. Rows are located by the type id and id of the Radar passed in. getRadar also reports how
 * many whole minutes have passed since the stored read date.
 */
package pe.zenlelia.geotaxi.taxista.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import pe.zenlelia.geotaxi.taxista.model.Radar;

public class RadarDAO {
	private static final String TAG = "RadarDAO";
	
	private SQLiteDatabase database;
	private GeotaxiDB dbHelper;
	
	public RadarDAO(Context context){
		dbHelper = new GeotaxiDB(context);
	}
	
	/**
	 * getWritableDatabase creates the file and runs GeotaxiDB.onCreate on first use. Until this
	 * runs, database is null.
	 */
	public void open() throws SQLException{
		database = dbHelper.getWritableDatabase();
	}
	
	public void close(){
		if(dbHelper!=null) dbHelper.close();
	}
	
	public void registrarRadar(Radar radar){
		Log.i(TAG, "registrarRadar");
		ContentValues values = new ContentValues();
		values.put(GeotaxiDB.RADAR_TYPE_ID, radar.getTypeId());
		values.put(GeotaxiDB.RADAR_ID, radar.getId());
		values.put(GeotaxiDB.RADAR_MESSAGE, radar.getMessage());
		values.put(GeotaxiDB.RADAR_DATE, radar.getDate());
		values.put(GeotaxiDB.RADAR_QUANTITY, radar.getQuantity());
		// SQLiteDatabase.insert returns -1 rather than throwing when the key already exists. The
		// result is not checked, so inserting a duplicate leaves the stored row as it was.
		database.insert(GeotaxiDB.TABLE_RADAR, null, values);
	}
	/**
	 * Adds one to the stored quantity inside SQL, so only the type id and id of the argument
	 * matter and its own quantity is ignored. If no row matches, nothing changes.
	 */
	public void updateRadarQuantity(Radar radar){
		Log.i(TAG, "updateRadarQuantity");
		String sql = "UPDATE "+GeotaxiDB.TABLE_RADAR
				+" SET "+GeotaxiDB.RADAR_QUANTITY+" = "+GeotaxiDB.RADAR_QUANTITY+" + 1"
				+" WHERE "+GeotaxiDB.RADAR_TYPE_ID+" = ? "
				+" AND "+GeotaxiDB.RADAR_ID+" = ? ";
		String[] params = new String[]{
				String.valueOf(radar.getTypeId()),
				String.valueOf(radar.getId())
			};
		// the update only runs once the cursor is moved
		Cursor resultUpdate = database.rawQuery(sql,params);
		resultUpdate.moveToFirst();
		resultUpdate.close();
	}	
	public void updateRadar(Radar radar){
		Log.i(TAG, "updateRadar");
		String[] params = new String[]{
				String.valueOf(radar.getTypeId()),
				String.valueOf(radar.getId())
		};
		ContentValues values = new ContentValues();
		values.put(GeotaxiDB.RADAR_MESSAGE, radar.getMessage());
		values.put(GeotaxiDB.RADAR_DATE, radar.getDate());
		values.put(GeotaxiDB.RADAR_QUANTITY, radar.getQuantity());
		// Overwrites message, date and quantity with the Radar's values. The key columns act only
		// as the filter and are never rewritten.
		database.update(GeotaxiDB.TABLE_RADAR, values,GeotaxiDB.RADAR_TYPE_ID+"= ?"+" AND "+GeotaxiDB.RADAR_ID+"= ?", params);
	}
	
	/**
	 * Returns null when no row matches. The sixth column converts now and read_date to seconds
	 * since the epoch with strftime('%s'), subtracts them and divides by 60 as integers. For
	 * example, a date 150 seconds in the past gives 2 minutes.
	 */
	public Radar getRadar(Radar radar){
		Log.i(TAG, "getRadar");
		String sql = "SELECT "
				+ GeotaxiDB.RADAR_TYPE_ID+","
				+ GeotaxiDB.RADAR_ID+","
				+ GeotaxiDB.RADAR_MESSAGE +","
				+ GeotaxiDB.RADAR_DATE +","
				+ GeotaxiDB.RADAR_QUANTITY +","
				+ "( (strftime('%s','now') - strftime('%s',"+ GeotaxiDB.RADAR_DATE+") ) / 60)"
				+ " FROM "
				+ GeotaxiDB.TABLE_RADAR
				+ " WHERE "
				+ GeotaxiDB.RADAR_TYPE_ID + " = ? "
				+ " AND "+GeotaxiDB.RADAR_ID+" = ? ";
		
		String[] params = new String[]{
				String.valueOf(radar.getTypeId()),
				String.valueOf(radar.getId())
			};
		Cursor cursor = database.rawQuery(sql,params);
		Radar toReturn = null;
		// The key is unique, so this loop runs at most once; if it ran more than once, the last
		// row would be the one returned.
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			toReturn = new Radar();
			toReturn.setTypeId(cursor.getInt(0));
			toReturn.setId(cursor.getLong(1));
			toReturn.setMessage(cursor.getString(2));
			toReturn.setDate(cursor.getString(3));
			toReturn.setQuantity(cursor.getInt(4));
			toReturn.setPassedMinutes(cursor.getInt(5));
		}
		cursor.close();
		return toReturn;
	}
	
	public void clearRadar(){
		Log.i(TAG, "clearRadar");
		// A null where clause deletes every row, while the table itself stays in place.
		database.delete(GeotaxiDB.TABLE_RADAR, null, null);
	}
	
	/**
	 * Logs the current time, the minutes since the first row's read_date and the minutes since a
	 * fixed timestamp. On an empty table, LIMIT 1 yields no row, so nothing is logged.
	 */
	public void test(){
		Log.i(TAG, "test");
		String sql = "SELECT strftime('%Y-%m-%d %H:%M:%S','now') AS now,"
				+"((strftime('%s','now') - strftime('%s',"+ GeotaxiDB.RADAR_DATE+")) / 60) AS lol, "
				+"((strftime('%s','now') - strftime('%s','2014-07-07 18:30:00')) / 60) AS gg "
				+" FROM radar LIMIT 1 " ;
		 Cursor cursor = database.rawQuery(sql, null);
		 for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			 Log.d(TAG,"now => "+cursor.getString(0));
			 Log.d(TAG,"min => "+cursor.getString(1));
			 Log.d(TAG,"min hardcode => "+cursor.getString(2));
		 }
		 cursor.close();
	}
}
