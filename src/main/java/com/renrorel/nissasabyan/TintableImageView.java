/*
 * An ImageView that reads a color state list from its tint attribute and applies it as a color
 * filter with SRC_IN mode. Both constructors set the mode first and then load the attribute, which
 * applies the tint once. Whenever the drawable state changes and the list is stateful, the color
 * matching the new state is applied again.
 */
package com.renrorel.nissasabyan;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView tinted by a color state list from its tint attribute.
 */
public class TintableImageView extends ImageView{

	private ColorStateList tintColors;
    private PorterDuff.Mode tintMode;
    
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The mode must be set before loading the attributes, because that load calls applyTint,
        // which passes this mode to the color filter.
        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintColors != null) {
            // The color is picked for the current drawable state, with 0 (fully transparent) when
            // no state in the list matches.
            setColorFilter(tintColors.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context == null) return;
            TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
            // A resource reference is resolved through AppCompatResources so selector resources
            // work; otherwise the attribute is read as an inline color, which may yield null.
            int resourceId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (resourceId != 0) {
                tintColors = AppCompatResources.getColorStateList(context, resourceId);
            } else {
                tintColors = attributes.getColorStateList(R.styleable.TintableImageView_tint);
            }
            attributes.recycle();
            applyTint();
            return;
        } catch (Resources.NotFoundException notFoundException) {
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists are reapplied, since a plain list gives the same color in every
        // state.
        if (tintColors != null && tintColors.isStateful()) {
            applyTint();
        }
    }
}
