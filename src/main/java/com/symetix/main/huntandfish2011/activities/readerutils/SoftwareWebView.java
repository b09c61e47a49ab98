/*
 * A WebView that, on API levels above 10, switches itself to a software rendering layer in every
 * constructor, so it draws the same way whether it is built in code or inflated from XML, with or
 * without a style or the private-browsing flag.
 */
package com.symetix.main.huntandfish2011.activities.readerutils;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

public class SoftwareWebView extends WebView {

    public SoftwareWebView(Context context,
                           AttributeSet attrs,
                           int defStyle,
                           boolean privateBrowsing)
    {
        super(context, attrs, defStyle, privateBrowsing);
        // View.setLayerType only exists from API level 11, so the call is skipped on older
        // devices, which render without layer types.
        if(android.os.Build.VERSION.SDK_INT > 10) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public SoftwareWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if(android.os.Build.VERSION.SDK_INT > 10) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public SoftwareWebView(Context context)
    {
        super(context);
        if(android.os.Build.VERSION.SDK_INT > 10) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public SoftwareWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if(android.os.Build.VERSION.SDK_INT > 10) {
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

}
