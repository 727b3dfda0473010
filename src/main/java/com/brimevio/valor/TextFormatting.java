package com.brimevio.valor;

/**
 * Text helpers for numbers and names shown on screen.
 */
public class TextFormatting {

	/**
	 * Puts a comma between each group of three digits of the whole part: "1234567" gives
	 * "1,234,567", "-12500" gives "-12,500" and "1234.5" gives "1,234.5". Text that is not a
	 * number comes back unchanged, as does null.
	 */
	public static String addCommaForThousands(String number) {
		if (number == null || !number.matches("[+-]?\\d+(\\.\\d*)?")) {
			return number;
		}

		int start = (number.charAt(0) == '+' || number.charAt(0) == '-') ? 1 : 0;
		int point = number.indexOf('.');
		int end = (point < 0) ? number.length() : point;

		StringBuilder result = new StringBuilder(number.length() + (end - start) / 3);
		result.append(number, 0, start);
		for (int i = start; i < end; i++) {
			// A comma goes before every digit that has a multiple of three digits after it.
			if (i > start && (end - i) % 3 == 0) {
				result.append(',');
			}
			result.append(number.charAt(i));
		}
		result.append(number, end, number.length());
		return result.toString();
	}

	/**
	 * Cuts text longer than maxLength to its first maxLength characters followed by "...".
	 * Shorter text and null come back unchanged.
	 */
	public static String truncateString(String text, int maxLength) {
		if (text == null || text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, maxLength) + "...";
	}
}
