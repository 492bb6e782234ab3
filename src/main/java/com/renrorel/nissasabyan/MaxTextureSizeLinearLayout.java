/*
 * Records the canvas's maximum bitmap width and height into TextureLimits during the first draw,
 * then turns drawing off for this layout.
 */
package com.renrorel.nissasabyan;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A normal LinearLayout that records the maximum bitmap size on its first onDraw call.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; this flag makes the first draw happen.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The limits are read only from hardware-accelerated canvases on API 14 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // Later frames skip onDraw, even when nothing was recorded.
        setWillNotDraw(true);
    }
}
