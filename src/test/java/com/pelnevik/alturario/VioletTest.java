/*
 * Checks that, while a package with a listed name is installed, each guarded button on the tabbed
 * screen and on the classic MainActivity opens VioletActivity in place of its own screen. It first
 * calls buy(DIQUE, "d", true), then clicks four buttons on each screen and reads the eight started
 * intents back in click order.
 */
package com.pelnevik.alturario;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VioletTest extends ScreenTest {


    @Test
    public void freedomInstalledOpensVioletInPlaceOfGuardedScreens() throws Exception {
        // Registered with the shadow package manager so that the app's installed-package lookup
        // finds it.
        PackageInfo freedom = new PackageInfo();
        freedom.packageName = "cc.madkite.freedom";
        freedom.applicationInfo = new ApplicationInfo();
        freedom.applicationInfo.packageName = freedom.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(freedom);

        ActivityController<TabStationActivity> main = mainScreen();
        TabStationActivity tabs = main.get();
        buy(DIQUE, "d", true);
        DiqueStationFragment station = child(tabs, 0, R.id.fragment);
        station.mAlturaRioView.mConfigButton.performClick();
        for (int button : new int[]{R.id.buttonPhoto, R.id.buttonChart, R.id.buttonProno}) tabs.findViewById(button).performClick();
        MainActivity classic = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int button : new int[]{R.id.buttonConfig, R.id.buttonPhoto, R.id.buttonChart, R.id.buttonProno}) classic.findViewById(button).performClick();

        Intent intent = null;
        // The first four intents come from the tabbed screen (config plus three buttons), and the
        // next four from the classic one.
        for (int i = 0; i < 8; i++) {
            intent = shadowOf(i < 4 ? tabs : classic).getNextStartedActivity();
            assertEquals(VioletActivity.class.getName(), intent.getComponent().getClassName());
        }
        // The last intent opens VioletActivity, whose layout holds progressBar3.
        assertNotNull(Robolectric.buildActivity(VioletActivity.class, intent).setup().get().findViewById(R.id.progressBar3));
        main.pause().stop();
    }
}
