/*
 * Holds one speed camera's id, distance, speed limit and address, mapped by Gson to the keys
 * below. Missing numeric keys read as 0 and a missing address as null.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a speed camera (fotopapeleta) near the unit, from the radar reply. It also travels
 * as JSON in the radar broadcast and in AlertWrapper.
 */
public class Fotopapeleta {

	/**
	 * Used by the radar to tell cameras apart.
	 */
	@SerializedName("fotopapeleta_id")
	private long id;
	/**
	 * In metres.
	 */
	@SerializedName("distance")
	private double distance;
	/**
	 * This is an int, so Gson fails to decode a JSON value with a fraction, such as 60.5, instead
	 * of rounding it.
	 */
	@SerializedName("fotopapeleta_max_speed")
	private int maxSpeed;
	@SerializedName("fotopapeleta_address")
	private String address;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public int getMaxSpeed() {
		return maxSpeed;
	}
	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
}
