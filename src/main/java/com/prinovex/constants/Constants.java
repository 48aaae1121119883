package com.prinovex.constants;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats shared by the screens. currencyFormat shows whole US dollars, e.g. "$250,000",
 * which the screens parse back by stripping "$" and ",".
 */
public class Constants {
	public static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
	public static final NumberFormat numberFormat = NumberFormat.getIntegerInstance(Locale.US);

	static {
		// Without this the US format shows cents, for example "$250,000.00". The screens' "$" and
		// "," stripping would then leave a decimal point.
		currencyFormat.setMaximumFractionDigits(0);
	}
}
