package com.symetix.texturetext;

/**
 * Place of one glyph in a font texture: its cell corner and width, in pixels.
 */
public class CharRegion {
	public int x;
	public int y;
	public float width;

	public CharRegion(int x, int y, float width) {
		this.x = x;
		this.y = y;
		this.width = width;
	}
}
