/*
 * Holds one order's details as immutable values set once in the constructor and read back through
 * getters. A few has/is methods turn raw values into yes/no answers: null or whitespace-only text,
 * a non-positive time and a negative distance all count as missing.
 */
package org.quavilia.taxi42.mobile.driver.ui;

public class OrderInfoData {

	private final int orderId;

	private final boolean light;

	private final String addrFrom;

	private final String addrTo;

	private final int serviceOverprice;

	private final int bonusesCount;

	private final int carTypeId;

	private final int cargoTypeId;

	private final String cargoName;

	private final String orderComment;

	private final int creditMode;

	private final int price;

	private final int overPrice;

	/**
	 * A value above zero marks the order as set for a given time (see isOnDateTime). Zero or below
	 * means no time was set.
	 */
	private final long workDateTime;

	private final boolean lightning;
	
	/**
	 * Any negative value means no distance is known, as read by hasOrderDistance.
	 */
	private final double orderDistance;
	
	public OrderInfoData(int orderId, boolean light, String addrFrom, String addrTo, int serviceOverprice,
			int bonusesCount, int carTypeId, int cargoTypeId, String cargoName, String orderComment, int creditMode,
			int price, int overPrice, long workDateTime, boolean lightning, double orderDistance) {
		super();
		this.orderId = orderId;
		this.light = light;
		this.addrFrom = addrFrom;
		this.addrTo = addrTo;
		this.serviceOverprice = serviceOverprice;
		this.bonusesCount = bonusesCount;
		this.carTypeId = carTypeId;
		this.cargoTypeId = cargoTypeId;
		this.cargoName = cargoName;
		this.orderComment = orderComment;
		this.creditMode = creditMode;
		this.price = price;
		this.overPrice = overPrice;
		this.workDateTime = workDateTime;
		this.lightning = lightning;
		this.orderDistance = orderDistance;
	}

	public int getOrderId() {
		return orderId;
	}

	public boolean isLight() {
		return light;
	}

	public String getAddrFrom() {
		return addrFrom;
	}

	public String getAddrTo() {
		return addrTo;
	}

	public int getServiceOverprice() {
		return serviceOverprice;
	}

	public int getBonusesCount() {
		return bonusesCount;
	}

	public int getCarTypeId() {
		return carTypeId;
	}

	public int getCargoTypeId() {
		return cargoTypeId;
	}

	public String getCargoName() {
		return cargoName;
	}

	public String getOrderComment() {
		return orderComment;
	}

	public int getCreditMode() {
		return creditMode;
	}

	public int getPrice() {
		return price;
	}

	/**
	 * Trimming makes an address of only spaces count as absent, so "  " gives false just as null
	 * does.
	 */
	public boolean hasAddrFrom() {
		return addrFrom != null && !addrFrom.trim().isEmpty();
	}

	public boolean hasAddrTo() {
		return addrTo != null && !addrTo.trim().isEmpty();
	}

	public long getWorkDateTime() {
		return workDateTime;
	}

	/**
	 * For example, 0 gives false and any positive timestamp gives true.
	 */
	public boolean isOnDateTime() {
		return workDateTime > 0;
	}

	public int getOverPrice() {
		return overPrice;
	}

	/**
	 * Same blank test as the address checks: a comment of only spaces or line breaks is treated as
	 * no comment.
	 */
	public boolean hasOrderComment() {
		return orderComment != null && !orderComment.trim().isEmpty();
	}

	public boolean hasLightning() {
		return lightning;
	}

	public double getOrderDistance() {
		return orderDistance;
	}

	/**
	 * The comparison is inclusive, so a distance of 0.0 returns true and only negative values such
	 * as -1.0 return false.
	 */
	public boolean hasOrderDistance() {
		return orderDistance >= 0;
	}	
}
