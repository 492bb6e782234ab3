package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Market208707Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> started = new ArrayList<>();

    /** A device with no store app: market:// links find no activity. */
    private Context deviceWithoutStore(final String sublink) {
        final Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                Resources real = super.getResources();
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.Market208707_sublink ? sublink : super.getString(id);
                    }
                };
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }

            @Override
            public void startActivity(Intent intent) {
                if ("market".equals(intent.getScheme())) throw new ActivityNotFoundException();
                started.add(intent);
            }
        };
    }

    @Test
    public void opensTheMarketLinkOrItsWebBackup() {
        new Market208707().runIntent(app);
        Intent first = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, first.getAction());
        assertEquals("market://details?id=com.renrorel.nissasabyan", first.getDataString());

        new Market208707().runIntent(deviceWithoutStore("details?id=com.renrorel.nissasabyan"));
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.renrorel.nissasabyan", started.get(0).getDataString());
    }

    @Test
    public void amazonStoreOpensItsLinkOrToastsWithoutAnId() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        new Market208707().runIntent(deviceWithoutStore("details?id=com.renrorel.nissasabyan"));
        assertEquals("amzn://apps/android?p=com.renrorel.nissasabyan", started.get(0).getDataString());

        new Market208707().runIntent(deviceWithoutStore("search?q=nissa"));
        assertEquals(1, started.size());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
