/*
 * Holds one live report: id, position, the reporting unit's id and a type code. Gson keys serve
 * for reading, and plain setters serve for building a report by hand.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * A live report (police, robbery, protest, traffic). The app sends its own reports as form
 * fields; the radar reply carries one nearby report as JSON.
 */
public class Live {

	/**
	 * Used by the radar to tell reports apart.
	 */
	@SerializedName("live_id")
	private long id;
	/**
	 * Both coordinates default to 0.0 when never set or missing from the JSON.
	 */
	@SerializedName("live_latitude")
	private double latitude;
	@SerializedName("live_longitude")
	private double longitude;
	/**
	 * 0 until set or when the key is absent.
	 */
	@SerializedName("unit_id")
	private long unitId;
	/**
	 * Constantes.LiveType: 1 police, 2 robbery, 3 protest, 4 traffic.
	 */
	@SerializedName("live_type")
	private int type;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public long getUnitId() {
		return unitId;
	}
	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
