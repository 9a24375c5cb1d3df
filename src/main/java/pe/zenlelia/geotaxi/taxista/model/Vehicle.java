/*
 * Holds a vehicle's plate, brand, model, year, colour and picture URL as Gson reads them. Every
 * field is a string, so each shows as text and stays null when its key is missing.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the vehicle nested in a Unit under the "vehicle" key.
 */
public class Vehicle {

	/**
	 * The plate is kept exactly as sent, with no change of case or spacing.
	 */
	@SerializedName("vehicle_number_plate")
	private String numberPlate;
	@SerializedName("vehicle_brand_name")
	private String brandName;
	@SerializedName("vehicle_model_name")
	private String modelName;
	/**
	 * A String on purpose: it goes straight into TextView.setText, where an int would be taken as
	 * a resource id. Gson also fills it from a JSON number.
	 */
	@SerializedName("vehicle_year")
	private String year;
	/**
	 * Colour is free text, not a code.
	 */
	@SerializedName("vehicle_color")
	private String color;
	/**
	 * Null when the key is absent, so a check is needed before loading the picture.
	 */
	@SerializedName("vehicle_picture_url")
	private String pictureUrl;

	public String getNumberPlate() {
		return numberPlate;
	}
	public void setNumberPlate(String numberPlate) {
		this.numberPlate = numberPlate;
	}
	public String getBrandName() {
		return brandName;
	}
	public void setBrandName(String brandName) {
		this.brandName = brandName;
	}
	public String getModelName() {
		return modelName;
	}
	public void setModelName(String modelName) {
		this.modelName = modelName;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getPictureUrl() {
		return pictureUrl;
	}
	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
}
