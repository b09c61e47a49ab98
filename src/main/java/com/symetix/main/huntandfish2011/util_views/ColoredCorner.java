/*
 * Draws a right triangle in the view's background color, with corners at top-left, top-right and
 * bottom-right, so the area below that diagonal shows through. onDraw reads the color from the
 * background drawable, keeps it in myBgColor and then sets the background to transparent, so the
 * view's own background never covers the triangle.
 */
package com.symetix.main.huntandfish2011.util_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ColoredCorner extends View {

    /**
     * Last non-zero background color read by onDraw; 0 until the first draw.
     */
    private int myBgColor = 0;

    public ColoredCorner(Context context) {
        this(context, null);
    }

    public ColoredCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable backgroundDrawable = getBackground();
        int backgroundColor = ((ColorDrawable) backgroundDrawable).getColor();
        // Color.TRANSPARENT is 0, and onDraw sets that itself just below, so a zero reading on
        // later draws reuses the stored color.
        if (backgroundColor != 0) {
            myBgColor = backgroundColor;
        }
        // clearing the view's own background, the color is kept in myBgColor
        setBackgroundColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        // drawing a transparent paint over the canvas
        Paint p = new Paint();
        p.setColor(Color.TRANSPARENT);
        canvas.drawPaint(p);
        // drawing the colored triangle in the upper right corner
        p.setColor(myBgColor);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        Point a = new Point(0, 0);
        Point b = new Point(getWidth(), 0);
        Point c = new Point(getWidth(), getHeight());
        // With no moveTo the path starts at the origin, point a; for a 100x40 view it runs (0,0),
        // (100,0), (100,40) and back to (0,0).
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.lineTo(b.x, b.y);
        path.lineTo(c.x, c.y);
        path.lineTo(a.x, a.y);
        path.close();
        canvas.drawPath(path, p);
    }
}
