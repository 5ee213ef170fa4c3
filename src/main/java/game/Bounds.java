/*
 * Plain mutable holder for the four integer edges of a rectangle.
 */
package game;

public class Bounds {
	public int left, top, right, bottom;

	public Bounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

}
