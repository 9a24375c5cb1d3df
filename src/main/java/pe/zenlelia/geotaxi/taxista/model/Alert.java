/*
 * Holds one panic alert: a type code, the reporting user's phone, name and id, the unit and
 * company ids, and a position. Each field has its own getter and setter with no checks, so unset
 * numbers stay 0 and unset strings stay null.
 */
package pe.zenlelia.geotaxi.taxista.model;

/**
 * A panic alert as sent to the server. It goes out as form fields, never as JSON, so it has no
 * serialized names.
 */
public class Alert {

	/**
	 * Constantes.AlertType.
	 */
	private int type;
	private String userPhone;
	private String userName;
	private long unitId;
	private long userId;
	private int companyId;
	/**
	 * Both coordinates default to 0.0 until set, which cannot be told apart from a real point at
	 * 0,0.
	 */
	private double latitude;
	private double longitude;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getUserPhone() {
		return userPhone;
	}
	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public long getUnitId() {
		return unitId;
	}
	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public int getCompanyId() {
		return companyId;
	}
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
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
