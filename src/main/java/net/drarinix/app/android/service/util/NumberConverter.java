package net.drarinix.app.android.service.util;

public final class NumberConverter {

	private NumberConverter() {
	}

	/**
	 * The number that the string stands for, or 0 where it stands for none.
	 */
	public static double convertStringToDouble(final String value) {
		try {
			return Double.parseDouble(value);
		} catch (final NumberFormatException e) {
			return 0;
		}
	}
}
