/*
 * Limits how large a LinearLayout is measured by lowering the size in each incoming measure spec
 * to a configured maximum, keeping the spec's mode.
 */
package app.ui.layout;

import android.content.Context;
import android.widget.LinearLayout;

public class MaxSizeLayout extends LinearLayout {

    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public MaxSizeLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With maxWidth 600 and a parent spec of AT_MOST 1080, the layout is measured with AT_MOST
        // 600. A spec already at or below the limit passes through unchanged.
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (maxWidth < specSize) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight < specSize) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * requestLayout makes the new limit apply on the next measure pass; the default MAX_VALUE
     * never lowers any spec.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }
}
