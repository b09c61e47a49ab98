/*
 * Stand-in of the native renderer's map view. It draws the current floor's destinations of the
 * attached map as plain boxes (map space is 1000 x 1000, scaled to the view) and hands a tap on a
 * destination on to MapManager.bubbleClicked, as the native renderer does.
 */
package com.symetix.neomapplib.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.symetix.neomapplib.data.MapManager;

public class GL2JNIView extends View {
    private static final float MAP_SIZE = 1000f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GL2JNIView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(236, 239, 241));
    }

    public View.OnTouchListener getTouchListender() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int dest = destAt(event.getX() * MAP_SIZE / v.getWidth(), event.getY() * MAP_SIZE / v.getHeight());
                    if (dest >= 0) {
                        MapManager.bubbleClicked(String.valueOf(dest));
                    }
                }
                return true;
            }
        };
    }

    private int destAt(float x, float y) {
        int[] d = GL2JNILib.getFloorDests(MapManager.getMapDataPointer());
        for (int i = 0; i + 4 < d.length; i += 5) {
            if (x >= d[i + 1] && x < d[i + 1] + d[i + 3] && y >= d[i + 2] && y < d[i + 2] + d[i + 4]) {
                return d[i];
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] d = GL2JNILib.getFloorDests(MapManager.getMapDataPointer());
        float sx = getWidth() / MAP_SIZE;
        float sy = getHeight() / MAP_SIZE;
        for (int i = 0; i + 4 < d.length; i += 5) {
            paint.setColor(Color.rgb(21, 101, 192));
            canvas.drawRect(d[i + 1] * sx, d[i + 2] * sy, (d[i + 1] + d[i + 3]) * sx, (d[i + 2] + d[i + 4]) * sy, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(32);
            canvas.drawText(String.valueOf(d[i]), d[i + 1] * sx + 8, d[i + 2] * sy + 40, paint);
        }
    }
}
