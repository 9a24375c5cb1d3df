/*
 * Holds one point of interest as Gson reads it: name, type name, district and distance. Each
 * getter returns the stored value unchanged.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a point of interest shown on the home screen.
 */
public class Poi {

	@SerializedName("poi_name")
	private String name;
	/**
	 * Kept as the type's name string, with no type id beside it.
	 */
	@SerializedName("poi_type_name")
	private String poiTypeName;
	@SerializedName("poi_district")
	private String district;
	/**
	 * In metres.
	 */
	@SerializedName("distance")
	private double distance;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPoiTypeName() {
		return poiTypeName;
	}
	public void setPoiTypeName(String poiTypeName) {
		this.poiTypeName = poiTypeName;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
}
