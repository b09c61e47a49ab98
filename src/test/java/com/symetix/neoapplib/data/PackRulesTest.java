/*
 * Tests the data-pack check in PackUtils, the rules for the local timestamp, and the download
 * notifications. Caller implements the dialog callbacks and records which one trydownload reaches
 * and what it lists; check starts a check and waits for that record. The request parameters carry
 * the phone's stamp for each data item, and the tests vary them against the stub server's stamp to
 * see which items come back. The other tests write a TIMER file, an archive and a blank version
 * file, or post notification updates, then read back what PackUtils and DownloadNotifications
 * report.
 */
package com.symetix.neoapplib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.symetix.main.huntandfish2011.Screens;
import com.symetix.main.huntandfish2011.notifications.DownloadNotifications;
import com.symetix.neoapplib.utils.Pair;

import host.Phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

public class PackRulesTest extends Screens {

    /** Records what the check decides. */
    static class Caller implements IDownloadPackDialog {
        /**
         * Stays null until one of the three recording callbacks fires; check waits on it, so an
         * outcome reported through any other callback would time out.
         */
        String decision;
        long total;
        List<String> items = new ArrayList<>();

        public void ask_download_all_data(String uid, long totalSize, List<Pair<String, Long>> list) {
            total = totalSize;
            // Keeps only the item names, in the order given; the sizes contribute only through
            // totalSize.
            for (Pair<String, Long> p : list) items.add(p.key);
            decision = "download";
        }
        public void ask_download_pack(String uid) { decision = "pack"; }
        public void skip_download_pack(String uid, long size) { decision = "skip"; }
        public void post_download_pack(String uid, boolean loaded, List<Pair<String, Boolean>> list, int rv) { }
        public void splashLoaded() { }
        /**
         * Returns null; the notification test builds its own manager from the context instead.
         */
        public NotificationManager getNotificationManager() { return null; }
        public Context getCtx() { return RuntimeEnvironment.getApplication(); }
    }

    private static Caller check(String uid, String params) {
        Caller c = new Caller();
        // The test requires trydownload to return true; the decision arrives later through a
        // callback, which the wait below catches within 15 seconds.
        assertTrue(PackUtils.trydownload(uid, params, c));
        assertTrue(Phone.waitFor(() -> c.decision != null, 15000));
        return c;
    }

    @Test
    public void theDataCheckListsWhatTheServerHasNewer() {
        launch();
        // Stamps of 0 for every item make all six out of date, so each one is listed in this order
        // and the total size is positive.
        Caller first = check(LOCATION, "splash=0&bg_main=0&bg_other=0&settings=0&res=0&app_data=0&density=mdpi");
        assertEquals("download", first.decision);
        assertEquals(List.of("splash", "bg_main", "bg_other", "settings", "res", "app_data"), first.items);
        assertTrue(first.total > 0);

        long now = System.currentTimeMillis();
        // Reads the stub server's stamp for the location through the value start() returns, so the
        // next request can send that stamp back exactly.
        long stamp = StubServer.start().packs.stamp(LOCATION);
        // Items stamped now are not older than the server, and app_data equal to the server stamp
        // is current, so the decision is still download but the list is empty.
        Caller current = check(LOCATION, "splash=" + now + "&bg_main=" + now + "&bg_other=" + now + "&settings=" + now
                + "&res=" + now + "&app_data=" + stamp + "&density=mdpi");
        assertEquals("download", current.decision);
        assertEquals(List.of(), current.items);

        // A stamp one below the server's makes app_data the only item out of date.
        Caller newer = check(LOCATION, "splash=" + now + "&bg_main=" + now + "&bg_other=" + now + "&settings=" + now
                + "&res=" + now + "&app_data=" + (stamp - 1) + "&density=mdpi");
        assertEquals(List.of("app_data"), newer.items);

        // a required item the server does not have, or no answer at all, means nothing to download
        assertEquals("skip", check("K7QW2MZ4TB", "splash=0&bg_main=0&bg_other=0&settings=0&res=0&app_data=0&density=mdpi").decision);
        // The finally block restarts the server, so later tests still find it even if the
        // assertion fails.
        StubServer.stop();
        try {
            assertEquals("skip", check(LOCATION, "splash=0&app_data=0").decision);
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void theLocalStampIsTheNewerOfTimerAndArchive() throws Exception {
        launch();
        // Uses a location folder named Xen; its bin folder starts without a TIMER file, and the
        // first stamp read is 0.
        File bin = new File(DataSettings.getLocationsPath() + "Xen/bin");
        bin.mkdirs();
        assertEquals(0, PackUtils.getcurrenttimestamp("Xen"));
        Files.write(new File(bin, "TIMER").toPath(), "1500\n".getBytes());
        assertEquals(1500, PackUtils.getcurrenttimestamp("Xen"));
        // checktimestamp compares a given stamp with the local 1500: greater gives 1, equal gives
        // 0, smaller gives -1, and text that is not a number gives 2.
        assertEquals(1, PackUtils.checktimestamp("Xen", "1600"));
        assertEquals(0, PackUtils.checktimestamp("Xen", "1500"));
        assertEquals(-1, PackUtils.checktimestamp("Xen", "1"));
        assertEquals(2, PackUtils.checktimestamp("Xen", "x"));
        File zip = new File(DataSettings.getLocationsPath() + "Xen.mp3");
        zip.createNewFile();
        // An archive modified at 1700000, later than TIMER's 1500, wins, so the local stamp is the
        // newer of the two sources.
        zip.setLastModified(1700000);
        assertEquals(1700000, PackUtils.getcurrenttimestamp("Xen"));

        // a stored version that is not a number counts as none, so the bundled data is copied again
        File stored = new File(DataSettings.getMainDir() + "/registration/registration.version");
        // An empty version file is the case of a stored version that is not a number.
        Files.write(stored.toPath(), new byte[0]);
        // The pair's key comes back as 0 for the unusable stored version, and the file then holds
        // the bundled version 1.
        assertEquals(0L, (long) PackUtils.copyVersionedFromAssets(RuntimeEnvironment.getApplication().getAssets(), "registration.zip",
                "registration.version", DataSettings.getMainDir() + "/registration", true, -1L).key);
        assertEquals("1", new String(Files.readAllBytes(stored.toPath())).trim());
    }

    @Test
    public void downloadProgressAndRecachingShowOnTheChannel() {
        launch();
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        DownloadNotifications n = new DownloadNotifications();
        // initProgress registers the download channel, and the notifications posted by
        // updateProgress carry that channel.
        n.initProgress(ctx, nm);
        assertEquals(DownloadNotifications.NOTIFICATION_CHANNEL_ID, nm.getNotificationChannel(DownloadNotifications.NOTIFICATION_CHANNEL_ID).getId());
        // The arguments are a maximum of 200, progress of 84 and a percent of 42 for the text,
        // since 84 of 200 is 42%; the notification is posted under id 1.
        n.updateProgress(ctx, 200, 84, 42, nm);
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals(DownloadNotifications.NOTIFICATION_CHANNEL_ID, shown.getChannelId());
        assertEquals("Expo data", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Downloading: 42%", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(200, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(84, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // Recaching reuses id 1 and replaces the progress text with one ending in the count 7.
        n.updateRecaching(ctx, 7, nm);
        assertTrue(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": 7"));
    }
}
