/*
 * Shows an image in an ImageView, either from a local file under a base directory or, for http and
 * https addresses, through a Universal Image Loader with stored options. Local files get an "@2x"
 * retry and a fallback to a default drawable. A false result means nothing could be set.
 */
package com.symetix.neoapplib.controls.viewdata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class UniImageDisplayer implements IImageDisplayer {
	/**
	 * Base prefix joined to relative paths by plain concatenation, so it needs its own trailing
	 * separator. When it is null, every path goes to the loader.
	 */
	private String path;
	private ImageLoader loader;
	private DisplayImageOptions options;
	/**
	 * Drawable resource id used when no local image is available; a negative value disables the
	 * fallback.
	 */
	private int default_img;

	public UniImageDisplayer(
			String path,
			ImageLoader loader,
			DisplayImageOptions options,
			int default_img)
				{
		this.path = path;
		this.loader = loader;
		this.options = options;
		this.default_img = default_img;
	}

	@Override
	public boolean displayImage(String path, ImageView imageView) {
		Log.d("DISPLAYER", "DISPLAY IMAGE: " + path + " " + this.path);
		if(
				(this.path != null) &&
				!path.startsWith("http://") &&
				!path.startsWith("https://")
		) {
			if( path.trim().length() == 0 )
			{
				if(default_img > -1)
					imageView.setImageResource(default_img);
				else
					return false;
			} else {
				// These checks only write log lines and do not affect what is displayed.
				File check_path = new File("/storage/emulated/0/SymeTix/com.symetix.main.dentalsalon/locations/NEEZ1GOMALru/data/icons");
				Log.d("DISPLAYER", "EXISTS PATH: " + check_path.exists() + " : " + check_path.isDirectory());
				File check_chd = new File("/storage/emulated/0/SymeTix/com.symetix.main.dentalsalon/locations/NEEZ1GOMALru/data");
				Log.d("DISPLAYER", "PATHS: " + check_chd.exists());
				if (check_chd.exists()) {
					File[] fi = check_chd.listFiles();
					if (fi != null)
						for (int i = 0; i < fi.length; i++)
							Log.d("DISPLAYER", "PATHS CH: " + fi[i].getAbsolutePath());
				}

				BitmapFactory.Options options = new BitmapFactory.Options();

				Bitmap map = BitmapFactory.decodeFile(this.path + path, options);

				Log.d("DISPLAYER", "DISPLAY BITMAP: " + this.path + path + "  :  " + map);
				// fall back to the high-resolution "@2x" variant of the file
				if (map == null) {
					int offset = path.lastIndexOf(".");
					if (offset > 0)
						map = BitmapFactory.decodeFile(this.path + path.substring(0, offset) + "@2x" + path.substring(offset), new BitmapFactory.Options());
				}

				if (map != null) {
					imageView.setImageBitmap(map);
				} else {
					if(default_img > -1)
						imageView.setImageResource(default_img);
					else
						return false;
				}
			}
		} else {
			Log.d("DISPLAYER", "DISPLAY FROM INET");
			// Returns true as soon as the request is handed to the loader, before it is known
			// whether the image loads.
			loader.displayImage(path, imageView, options);
		}
		return true;
	}
}
