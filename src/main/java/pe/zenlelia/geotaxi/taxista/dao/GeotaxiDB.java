/*
 * Defines the on-device SQLite schema for the driver app: one radar table keyed by the pair of
 * type id and id, created the first time the helper opens the database file. RadarDAO builds its
 * statements from the table and column names published here.
 */
package pe.zenlelia.geotaxi.taxista.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class GeotaxiDB extends SQLiteOpenHelper {
	
	
	
	/**
	 * The composite primary key allows only one row per type id and id pair, so later changes to a
	 * row go through an update. read_date is plain text, which the strftime arithmetic in RadarDAO
	 * parses as a date string.
	 */
	private static final String CREATE_TABLE_RADAR = "CREATE TABLE "+ GeotaxiDB.TABLE_RADAR 
			+ "("
			+ GeotaxiDB.RADAR_TYPE_ID + " integer, "
			+ GeotaxiDB.RADAR_ID + " integer, "
			+ GeotaxiDB.RADAR_MESSAGE + " text, "
			+ GeotaxiDB.RADAR_DATE  + " text, "
			+ GeotaxiDB.RADAR_QUANTITY + " integer, "
			+ " PRIMARY KEY ("+GeotaxiDB.RADAR_TYPE_ID+","+GeotaxiDB.RADAR_ID+") "
			+ ")";
	
	
	public static final String TAG = "GeotaxiDB";
	private static final String DATABASE_NAME = "GeotaxiDriver.db";
	private static final int DATABASE_VERSION = 1;
	
	public static final String TABLE_RADAR = "radar";
	public static final String RADAR_TYPE_ID = "type_id";
	public static final String RADAR_ID = "id";
	public static final String RADAR_MESSAGE = "message";
	public static final String RADAR_DATE = "read_date";
	public static final String RADAR_QUANTITY = "quantity";
	
	public GeotaxiDB(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		Log.d(TAG, "onCreate");
		database.execSQL(CREATE_TABLE_RADAR);
	}

	/**
	 * This does nothing, so raising DATABASE_VERSION would keep the existing radar table exactly
	 * as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
