package com.bellarex.psjoy.util;

public final class AngleUtil {

	/**
	 * Calculate the angle between the x-axis and the position of the axes.
	 * 
	 * @param axisX the x-axis
	 * @param axisY the y-axis
	 * @return the angle
	 */
	public static double angleDegrees(double axisX, double axisY) {
		// For example, (-1, 1) gives -45 + 180 = 135. An axisX of 0 with nonzero axisY gives 90 or
		// 270.
		double angle = Math.toDegrees(Math.atan(axisY / axisX));
		if ((axisX < 0 && axisY >= 0) || (axisX < 0 && axisY < 0)) {
			angle += 180;
		} else if (axisX >= 0 && axisY < 0) {
			angle += 360;
		}
		return angle;
	}

}
