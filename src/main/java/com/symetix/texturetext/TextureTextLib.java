/*
 * Renders a list of character codes into a square PNG glyph atlas and hands its layout to a native
 * holder. Font files are found under the app's files directory by lowercase name followed by a
 * dot. addFont copies a font there from assets and is the only place the shared Context is set, so
 * it must run before loadTexture. loadTexture reads the font name and size from the texture name,
 * measures the glyphs, picks a power-of-two atlas side, draws the glyphs row by row and saves the
 * PNG. It then registers the atlas natively. The remaining helpers read and write big-endian ints
 * and floats.
 */
package com.symetix.texturetext;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.apache.commons.io.IOUtils;

public class TextureTextLib {

	static {
		// Runs when the class is first used; addToTTextHolder needs this library.
		System.loadLibrary("texturetext");
	}

	/**
	 * Code 32, the space character, drawn as an extra cell after the requested characters.
	 */
	public static final int CHAR_NONE = 32;
	public static final String fontsPath = "/SymeTix/fonts/";

	/**
	 * These bound the square cell size in pixels that loadTexture accepts, not the font size
	 * passed in.
	 */
	public static final int FONT_SIZE_MIN = 6;
	public static final int FONT_SIZE_MAX = 180;

	/**
	 * Set only by addFont; loadTexture fails with false if it is still null.
	 */
	private static Context ctx;

	public static void addFont(Context ctx, AssetManager assets, String fileName, String fontName) throws IOException {
		TextureTextLib.ctx = ctx;
		String fontsDir = ctx.getFilesDir() + fontsPath;
		File dir = new File(fontsDir);
		dir.mkdirs();
		File[] fonts = dir.listFiles();
		// Lowercased because loadTexture lowercases the font part of the texture name before
		// matching.
		fontName = fontName.toLowerCase();
		System.out.println("Try copy font from assets");
		// Any existing file named fontName plus a dot stops the copy, so an earlier copy is kept
		// even if it came from another asset.
		for (int i = 0; i < fonts.length; i++) {
			if (fonts[i].getName().startsWith(fontName + ".")) {
				return;
			}
		}
		System.out.println("Copy font from assets");
		String ext = null;
		// The asset's own extension is kept, e.g. "fonts/Bold.TTF" with fontName "MyFont" becomes
		// "myfont.TTF".
		int index = fileName.lastIndexOf(".");
		if (index > -1) {
			ext = fileName.substring(index);
		} else {
			throw new IllegalArgumentException("assetName should have extention");
		}
		InputStream fontStream = assets.open(fileName);
		File destination;
		File destFolder = new File(fontsDir);
		destFolder.mkdirs();
		destination = new File(fontsDir + fontName + ext);
		if (!destination.exists()) {
			destination.createNewFile();
		}

		OutputStream out = new FileOutputStream(destination);
		try {
			IOUtils.copy(fontStream, out);
		} finally {
			out.close();
			fontStream.close();
		}
	}

	/** @return true if success; false otherwise. */
	public static boolean loadTexture(int[] chars, String textureName, long textGroup, String directory) {

		StringBuilder str = new StringBuilder();
		for (int ch : chars) {
			str.append(ch + " ");
		}
		Log.d("LOAD TEXT", str.toString() + " : " + textureName + " : " + directory);

		/* save texture */
		{
			FileOutputStream out = null;
			try {
				// The directory is appended straight to the files dir path, so it needs a leading
				// slash to form a subfolder.
				if (!directory.endsWith("/"))
					directory = directory + "/";
				new File(ctx.getFilesDir() + directory).mkdirs();
				String fileName = ctx.getFilesDir() + directory + textureName + ".png";

				// Names must look like "<font>_<n>". "Arial_1650" gives font "arial" and size
				// 1650/100 = 16; a non-numeric suffix throws and is returned as false.
				int index = textureName.lastIndexOf("_");
				if (index <= -1)
					return false;

				// This is used when no file matches; if several match, the last one listed wins.
				String fontFileName = "arial.ttf";
				String fName = textureName.substring(0, index).toLowerCase();
				int fontSize = Integer.parseInt(textureName.substring(index + 1)) / 100;

				/* search font file */
				{
					String fontsDir = ctx.getFilesDir() + fontsPath;
					File dir = new File(fontsDir);
					dir.mkdirs();
					File[] fonts = dir.listFiles();
					for (int i = 0; i < fonts.length; i++) {
						if (fonts[i].getName().startsWith(fName + ".")) {
							fontFileName = fonts[i].getName();
						}
					}
				}

				/* create bitmap */

				Typeface tf = Typeface.createFromFile(ctx.getFilesDir() + fontsPath + fontFileName);
				Paint mPaint = new Paint();

				mPaint.setAntiAlias(true);
				mPaint.setTextSize(fontSize * 2); /* twice as big */
				mPaint.setColor(0xffffffff);
				mPaint.setTypeface(tf);

				mPaint.setAntiAlias(true);
				mPaint.setSubpixelText(true);

				Paint.FontMetrics fm = mPaint.getFontMetrics();
				// The cell height spans the full top-to-bottom extent, not just ascent plus
				// descent.
				float fontHeight = (float) Math.ceil(Math.abs(fm.bottom) + Math.abs(fm.top));
				float fontAscent = (float) Math.ceil(Math.abs(fm.ascent));
				float fontDescent = (float) Math.ceil(Math.abs(fm.descent));

				// The extra slot at index chars.length holds the whitespace width.
				float[] charsWidth = new float[chars.length + 1];

				float maxCharWidth = 0;
				int widthCounter = 0;
				char[] charBuffer = new char[2];
				float[] widthBuffer = new float[2];

				/* get width for each char */
				for (int i = 0; i < chars.length; i++) {

					// The cast keeps only the low 16 bits, so code points above 0xFFFF do not draw
					// as themselves.
					charBuffer[0] = (char) chars[i];
					mPaint.getTextWidths(charBuffer, 0, 1, widthBuffer);

					charsWidth[widthCounter++] = widthBuffer[0];

					if (widthBuffer[0] > maxCharWidth)
						maxCharWidth = widthBuffer[0];
				}

				/* compute for whitespace */
				charBuffer[0] = CHAR_NONE;
				widthBuffer = new float[2];
				mPaint.getTextWidths(charBuffer, 0, 1, widthBuffer); // CHAR_NONE
				float whitespaceWidth = widthBuffer[0];
				charsWidth[widthCounter++] = widthBuffer[0];

				// Widest glyph plus 4 px, leaving 2 px padding on each side; height is padded the
				// same way.
				int size = whitespaceWidth > maxCharWidth ? (int) whitespaceWidth + 4 : (int) maxCharWidth + 4;
				int height = (int) fontHeight + 4;

				/* make char size a square */
				int cellSize = size > height ? size : height;
				// cellSize is used only for this check and the grid estimate; drawing steps by
				// size across and by height down.
				if (cellSize < FONT_SIZE_MIN || cellSize > FONT_SIZE_MAX) {

					return false;
				}
				int textureSize = 512;

				// Estimates the side of a square grid, rounded up so that every row fits. For
				// example, 100 chars with 24 px cells gives 24*10 = 240, which picks a 256 texture,
				// and 15 chars with 40 px cells gives 40*4 = 160, which picks 256. The size is capped
				// at 2048.
				int totalWidth = cellSize
						* (int) Math.ceil(Math.sqrt(chars.length));

				// The side is the smallest power of two from 32 up that covers totalWidth,
				// otherwise 2048.
				if (totalWidth <= 32) {
					textureSize = 32;
				} else if (totalWidth <= 64) {
					textureSize = 64;
				} else if (totalWidth <= 128) {
					textureSize = 128;
				} else if (totalWidth <= 256) {
					textureSize = 256;
				} else if (totalWidth <= 512) {
					textureSize = 512;
				} else if (totalWidth <= 1024) {
					textureSize = 1024;
				} else {
					textureSize = 2048;
				}
				System.out.println("TEXTURE SIZE: " + textureSize);
				// RGB_565 has no alpha, so the glyphs end up white on black.
				Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(bitmap);
				bitmap.eraseColor(0x00000000);

				/* characters uv placer */
				int uvCount = textureSize / size;

				/* number of rows */
				int uvCountY = (int) Math.ceil((float) chars.length / (float) uvCount);

				float curX = 2;
				// The baseline sits so that descenders end 2 px above the bottom of the first row.
				float curY = height - 1 - fontDescent - 2;

				int x = 2;
				int y = 2;

				/* fill uv mapping */
				CharRegion[] charRegions = new CharRegion[chars.length];

				/* draw per letter and get uv */
				for (int i = 0; i < chars.length; i++) {
					charBuffer[0] = (char) chars[i];
					canvas.drawText(charBuffer, 0, 1, curX, curY, mPaint);
					// A region stores the cell's top-left corner and the glyph width plus padding,
					// not the cell width.
					charRegions[i] = new CharRegion(x, y, charsWidth[i] + 4);
					curX += size;
					x += size;

					// This wraps when the next cell would pass the edge. With size 24 and a 256
					// texture, curX after ten cells is 242, and 242+22 > 256, so each row holds
					// ten.
					if (curX + size - 2 > textureSize) {
						curY += height;
						y += height;
						curX = 2;
						x = 2;
					}
				}

				/* draw whitespace */
				charBuffer[0] = CHAR_NONE;
				// The space is drawn in the cell after the last character; no CharRegion is
				// recorded for it.
				canvas.drawText(charBuffer, 0, 1, curX, curY, mPaint);

				out = new FileOutputStream(fileName);
				boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				// The bitmap is freed before registration; the native side receives only the file
				// path.
				bitmap.recycle();
				bitmap = null;
				if (success) {
					out.flush();
					out.close();

					// The width size is passed as the char size, not the square cellSize.
					addToTTextHolder(textGroup,
							fName,
							fontSize,
							fileName,
							fontHeight,
							size,
							height,
							textureSize,
							chars,
							charRegions);

					System.out.println("Successfully saved to: " + fileName);
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				// Any failure, including a missing Context or font file, is reported as false.
				e.printStackTrace();
				return false;
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						// A return in finally overrides an earlier true, so a failed close yields
						// false.
						return false;
					}
				}
			}
		}
	}

	/** read integer */
	public static final int readInt(InputStream in) throws IOException {
		byte[] buffer = new byte[4];
		// readFully throws EOFException if fewer than four bytes remain.
		IOUtils.readFully(in, buffer);

		// Assembles the bytes big-endian, the order writeInt uses.
		return ((buffer[0] & 0xFF) << 24)
				| ((buffer[1] & 0xFF) << 16)
				| ((buffer[2] & 0xFF) << 8)
				| ((buffer[3] & 0xFF));
	}

	/** read float */
	public static final float readFloat(InputStream in) throws IOException {
		byte[] buffer = new byte[4];
		IOUtils.readFully(in, buffer);

		// ByteBuffer defaults to big-endian, matching writeFloat.
		ByteBuffer buf = ByteBuffer.wrap(buffer);
		return buf.getFloat();
	}

	/** write integer */
	public static final void writeInt(int v, OutputStream out) throws IOException {
		byte[] bytes = new byte[4];
		// Writes big-endian: 258 becomes the bytes 00 00 01 02.
		bytes[0] = (byte) (v >> 24);
		bytes[1] = (byte) (v >> 16);
		bytes[2] = (byte) (v >> 8);
		bytes[3] = (byte) (v);
		out.write(bytes);
	}

	/** write float */
	public static final void writeFloat(float v, OutputStream out) throws IOException {
		byte[] bytes = ByteBuffer.allocate(4).putFloat(v).array();
		out.write(bytes);
	}

	/**
	 * loadTexture ignores the returned handle; charRegions[i] lines up with chars[i].
	 */
	public static native long addToTTextHolder(long holderID,
												String fontName,
												int fontSize,
												String texturePath,
												float fontHeight,
												int charSize,
												int charHeight,
												int textureSize,
												int[] chars,
												CharRegion[] charRegions);
}
