/*
 * Holds the facts of one store order as plain fields, each with a getter and a setter. Nothing is
 * checked, derived or linked between fields, so every field stays null or false until a caller
 * sets it. Both dates are kept as strings in whatever form the caller passes.
 */
package com.minelor.engine.utils.store;

import com.minelor.engine.consts.PaymentChannel;

public class OrderInfo {
	private String orderId;
	private String itemId;
	private String userName;
	private PaymentChannel paymentChannel;
	private String itemName;
	private String serialNum;
	/**
	 * succeeded and closed are separate flags, both false on a new object, and the class ties
	 * neither to the other nor to closeDate.
	 */
	private boolean succeeded;
	private boolean closed;
	private String createDate;
	private String closeDate;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}

	public void setPaymentChannel(PaymentChannel paymentChannel) {
		this.paymentChannel = paymentChannel;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}
}
