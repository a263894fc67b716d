/*
 * Robolectric checks of what the app's manifest and resources declare. Each WeChat entry activity
 * is found by an explicit component name, must be exported, must use the translucent theme, and
 * must already be finishing once it has been created, started and resumed. The application label
 * and icon must be the R resources, and they must resolve to real values.
 */
package com.solneno.digitalmuseum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;

import com.solneno.digitalmuseum.wxapi.WXEntryActivity;
import com.solneno.digitalmuseum.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void weChatEntriesResolveStartAndFinish() {
        for (Class<? extends Activity> entry : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // The class name is built as APPLICATION_ID + ".wxapi." + the simple name, so it
            // matches the manifest only if the activity is declared under that exact name;
            // otherwise resolveActivity gives null and the next line fails with a
            // NullPointerException.
            Intent intent = new Intent().setComponent(new ComponentName(BuildConfig.APPLICATION_ID,
                    BuildConfig.APPLICATION_ID + ".wxapi." + entry.getSimpleName()));
            ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
            assertTrue(info.exported);
            assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
            // setup() runs onCreate, onStart and onResume, so this passes only if the activity
            // called finish() somewhere in that sequence.
            assertTrue(Robolectric.buildActivity(entry, intent).setup().get().isFinishing());
        }
    }

    @Test
    public void labelAndIconComeFromR() {
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals(R.string.app_name, info.labelRes);
        assertEquals("Digital Museum", app.getString(R.string.app_name));
        assertEquals(R.drawable.icon, info.icon);
        assertNotNull(app.getDrawable(R.drawable.icon));
    }
}
