/*
 * Tests AppUtils' static helpers on Robolectric: loading stored preferences into AppUtils' static
 * fields, picking a scale factor for a pixel budget, building gifsicle argument arrays, the match
 * between transformParams and channelOrders, and the percent gate. The settings tests share the
 * default SharedPreferences, which setUp empties before each test so that loadSettings sees only
 * what that test wrote.
 */
package com.media.zatashima.studio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * The plain framework Application replaces the manifest's application class, so none of the app's
 * own startup code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilsTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preferences are empty before any test reads them.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
    }

    @Test
    public void loadSettingsUsesDefaultsWhenNothingIsStored() {
        AppUtils.loadSettings(context);
        assertEquals(200, AppUtils.frameSize);
        assertEquals(500, AppUtils.maxResolution);
        assertEquals(250000, AppUtils.maxPixels);
        assertEquals("1", AppUtils.backgroundId);
        assertEquals(Color.BLACK, AppUtils.videoBackgroundColor);
        // With no path stored, savePath falls back to rootDir.
        assertEquals(AppUtils.rootDir, AppUtils.savePath);
    }

    @Test
    public void loadSettingsReadsWhatSettingsStores() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("setting_frame", 50)
                .putString("setting_resolutions", "800")
                .putString("setting_background", "3")
                .putString("setting_background_video", "1")
                .putString("setting_save_path", "/sdcard/out")
                .commit();
        AppUtils.loadSettings(context);
        assertEquals(50, AppUtils.frameSize);
        // The resolution string "800" becomes a pixel budget of 800 × 800 = 640000.
        assertEquals(640000, AppUtils.maxPixels);
        assertEquals(Color.BLACK, AppUtils.backgroundColor);
        assertEquals(Color.WHITE, AppUtils.videoBackgroundColor);
        assertEquals("/sdcard/out", AppUtils.savePath);

        // A value that is not a number falls back to the default budget, 500 × 500 = 250000.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("setting_resolutions", "high").commit();
        AppUtils.loadSettings(context);
        assertEquals(250000, AppUtils.maxPixels);
    }

    @Test
    public void scaleFactorBringsTheSizeWithinTheBudget() {
        // 400 × 300 = 120000 is already within the budget, so the size is left unscaled.
        assertEquals(1f, AppUtils.computeScaleFactor(400, 300, 250000), 0f);
        // 2000 × 1000 = 2000000 pixels, so s is about √(250000 / 2000000) ≈ 0.354; the next two
        // checks allow float error just above the budget and 1% below it.
        float s = AppUtils.computeScaleFactor(2000, 1000, 250000);
        assertTrue(2000 * s * 1000 * s <= 250000 * 1.0001f);
        // The expected 0.0125 below is 500 / 40000, which is √(250000 / 1600000000).
        assertTrue(2000 * s * 1000 * s >= 250000 * 0.99f);
        // 40000 x 40000 overflows an int product
        assertEquals(0.0125f, AppUtils.computeScaleFactor(40000, 40000, 250000), 1e-5f);
    }

    @Test
    public void gifsicleParamsKeepTheInputWhenNothingIsAsked() {
        // Zero, null and false arguments add no edit flags, and neither does a scale of 1f here or
        // 0f in the next test.
        assertArrayEquals(new String[]{"gifsicle", "in.gif", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(0, null, null, 0, 1f, 0, false, false, 0, 0,
                        new ArrayList<>(Collections.singletonList("in.gif")), "out.gif", false));
    }

    @Test
    public void gifsicleParamsPlayBackwardsAndLoop() {
        // The final true flag appends "#-1-0" after all inputs; with two inputs it follows both.
        assertArrayEquals(new String[]{"gifsicle", "in.gif", "#-1-0", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(0, null, null, 0, 0f, 0, false, false, 0, 0,
                        new ArrayList<>(Collections.singletonList("in.gif")), "out.gif", true));
        assertArrayEquals(new String[]{"gifsicle", "in.gif", "in.gif", "#-1-0", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(0, null, null, 0, 0f, 0, false, false, 0, 0,
                        new ArrayList<>(Arrays.asList("in.gif", "in.gif")), "out.gif", true));
    }

    @Test
    public void gifsicleParamsCarryTheEditsBeforeTheInputs() {
        // A -90 rotation is written as its clockwise equivalent, 270, and every edit flag comes
        // before the inputs.
        assertArrayEquals(new String[]{"gifsicle", "-O3", "--lossy=30", "--scale=0.5", "--rotate-270",
                        "--flip-horizontal", "--delay=5", "in.gif", "-o", "out.gif"},
                AppUtils.buildGifsicleParams(30, null, null, 5, 0.5f, -90, true, false, 0, 0,
                        new ArrayList<>(Collections.singletonList("in.gif")), "out.gif", false));
    }

    @Test
    public void transformParamsGiveTheMaskOrderTheirRowMatches() {
        // The optimiser flips first and then turns clockwise; the mask is W R / G B (1 2 / 3 4).
        for (int row = 0; row < 8; row++) {
            int[] p = AppUtils.transformParams[row];
            int[][] m = {{1, 2}, {3, 4}};
            // p[1] swaps the columns, p[2] swaps the rows, and p[0] / 90 gives the number of
            // clockwise quarter turns.
            if (p[1] == 1) m = new int[][]{{m[0][1], m[0][0]}, {m[1][1], m[1][0]}};
            if (p[2] == 1) m = new int[][]{m[1], m[0]};
            for (int turn = 0; turn < p[0] / 90; turn++) {
                // One turn moves bottom-left to top-left. For p = {90, 0, 0}, {{1,2},{3,4}}
                // becomes {{3,1},{4,2}}, so that row must be {3, 1, 4, 2}.
                m = new int[][]{{m[1][0], m[0][0]}, {m[1][1], m[0][1]}};
            }
            assertArrayEquals("row " + row, AppUtils.channelOrders[row], new int[]{m[0][0], m[0][1], m[1][0], m[1][1]});
        }
    }

    @Test
    public void chanceGateFollowsThePercent() {
        // A fixed seed makes the hit count the same on every run.
        AppUtils.random = new Random(7);
        int hits = 0;
        for (int i = 0; i < 10000; i++) {
            // Zero percent must never pass and 100 percent must always pass, on every draw.
            assertFalse(AppUtils.isWithinChance(0));
            assertTrue(AppUtils.isWithinChance(100));
            if (AppUtils.isWithinChance(30)) hits++;
        }
        // 30% of 10000 draws is 3000; the window allows 200 either way.
        assertTrue(String.valueOf(hits), hits > 2800 && hits < 3200);
    }
}
