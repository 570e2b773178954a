/*
 * Starts the app through its launcher intent and lets the splash screen run for three seconds of
 * main-looper time. It then checks that the splash started ActivityMain and opens that screen with
 * the intent it was given. On ActivityMain it clicks navigation children 1, 2 and 0, and after
 * each click checks that only the fragment of the matching tab class is visible.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.app.android.concentrated.transportation.views.activities.ActivityMain;
import com.app.android.concentrated.transportation.views.fragments.MainHome;
import com.app.android.concentrated.transportation.views.fragments.MainMall;
import com.app.android.concentrated.transportation.views.fragments.MainMine;
import com.app.android.concentrated.transportation.views.widgets.navigation.MyNavigationLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class LaunchTest extends AppTest {

    @Test
    public void launcherReachesMainAndSwitchesTabs() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is read from the package manager's launch intent, so the test follows
        // whichever activity the manifest marks as the entry point.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // idleFor moves the paused main looper's clock forward by three seconds, so the splash's
        // delayed work runs before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());

        FragmentActivity main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        MyNavigationLayout navigation = main.findViewById(R.id.mainNavigation);
        Class<?>[] tabs = {MainHome.class, MainMall.class, MainMine.class};
        // The same index picks both the navigation child and the expected class in tabs, so child
        // order in the layout must match the tabs array; ending on 0 checks the way back to the
        // home tab.
        for (int i : new int[]{1, 2, 0}) {
            navigation.getChildAt(i).performClick();
            // Runs the queued fragment transactions so that visibility is checked after the
            // switch, not before it.
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
                assertEquals(tabs[i] == fragment.getClass(), fragment.isVisible());
            }
        }
        // Three fragments after visiting every tab shows each tab's fragment is reused on return
        // instead of being added again.
        assertTrue(main.getSupportFragmentManager().getFragments().size() == 3);
    }
}
