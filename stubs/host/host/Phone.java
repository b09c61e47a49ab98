/*
 * Stand-in of the phone that hosts the app under Robolectric: what the device and its system do
 * and the app relies on, and no more. External storage is mounted as on a phone with a card, the
 * app's server stand-in is running (StubServer, in this JVM), and the main looper is run the way a
 * phone runs it, while background work goes on in real threads.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

import server.StubServer;

public class Phone {

    /** Powers the phone on: card mounted, network reaching the server stand-in. */
    public static StubServer boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return StubServer.start();
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the frames that a drawn screen runs for the given time: the view's scroll animations
     * (such as a drawer sliding open) advance as they do when the phone draws it.
     */
    public static void frames(View view, long millis) {
        for (long t = 0; t < millis; t += 16) {
            pass(16);
            view.computeScroll();
        }
    }

    /**
     * Runs the main looper, and lets its clock advance, until the condition holds or the timeout
     * (in real time) ends; returns whether it holds.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
