/*
 * Holds one agenda contact as Gson maps it: name, mobile phone, memo, a rating and the passenger
 * and driver ids. Identity rests only on name and phone, so two contacts with different memos or
 * ratings still count as equal. hashCode follows the same two fields, so a hash-based collection
 * keeps at most one of them.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of an agenda contact. It is read from the agenda reply and also written by the app
 * itself, as the JSON array of the sync request, so these keys are also the upload format.
 */
public class Contact {

	@SerializedName("contact_name")
	private String name;
	@SerializedName("contact_mobile_phone")
	private String mobilePhone;
	@SerializedName("dridir_customer_memo")
	private String memo;
	/**
	 * Constantes.Rate: 1 like, 0 neutral, -1 dislike.
	 */
	@SerializedName("dridir_customer_calification")
	private int calification;
	/**
	 * The passenger's user id; the same key the memo request sends.
	 */
	@SerializedName("user_id_passenger")
	private long userId;
	/**
	 * Missing keys leave both ids at 0.
	 */
	@SerializedName("user_id_driver")
	private long driverId;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMobilePhone() {
		return mobilePhone;
	}
	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}
	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}
	public int getCalification() {
		return calification;
	}
	public void setCalification(int calification) {
		this.calification = calification;
	}
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	public long getDriverId() {
		return driverId;
	}
	public void setDriverId(long driverId) {
		this.driverId = driverId;
	}

	/**
	 * Two contacts are the same when both name and phone number match. The phone book sync drops
	 * duplicate rows through this.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof is also false for null, so equals(null) returns false.
		if (!(o instanceof Contact)) return false;
		Contact other = (Contact) o;
		// Null-safe comparison: two null names match, but a null and a non-null name do not. The
		// phone follows the same rule.
		return (name == null ? other.name == null : name.equals(other.name))
				&& (mobilePhone == null ? other.mobilePhone == null : mobilePhone.equals(other.mobilePhone));
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, as HashSet and HashMap require. A null field
		// adds 0, so a contact named "A" with no phone hashes to "A".hashCode() * 31 = 65 * 31 =
		// 2015.
		int result = name == null ? 0 : name.hashCode();
		result = 31 * result + (mobilePhone == null ? 0 : mobilePhone.hashCode());
		return result;
	}
}
