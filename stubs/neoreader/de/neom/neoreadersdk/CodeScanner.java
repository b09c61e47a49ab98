/*
 * Stand-in of the neoreader SDK's camera code scanner (the SDK is proprietary and the camera is a
 * device that can't run here). A started scanner waits for codes; present() holds a code in front
 * of the camera, and each started scanner decodes it and hands it to its listener on the main
 * thread, as the SDK does.
 */
package de.neom.neoreadersdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CodeScanner {
    public interface OnCodeListener {
        void onCode(Code code);
    }

    private static final List<CodeScanner> started = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OnCodeListener listener;

    public CodeScanner(OnCodeListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (!started.contains(this)) started.add(this);
    }

    public void stop() {
        started.remove(this);
    }

    /** A code comes before the camera: every started scanner decodes it. */
    public static void present(final String text) {
        for (final CodeScanner scanner : started) {
            scanner.main.post(new Runnable() {
                @Override
                public void run() {
                    scanner.listener.onCode(new Code(text, null));
                }
            });
        }
    }
}
