package com.symetix.neoapplib.db;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * интерфейс получения рисунков по пути
 *
 */
public interface IGetter {

    /**
     * Interface fields are implicitly public static final, so both are always null and cannot hold
     * per-implementation state.
     */
    String path = null;  /// путь к файлу с рисунком
    Resources res = null;/// ресурсы приложения



    /**
     * Возвращение Bitmap по пути
     * @param path путь к файлу
     * @return Bitmap
     */
    Bitmap getBitmap(String path);

    /**
     * Drawable counterpart of getBitmap for the same path.
     */
    Drawable getDrawable(String path);
}
