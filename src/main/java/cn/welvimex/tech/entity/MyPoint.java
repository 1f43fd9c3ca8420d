/*
 * Mutable x, y pixel pair, both zero until set; ElectronWriteName keeps the sign tip's corners in
 * it.
 */
package cn.welvimex.tech.entity;

/**
 * A point in pixels.
 */
public class MyPoint {
	private int pointX;
	private int pointY;

	public int getPointX() {
		return pointX;
	}

	public void setPointX(int pointX) {
		this.pointX = pointX;
	}

	public int getPointY() {
		return pointY;
	}

	public void setPointY(int pointY) {
		this.pointY = pointY;
	}
}
