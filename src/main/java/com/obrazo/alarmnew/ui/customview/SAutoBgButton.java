/*
 * Button that wraps every background drawable it receives in a stateful layer, which darkens it
 * while enabled and pressed and fades it while disabled.
 */
package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class SAutoBgButton extends AppCompatButton {
    public SAutoBgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // Wrapping here covers any background that is set through this method.
        super.setBackgroundDrawable(new PressedStateDrawable(d));
    }

    protected class PressedStateDrawable extends LayerDrawable {
        /**
         * Multiplies each color channel by light gray, which darkens the background while pressed.
         */
        protected ColorFilter pressedFilter = new LightingColorFilter(Color.LTGRAY, 1);
        /**
         * Alpha on the 0 to 255 scale, so a disabled background draws at about 39% opacity.
         */
        protected int disabledAlpha = 100;

        public PressedStateDrawable(Drawable drawable) {
            super(new Drawable[]{drawable});
        }

        @Override
        protected boolean onStateChange(int[] stateSet) {
            boolean enabled = false;
            boolean pressed = false;
            for(int state : stateSet) {
                // android.R.attr.state_enabled / android.R.attr.state_pressed
                if(state == android.R.attr.state_enabled) {
                    enabled = true;
                } else if(state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            // Mutating first keeps the filter and alpha from reaching other drawables that share
            // the same loaded state.
            mutate();
            if(enabled && pressed) {
                setColorFilter(pressedFilter);
                setAlpha(255);
            } else if(!enabled) {
                setColorFilter(null);
                setAlpha(disabledAlpha);
            } else {
                setColorFilter(null);
                setAlpha(255);
            }
            invalidateSelf();
            return super.onStateChange(stateSet);
        }

        @Override
        public boolean isStateful() {
            // Returning true makes the view pass its state changes to this drawable.
            return true;
        }
    }
}
