/*
 * A LinearLayout that reads an integer duration from its SlidingPanel styleable attributes when
 * inflated, falling back to 300 when the attribute is absent, and loads the fade animation
 * resource. It also carries a listener that sets the panel to GONE once an animation ends, and a
 * saved-state type that keeps one int across a Parcel round trip.
 */
package com.renrorel.nissasabyan;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel whose hide animation length comes from the layout's duration attribute, defaulting to 300.
 */
public class SlidingPanel extends LinearLayout {
	
	private int duration = 300;
    private boolean hidden = false;
    private android.view.animation.Animation fadeAnimation = null;
    
    /**
     * When attached to an animation, this removes the panel from layout only after the animation
     * finishes, so the view stays visible while it plays; start and repeat need no action.
     */
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(android.view.animation.Animation animation) {}
        @Override
        public final void onAnimationRepeat(android.view.animation.Animation animation) {}
        @Override
        public final void onAnimationEnd(android.view.animation.Animation animation) {
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedAttributeArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // The field's initial 300 is the default here, so a layout without the attribute keeps
        // 300; the TypedArray is recycled at once, after its last read.
        duration = typedAttributeArray.getInt(R.styleable.SlidingPanel_duration, duration);
        typedAttributeArray.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
	
	/**
	 * The superclass state is written first and the int after it, and the Parcel constructor reads
	 * them in that same order; changing one side alone misreads the data.
	 */
	static class SavedState extends android.view.View.BaseSavedState
    {
		private SavedState(Parcel parcel) {
            super(parcel);
            state = parcel.readInt(); //recover the state
        }
		
		
		int state;
        /**
         * Parcelable rebuilding looks up this public static field by the name CREATOR.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(state); //save the state
        }
    }

}
