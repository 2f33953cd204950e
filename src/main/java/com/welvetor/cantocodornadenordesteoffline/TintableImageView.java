/*
 * An ImageView that reads a tint colour, or a colour state list, from XML and applies it as a
 * colour filter. The colour chosen matches the view's current drawable state. When that state
 * changes and the tint depends on state, the filter is applied again.
 */
package com.welvetor.cantocodornadenordesteoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * SRC_IN keeps the image's alpha shape but fills it with the tint colour.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStyledAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadStyledAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // With no tint, no filter is set and the image draws unchanged.
        if (tint != null)
            setColorFilter(
                    tint.getColorForState(getDrawableState(), 0),
                    tintMode
            );
    }

    private void loadStyledAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray
                        .obtainStyledAttributes(
                                context,
                                attrs,
                                R.styleable.TintableImageView,
                                defStyleAttr,
                                0
                        );
                // A resource reference is resolved through AppCompatResources; otherwise the
                // attribute is read directly as a colour.
                int tintAttrId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintAttrId != 0)
                    tint = AppCompatResources.getColorStateList(context, tintAttrId);
                else
                    tint = array.getColorStateList(R.styleable.TintableImageView_tint);
                // The array is recycled before the tint is applied, so the applied colour does not
                // depend on it.
                array.recycle();
                applyTint();
            }
        }
        catch (Resources.NotFoundException e) {}
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can give a different colour for a new state, so other tints skip
        // the refresh.
        if (tint != null && tint.isStateful())
            applyTint();
    }

}
