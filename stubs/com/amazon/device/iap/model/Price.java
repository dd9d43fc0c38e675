// Stand-in for Amazon's in-app purchasing Price: an amount in the marketplace's currency.
package com.amazon.device.iap.model;

import java.math.BigDecimal;

public final class Price {

	private final BigDecimal value;

	public Price(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
