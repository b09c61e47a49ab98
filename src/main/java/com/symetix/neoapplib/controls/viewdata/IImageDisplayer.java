/*
 * Shows a path's image in an ImageView and reports success to the caller.
 */
package com.symetix.neoapplib.controls.viewdata;

import android.widget.ImageView;

public interface IImageDisplayer {
  boolean displayImage(String path, ImageView imageView);
}
