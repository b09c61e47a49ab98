/*
 * Draws a destination's label bubble into a bitmap, saves it as a PNG in the temp directory and
 * registers it as a native sprite. initBubble must run first, since addSprite reads the four
 * bitmaps and metrics it stores; MapManager calls it after a map loads. The bubble is laid out as
 * left cap, background columns, centered anchor, background columns, right cap, with the label
 * drawn twice for a shadow, inside a bitmap padded to power-of-two sides.
 */
package com.symetix.neomapplib.sprites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;

import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neomapplib.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * set of api to generate dest bubbles
 */


public class MapBubble {
    /**
     * Shared by every addSprite call and set together by initBubble.
     */
    static DisplayMetrics metrics;
    static Bitmap bubbleAnchor = null;
    static Bitmap bubbleBackground = null;
    static Bitmap bubbleLeft = null;
    static Bitmap bubbleRight = null;

    static public void initBubble(final Context ctx) {
        bubbleAnchor = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bubble_anchor);
        bubbleBackground = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bubble_background);
        bubbleLeft = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bubble_left);
        bubbleRight = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bubble_right);
        metrics = ctx.getResources().getDisplayMetrics();
    }

    /**
     * The file and sprite name are keyed by dest, so a second call for the same dest overwrites
     * the earlier PNG.
     */
    static public void addSprite(final int dest, final int offsetX, final int offsetY, final int layer, final int texHandle, final String label) throws Exception {

        if (texHandle < 1) {
            throw new Exception("Invalid texture Id");
        }
        Log.d("MY", "Add Sprite with texture: " + texHandle);

        final int width;
        final int height;
        final Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);


        Log.d("MY", "bubbleAnchor: " + bubbleAnchor.getWidth());
        // Text size steps down with anchor width: above 82 gives 39, above 62 gives 30, above 32
        // gives 22 except exactly 41, which gives 15, as does 32 or less.
        if (bubbleAnchor.getWidth() > 82) {
            paint.setTextSize(39);
            Log.d("MY", "settextsize: 39");
        } else if (bubbleAnchor.getWidth() > 62) {
            paint.setTextSize(30);
            Log.d("MY", "settextsize: 30");
        } else if (bubbleAnchor.getWidth() > 32) {
            if (bubbleAnchor.getWidth() != 41) {
                paint.setTextSize(22);
                Log.d("MY", "settextsize: 22");
            } else {
                paint.setTextSize(15);
                Log.d("MY", "settextsize: 15");
            }
        } else {
            paint.setTextSize(15);
        }

        final int textwidth = (int) paint.measureText(label);
        final int space = (int) paint.getFontSpacing();
        // The center is at least as wide as the anchor: text 120 with anchor 60 gives 120, text 40
        // gives 60.
        final int centerpiecewidth = (textwidth < bubbleAnchor.getWidth()) ? bubbleAnchor.getWidth() : textwidth;
        // Each 1 is a one-pixel gap beside the center; caps of 20 and a center of 120 give 162.
        final int totalWidth = bubbleLeft.getWidth() + 1 + centerpiecewidth + 1 + bubbleRight.getWidth();
        final int totalHeight = bubbleAnchor.getHeight();
        Log.d("BUBBLE", "BUBBLE DPI: " + metrics.xdpi + "x" + metrics.ydpi);
        // texture size must be a power of two
        width = roundUpPower2(totalWidth);
        height = roundUpPower2(totalHeight);

        final Bitmap bmp = Bitmap.createBitmap(width, height, conf);
        final Canvas canvas = new Canvas(bmp);
        // Cleared to transparent so the padding past totalWidth and totalHeight shows nothing.
        bmp.eraseColor(0);

        //background
        canvas.drawBitmap(bubbleLeft, 0, 0, paint);
        // Placed from totalWidth, not the padded width, so the padding stays on the right.
        canvas.drawBitmap(bubbleRight, totalWidth - bubbleRight.getWidth(), 0, paint);
        canvas.drawBitmap(bubbleAnchor, (totalWidth - bubbleAnchor.getWidth()) / 2, 0, paint);
        // Fills from the left cap to the anchor one column at a time; with caps 20, total 162 and
        // anchor 60 this runs x=20 to 50.
        for (int i = bubbleLeft.getWidth(); i < (totalWidth - bubbleAnchor.getWidth()) / 2; i++) {
            canvas.drawBitmap(bubbleBackground, i, 0, paint);
        }
        // Same fill from the anchor's right edge, 111 in that example, up to the right cap at 142.
        for (int i = (totalWidth - bubbleAnchor.getWidth()) / 2 + bubbleAnchor.getWidth(); i < totalWidth - bubbleRight.getWidth(); i++) {
            canvas.drawBitmap(bubbleBackground, i, 0, paint);
        }

        // black shadow one pixel off, then the white label on top
        paint.setColor(Color.BLACK);
        // y centers in the top 45/57 of the cap height and adds font spacing: height 57, size 22,
        // spacing 26 gives (45-22-10)/2+26 = 32, here 33 for the shadow.
        canvas.drawText(label, 0 + bubbleRight.getWidth() + 1 + 1, (((bubbleRight.getHeight() * 45) / 57) - (int) paint.getTextSize() - 10) / 2 + space + 1, paint);
        paint.setColor(Color.WHITE);
        Log.d("BUBBLE", "BUBBLE TEXT SIZE: " + paint.getTextSize());
        canvas.drawText(label, 0 + bubbleRight.getWidth() + 1, (((bubbleRight.getHeight() * 45) / 57) - (int) paint.getTextSize() - 10) / 2 + space, paint);

        // A failed write is only logged; the native call still gets this path.
        final String bubblePath = DataSettings.getTempDir() + "bubble-dest" + dest + ".png";
        try {
            final FileOutputStream out = new FileOutputStream(bubblePath);
            // PNG is lossless, so the quality argument of 1 does not change the pixels.
            bmp.compress(Bitmap.CompressFormat.PNG, 1, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bmp.recycle();
        // Passes both the padded texture size and the real bubble box size.
        addSprite(layer, "bubble-dest" + dest, bubblePath, texHandle, width, height, totalWidth, totalHeight, offsetX, offsetY);
    }

    /**
     * Spreads the highest set bit into all lower bits and adds one: 162 becomes 161, then 255,
     * then 256, while an exact power such as 64 stays 64; expects a positive input.
     */
    private static int roundUpPower2(int posNum) {
        int power2 = posNum - 1;
        power2 |= power2 >> 1;
        power2 |= power2 >> 2;
        power2 |= power2 >> 4;
        power2 |= power2 >> 8;
        return (power2 | (power2 >> 16)) + 1;
    }

    public static native void addSprite(int layer, String ext_url, String path, int texHandle, int width, int height, int box_w, int box_h, int offsetX, int offsetY);
}
