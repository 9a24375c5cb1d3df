/*
 * Holds one sign-up point as Gson reads it: name, address, phone, distance and position. Values
 * are stored exactly as sent, and nothing is checked or derived.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a sign-up point (validador) near the unit.
 */
public class Validador {

	/**
	 * Name and address are null when their keys are missing.
	 */
	@SerializedName("validador_name")
	private String name;
	@SerializedName("validador_address")
	private String address;
	/**
	 * May be null.
	 */
	@SerializedName("validador_phone")
	private String phone;
	/**
	 * In metres.
	 */
	@SerializedName("distance")
	private double distance;
	/**
	 * Coordinates default to 0.0 when absent, which looks the same as a real point at 0,0.
	 */
	@SerializedName("validador_latitude")
	private double latitude;
	@SerializedName("validador_longitude")
	private double longitude;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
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
}
