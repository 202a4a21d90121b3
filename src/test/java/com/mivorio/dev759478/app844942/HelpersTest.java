package com.mivorio.dev759478.app844942;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void timeFormatGivesMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        assertEquals("1:05", TimeFormat.format(65432));
        assertEquals("60:00", TimeFormat.format(3600000));
    }

    @Test
    public void blinkHelperTicksOnTheMainLooperUntilStopped() {
        final int[] ticks = {0};
        BlinkHelper blinker = new BlinkHelper(new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blinker.start();
        blinker.start(); // a second start keeps one series of ticks
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
        blinker.stop();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }

    @Test
    public void themeUtilsReadsTheAppTheme() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(activity, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        assertEquals(0, ThemeUtils.resolveResourceId(activity, R.attr.heightRatio));

        Context toolbar = ThemeUtils.getThemedContext(activity, toolbarTheme);
        int active = ThemeUtils.getTextColor(toolbar);
        assertEquals(activity.getResources().getColor(R.color.primary_text_default_material_dark), active);
        int inactive = ThemeUtils.getInactiveColor(toolbar, active);
        assertEquals(active & 0xffffff, inactive & 0xffffff);
        assertTrue(Color.alpha(inactive) < Color.alpha(active));

        assertEquals(activity.getResources().getColor(R.color.primary_material_dark),
                ThemeUtils.resolveColor(activity, R.attr.colorPrimary));
    }

    @Test
    public void appThemeResolverGivesTheAppName() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        assertEquals("Mivorio Audio", AppThemeResolver.getAppName(activity, AppThemeResolver.resolve(activity)));
    }
}
