/*
 * A LinearLayout that reads a duration from its XML attributes and loads the fade animation when
 * it is built. An animation listener hides the panel completely once an animation it is attached
 * to ends. A nested saved state class carries a visibility integer through a Parcel along with the
 * parent view's state.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * This is the default for code-created instances; the constructor overwrites it from the XML
     * attributes.
     */
    private int duration = 300;
    private boolean expanded =  false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load attributes
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Without the duration attribute, the duration falls back to 300, the same as the field
        // default.
        duration = array.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray is recycled only after the last read, because it must not be used once
        // returned.
        array.recycle();

        // The animation is loaded once per panel and kept for later use.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so the surrounding views take back its
            // space.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            // do nothing
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            // do nothing
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * The parent state is read first, then visibility, in the same order that writeToParcel
         * writes them.
         */
        private SavedState(Parcel in) { super(in); visibility = in.readInt(); }
        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            // Android calls this to rebuild the saved state when the view is restored.
            @Override public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            @Override public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }
}
