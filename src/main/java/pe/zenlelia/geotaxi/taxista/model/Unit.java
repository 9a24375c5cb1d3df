/*
 * Holds one unit as Gson reads it from JSON: annotated fields bind server keys, and the driver,
 * the vehicle and the user who took the unit arrive as nested objects. Every method is a plain
 * getter or setter with no checks or conversion, so any validation happens wherever a Unit is
 * used.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

public class Unit {

	/**
	 * A nested User object, which is null when user_taken is absent or is JSON null.
	 */
	@SerializedName("user_taken")
	private User userTaken;
	
	/**
	 * Kept as the raw date string from tracking_sent_date_s, with no parsing.
	 */
	@SerializedName("tracking_sent_date_s")
	private String lastSentDate;
	
    /**
     * The key unilike_id binds to the field userLike, so search by the key rather than the Java
     * name when tracing server data.
     */
    @SerializedName("unilike_id")
    private int userLike;
    /**
     * Likes and dislikes are longs, so counts past the int range still fit.
     */
    @SerializedName("unit_likes")
    private long likes;
    @SerializedName("unit_dislikes")
    private long dislikes;
    /**
     * Stored as a byte, so Gson needs a JSON number here; a JSON true or false fails to parse.
     */
    @SerializedName("is_favorite")
    private byte userFavorite;
	
	/**
	 * An integer code taken as sent, with no range check.
	 */
	@SerializedName("unit_availability")
    private int availability;
	
	/**
	 * Driver and vehicle are nested objects bound by Gson, and each is null when its key is
	 * missing.
	 */
	@SerializedName("driver")
    private Driver driver;
	@SerializedName("vehicle")
    private Vehicle vehicle;
    @SerializedName("unit_id")
    private long id;
    @SerializedName("geotaxi_phone")
    private String geotaxiPhone;
    @SerializedName("company_id")
    private int companyId;
    @SerializedName("unit_nickname")
    private String nickname;
    @SerializedName("unit_responsible")
    private String responsible;
    /**
     * A double copied from the JSON; nothing in this class computes or rounds it.
     */
    @SerializedName("distance")
    private double distance;
    /**
     * An int flag, so as with the other numeric flags, a JSON boolean here would fail to parse.
     */
    @SerializedName("company_flag_sms")
    private int flagSMS;
    
    @SerializedName("unit_pin")
    private String pin;
    
    /**
     * A plain string; nothing here checks that it forms a valid URL.
     */
    @SerializedName("unit_qr_url")
    private String qrUrl;
    
    @SerializedName("responsible_type")
    private int responsibleType;
    
    @SerializedName("company_name")
    private String companyName;
    
    @SerializedName("company_nickname")
    private String companyNickname;
    
    @SerializedName("geotaxi_info")
    private String geotaxiInfo;
    
    @SerializedName("shift_name")
    private String shiftName;
    
    @SerializedName("unit_group_name")
    private String unitGroupName;
    
    
	/**
	 * Returns the nested object itself, so changes made through it alter this Unit's user.
	 */
	public User getUserTaken() {
		return userTaken;
	}
	public void setUserTaken(User userTaken) {
		this.userTaken = userTaken;
	}
	public String getLastSentDate() {
		return lastSentDate;
	}
	public void setLastSentDate(String lastSentDate) {
		this.lastSentDate = lastSentDate;
	}
	public int getUserLike() {
		return userLike;
	}
	public void setUserLike(int userLike) {
		this.userLike = userLike;
	}
	
	public long getLikes() {
		return likes;
	}
	public void setLikes(long likes) {
		this.likes = likes;
	}
	public long getDislikes() {
		return dislikes;
	}
	public void setDislikes(long dislikes) {
		this.dislikes = dislikes;
	}
	
	public byte getUserFavorite() {
		return userFavorite;
	}
	public void setUserFavorite(byte userFavorite) {
		this.userFavorite = userFavorite;
	}
	public int getAvailability() {
		return availability;
	}
	public void setAvailability(int availability) {
		this.availability = availability;
	}
	
	public Driver getDriver() {
		return driver;
	}
	public void setDriver(Driver driver) {
		this.driver = driver;
	}
	public Vehicle getVehicle() {
		return vehicle;
	}
	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getGeotaxiPhone() {
		return geotaxiPhone;
	}
	public void setGeotaxiPhone(String geotaxiPhone) {
		this.geotaxiPhone = geotaxiPhone;
	}
	public int getCompanyId() {
		return companyId;
	}
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getResponsible() {
		return responsible;
	}
	public void setResponsible(String responsible) {
		this.responsible = responsible;
	}
	public double getDistance() {
		return distance;
	}
	public void setDistance(double distance) {
		this.distance = distance;
	}
	public int getFlagSMS() {
		return flagSMS;
	}
	public void setFlagSMS(int flagSMS) {
		this.flagSMS = flagSMS;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public String getQrUrl() {
		return qrUrl;
	}
	public void setQrUrl(String qrUrl) {
		this.qrUrl = qrUrl;
	}
	public int getResponsibleType() {
		return responsibleType;
	}
	public void setResponsibleType(int responsibleType) {
		this.responsibleType = responsibleType;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCompanyNickname() {
		return companyNickname;
	}
	public void setCompanyNickname(String companyNickname) {
		this.companyNickname = companyNickname;
	}
	public String getGeotaxiInfo() {
		return geotaxiInfo;
	}
	public void setGeotaxiInfo(String geotaxiInfo) {
		this.geotaxiInfo = geotaxiInfo;
	}
	public String getShiftName() {
		return shiftName;
	}
	public void setShiftName(String shiftName) {
		this.shiftName = shiftName;
	}
	public String getUnitGroupName() {
		return unitGroupName;
	}
	public void setUnitGroupName(String unitGroupName) {
		this.unitGroupName = unitGroupName;
	}
	
	
    
    
}
