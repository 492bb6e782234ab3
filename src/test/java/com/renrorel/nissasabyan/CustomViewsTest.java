package com.renrorel.nissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void slidingPanelReadsItsDurationFromTheLayout() {
        SlidingPanel panel = (SlidingPanel) LayoutInflater.from(app).inflate(R.layout.music_controls, null);
        assertEquals(250, (int) ReflectionHelpers.getField(panel, "duration"));
    }

    @Test
    public void tintableImageViewTintsByItsState() {
        ViewGroup row = (ViewGroup) LayoutInflater.from(app).inflate(R.layout.audio_list_row_audio250030, null);
        TintableImageView icon = (TintableImageView) row.getChildAt(0);
        assertEquals(new PorterDuffColorFilter(0xFF009688, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
        row.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF5722, PorterDuff.Mode.SRC_IN), icon.getColorFilter());
    }

    @Test
    public void maxTextureLayoutStopsDrawingAfterItsFirstPass() {
        MaxTextureSizeLinearLayout root = (MaxTextureSizeLinearLayout) LayoutInflater.from(app).inflate(R.layout.audio_main, null);
        assertTrue(!root.willNotDraw());
        root.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(root.willNotDraw());
    }

    @Test
    public void glideAppliesTheConfigurationFromTheManifest() {
        Glide glide = Glide.get(app);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
