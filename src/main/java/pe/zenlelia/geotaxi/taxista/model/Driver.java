/*
 * Holds the driver's name, two surnames and picture URL as Gson reads them from the keys below.
 * Every field is a string and stays null when its key is missing.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the driver nested in a Unit under the "driver" key.
 */
public class Driver {

	@SerializedName("driver_name")
	private String name;
	/**
	 * The surnames are separate fields, and this class builds no full name from them.
	 */
	@SerializedName("driver_first_surname")
	private String firstSurname;
	@SerializedName("driver_second_surname")
	private String secondSurname;
	/**
	 * May be null or blank; callers skip loading the picture then.
	 */
	@SerializedName("driver_picture_url")
	private String pictureUrl;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFirstSurname() {
		return firstSurname;
	}
	public void setFirstSurname(String firstSurname) {
		this.firstSurname = firstSurname;
	}
	public String getSecondSurname() {
		return secondSurname;
	}
	public void setSecondSurname(String secondSurname) {
		this.secondSurname = secondSurname;
	}
	public String getPictureUrl() {
		return pictureUrl;
	}
	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
}
