package it.csp.temporalert;

/**
 * Small static helpers: coordinate rounding and "HH:mm" time windows.
 */
public class Utils {

	/**
	 * Rounds a coordinate in degrees to the nearest multiple of 0.0045 degrees (about 500 m of
	 * latitude), the same step for latitude and longitude. The multiple is built from whole
	 * ten-thousandths, so the result prints with at most four decimals.
	 */
	public static double roundCoordTo500m(double coord) {
		return Math.round(coord / 0.0045) * 45 / 10000.0;
	}

	/**
	 * Start, end and now are zero-padded 24-hour "HH:mm" strings, so they compare as text. True
	 * when now is from start (included) to end (excluded); a window with start after end crosses
	 * midnight, and equal start and end give an empty window.
	 */
	public static boolean isTimeBetweenTwoTime(String start, String end, String now) {
		if (start.compareTo(end) <= 0)
			return now.compareTo(start) >= 0 && now.compareTo(end) < 0;
		else
			return now.compareTo(start) >= 0 || now.compareTo(end) < 0;
	}
}
