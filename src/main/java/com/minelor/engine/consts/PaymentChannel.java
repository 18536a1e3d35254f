package com.minelor.engine.consts;

/**
 * How an order was paid; the number is what order_info.payment_channel stores.
 */
public enum PaymentChannel {
	GOOGLE_PLAY(0);

	private final int value;

	PaymentChannel(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public static PaymentChannel valueOf(int value) {
		for (PaymentChannel channel : values()) {
			if (channel.value == value) {
				return channel;
			}
		}
		return null;
	}
}
