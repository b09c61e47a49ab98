/*
 * Callbacks for a data-pack download flow: prompts for all data or one tagged pack, skip and
 * completion reports, a splash-loaded signal, plus access to a notification manager and context.
 */
package com.symetix.neoapplib.data;

import android.app.NotificationManager;
import android.content.Context;

import com.symetix.neoapplib.utils.Pair;

import java.util.List;

public interface IDownloadPackDialog {
    void ask_download_all_data(String text, long totalSize, List<Pair<String,Long>> list);
    void ask_download_pack(String tag);
    void skip_download_pack(String tag, long packSize);
    void post_download_pack(String tag, boolean overall, List<Pair<String, Boolean>> congratulations, int notificationId);
    void splashLoaded();
    NotificationManager getNotificationManager();
    Context getCtx();
}
