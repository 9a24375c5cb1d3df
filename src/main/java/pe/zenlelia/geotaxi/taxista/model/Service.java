/*
 * Holds one service as exchanged in JSON through Gson. Each annotated field binds a server key, so
 * a Java name can be renamed freely, but its SerializedName string must match the server exactly.
 * Itinerary entries arrive nested as a list of Itinerary objects. Dates are kept as the strings
 * the server sends, with no parsing in this class. Five further fields carry no annotation, and
 * the class holds no logic beyond getters and setters.
 */
package pe.zenlelia.geotaxi.taxista.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Service {
    
	/**
	 * Both dates stay as the text received; any parsing or formatting is left to whoever reads
	 * them.
	 */
	@SerializedName("service_arr_date_s")
	private String arrivalDate;
	@SerializedName("service_cre_date_s")
	private String sentDate;
	/**
	 * Amounts are doubles, so decimal values are held as binary fractions and sums can show
	 * rounding; for example, 0.1 + 0.2 gives 0.30000000000000004.
	 */
	@SerializedName("service_ac_cost")
	private double acCost;
	@SerializedName("service_parking_cost")
    private double parkingCost;
	@SerializedName("service_toll_cost")
    private double tollCost;
	/**
	 * Held as an int rather than a boolean, so Gson needs a JSON number here. A JSON true or false
	 * fails to parse, and the same holds for service_enable_edition below.
	 */
	@SerializedName("service_flag_debt")
    private int flagDebt;
	@SerializedName("service_enable_edition")
    private int enableEdition;
	@SerializedName("passenger_email")
    private String passengerEmail;
	@SerializedName("service_observation")
    private String observation;
	@SerializedName("service_benefit_center")
    private String benefitCenter;
	@SerializedName("service_cost_center")
    private String costCenter;
	@SerializedName("service_authorized_by")
    private String authorizedBy;
	/**
	 * The service, unit and user ids are longs, so values beyond the int range still fit, whereas
	 * company_id is an int.
	 */
	@SerializedName("service_id")
    private long id;
	@SerializedName("service_type")
    private int serviceType;
	/**
	 * Priority, status, payment type, responsible type and currency are all integer codes, and
	 * this class gives none of their values any meaning.
	 */
	@SerializedName("service_priority")
	private int priority;
	@SerializedName("service_ori_address")
    private String originAddress;
	@SerializedName("service_ori_latitude")
    private double originLatitude;
	@SerializedName("service_ori_longitude")
    private double originLongitude;
	@SerializedName("service_status")
    private int status;
	@SerializedName("notification_status")
    private int notificationStatus;
	/**
	 * Unlike notification_status, the notification type arrives as a string.
	 */
	@SerializedName("notification_type")
    private String notificationType;
	@SerializedName("service_cost")
    private double cost;
	@SerializedName("service_passenger_name")
    private String passengerName;
	@SerializedName("service_customer_name")
    private String customerName;
	@SerializedName("service_passenger_phone")
    private String passengerPhone;
	@SerializedName("company_id")
    private int companyId;
	@SerializedName("unit_id")
    private long unitId;
	@SerializedName("user_id")
    private long userId;
	@SerializedName("service_number")
    private String number;
	@SerializedName("service_payment_type")
	private int paymentType;
	/**
	 * Gson fills this with one Itinerary per array element. The field stays null, not an empty
	 * list, when the key is missing.
	 */
	@SerializedName("service_itinerary")
	private List<Itinerary> lstItinerary;
	
	/**
	 * The scheduled date is also kept as raw text from the server.
	 */
	@SerializedName("service_pro_date_s")
	private String scheduledDate;
	
	/**
	 * The coupon number is a string, so leading zeros or letters in it are preserved.
	 */
	@SerializedName("service_coupon_number")
	private String couponNumber;
	
	@SerializedName("responsible_type")
	private int responsibleType;
	
	@SerializedName("service_currency")
	private int currency;
	
	@SerializedName("service_driver_observation")
	private String driverObservation;
	
	
	/**
	 * These five fields have no SerializedName, so Gson reads and writes them under their own Java
	 * names. Renaming one of them therefore changes its JSON key as well.
	 */
	private String programmedHour;
	private String programmedDate;
    private int previusStatus;
    /**
     * Starts as false, because Gson leaves any field that is missing from the JSON at its default
     * value.
     */
    private boolean hasChanged;
    private int previusFlagDebt;
    
    
    /**
     * None of the accessors below check anything; setters accept null and any number exactly as
     * given.
     */
    public String getSentDate() {
		return sentDate;
	}
	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}
	
	public String getObservation() {
		return observation;
	}
	public void setObservation(String observation) {
		this.observation = observation;
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getUnitId() {
		return unitId;
	}
	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}
	
	public int getServiceType() {
		return serviceType;
	}
	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}
	public String getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}
	
	
	
	public String getOriginAddress() {
		return originAddress;
	}
	public void setOriginAddress(String originAddress) {
		this.originAddress = originAddress;
	}
	public double getOriginLatitude() {
		return originLatitude;
	}
	public void setOriginLatitude(double originLatitude) {
		this.originLatitude = originLatitude;
	}
	public double getOriginLongitude() {
		return originLongitude;
	}
	public void setOriginLongitude(double originLongitude) {
		this.originLongitude = originLongitude;
	}	
	
	public long getUserId() {
		return userId;
	}
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	public int getNotificationStatus() {
		return notificationStatus;
	}
	public void setNotificationStatus(int notificationStatus) {
		this.notificationStatus = notificationStatus;
	}
	
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getCost() {
		return cost;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getPassengerName() {
		return passengerName;
	}
	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}
	
	public String getPassengerPhone() {
		return passengerPhone;
	}
	public void setPassengerPhone(String passengerPhone) {
		this.passengerPhone = passengerPhone;
	}
	public int getCompanyId() {
		return companyId;
	}
	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getAuthorizedBy() {
		return authorizedBy;
	}
	public void setAuthorizedBy(String authorizedBy) {
		this.authorizedBy = authorizedBy;
	}
	public String getCostCenter() {
		return costCenter;
	}
	public void setCostCenter(String costCenter) {
		this.costCenter = costCenter;
	}
	public String getBenefitCenter() {
		return benefitCenter;
	}
	public void setBenefitCenter(String benefitCenter) {
		this.benefitCenter = benefitCenter;
	}
	
	public int getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}
	
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public int getEnableEdition() {
		return enableEdition;
	}
	public void setEnableEdition(int enableEdition) {
		this.enableEdition = enableEdition;
	}
	
	public double getTollCost() {
		return tollCost;
	}
	public void setTollCost(double tollCost) {
		this.tollCost = tollCost;
	}
	public double getParkingCost() {
		return parkingCost;
	}
	public void setParkingCost(double parkingCost) {
		this.parkingCost = parkingCost;
	}
	public double getAcCost() {
		return acCost;
	}
	public void setAcCost(double acCost) {
		this.acCost = acCost;
	}
	
	public String getPassengerEmail() {
		return passengerEmail;
	}
	public void setPassengerEmail(String passengerEmail) {
		this.passengerEmail = passengerEmail;
	}
	
	public String getProgrammedHour() {
		return programmedHour;
	}
	public void setProgrammedHour(String programmedHour) {
		this.programmedHour = programmedHour;
	}
	public String getProgrammedDate() {
		return programmedDate;
	}
	public void setProgrammedDate(String programmedDate) {
		this.programmedDate = programmedDate;
	}
	
	public int getFlagDebt() {
		return flagDebt;
	}
	public void setFlagDebt(int flagDebt) {
		this.flagDebt = flagDebt;
	}
	
	public String getArrivalDate() {
		return arrivalDate;
	}
	public void setArrivalDate(String arrivalDate) {
		this.arrivalDate = arrivalDate;
	}
	
	public int getPreviusStatus() {
		return previusStatus;
	}
	public void setPreviusStatus(int previusStatus) {
		this.previusStatus = previusStatus;
	}
	/**
	 * Gson binds fields directly, so the isHasChanged accessor name plays no part in JSON mapping.
	 */
	public boolean isHasChanged() {
		return hasChanged;
	}
	public void setHasChanged(boolean hasChanged) {
		this.hasChanged = hasChanged;
	}
	public int getPreviusFlagDebt() {
		return previusFlagDebt;
	}
	public void setPreviusFlagDebt(int previusFlagDebt) {
		this.previusFlagDebt = previusFlagDebt;
	}
	/**
	 * Returns the list held in the field, not a copy, so changes made through it show up in this
	 * Service.
	 */
	public List<Itinerary> getLstItinerary() {
		return lstItinerary;
	}
	public void setLstItinerary(List<Itinerary> lstItinerary) {
		this.lstItinerary = lstItinerary;
	}
	public String getCouponNumber() {
		return couponNumber;
	}
	public void setCouponNumber(String couponNumber) {
		this.couponNumber = couponNumber;
	}
	
	public String getScheduledDate() {
		return scheduledDate;
	}
	public void setScheduledDate(String scheduledDate) {
		this.scheduledDate = scheduledDate;
	}
	
	public int getResponsibleType() {
		return responsibleType;
	}
	public void setResponsibleType(int responsibleType) {
		this.responsibleType = responsibleType;
	}
	public int getCurrency() {
		return currency;
	}
	public void setCurrency(int currency) {
		this.currency = currency;
	}
	public String getDriverObservation() {
		return driverObservation;
	}
	public void setDriverObservation(String driverObservation) {
		this.driverObservation = driverObservation;
	}
	
	
	
	
    
}
