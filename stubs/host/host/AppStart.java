/*
 * The start of the app on the phone stand-in (see Phone): the launcher is created and resumed, the
 * looper runs past the splash, and what the screen then shows is printed. Run it with
 * mvn -q test -Dtest=AppStart (the README's start command).
 */
package host;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.symetix.main.huntandfish2011.MainActivity;
import com.symetix.main.huntandfish2011.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Phone.boot();
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.pass(3000);
        Toolbar toolbar = launcher.findViewById(R.id.my_toolbar);
        TabLayout tabs = launcher.findViewById(R.id.sliding_tabs);
        StringBuilder screen = new StringBuilder("\n=== " + launcher.getClass().getName() + " ===\n");
        screen.append("Toolbar: ").append(toolbar.getTitle()).append('\n');
        for (int i = 0; i < tabs.getTabCount(); i++) {
            screen.append("Tab: ").append(tabs.getTabAt(i).getText())
                    .append(tabs.getSelectedTabPosition() == i ? "  (selected)" : "").append('\n');
        }
        System.out.println(screen);
    }
}
