/*
 * Shows the image cut to a circle. onDraw renders the normal ImageView content into an offscreen
 * ARGB_8888 bitmap, applies a cached circular mask with DST_IN so only pixels inside the circle
 * survive, then copies the result to the real canvas. The mask is built on the first draw and
 * rebuilt whenever the view's width or height no longer matches it.
 */
package com.symetix.main.huntandfish2011.util_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

	private final RectF mRect = new RectF();

	private final int mMargin;
	private final Paint mPaint;

	private BitmapShader mBitmapShader;
    private Bitmap cachedMask = null;
    private int roundSize = 0;

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mMargin = 0;
		mPaint = new Paint();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d("SPEAKERS", "ROUND SIZE CHANGED: " + w + " x " + h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// removing the view's own background
		this.setBackgroundResource(android.R.color.transparent);

		// A fresh offscreen bitmap is allocated on every draw; createBitmap rejects a zero width
		// or height, so this needs a laid-out view.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888); // this creates a MUTABLE bitmap
		Canvas tmpCanvas = new Canvas(bitmap);
		// The drawable is painted into the offscreen canvas rather than the screen, so the mask
		// below acts on the image alone.
		super.onDraw(tmpCanvas);

        // circular mask, rebuilt when the view size changes
        if (cachedMask == null || (cachedMask.getWidth() != getWidth() || cachedMask.getHeight() != getHeight())) {

            // The radius is half the shorter side: for a 200x120 view it is 60, centred at
            // (100,60), so the circle touches the top and bottom edges.
            float radius = getWidth() / 2.0f;
            roundSize = getWidth();
            if (getHeight() < getWidth()) {
                radius = getHeight()/ 2.0f;
                roundSize = getHeight();
            }

            cachedMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tmpMaskCanvas = new Canvas(cachedMask);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            tmpMaskCanvas.drawCircle(getWidth()/2, getHeight()/2, radius, paint);
        }

        // keeping only the pixels inside the circle
        Paint paint = new Paint();
        // DST_IN keeps the destination only where the mask is opaque, scaled by the mask's alpha,
        // so pixels outside the black circle become transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tmpCanvas.drawBitmap(cachedMask, 0, 0, paint);

		// Drawn at the origin with no paint; the transparent corners let whatever lies behind the
		// view show through.
		canvas.drawBitmap(bitmap, 0, 0, null);
	}

}
