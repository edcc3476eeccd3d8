/*
 * Button that paints its own background and then lets the base button draw its text over it. The
 * background is a rounded rectangle in the border color with a drop shadow, topped by an inset
 * rounded rectangle filled with a vertical two-color gradient. Dimensions and colors load from
 * resources once, at construction. onSizeChanged records the size that onDraw lays out against,
 * and onTouchEvent keeps a pressed flag that flips the gradient and switches the shadow offset and
 * color. The disabled state uses a separate pair of gradient colors.
 */
package com.obrazo.alarmnew.ui.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import se.sensec.personlarm.R;

public class AlarmButton extends AppCompatButton {
    private float borderWidth;
    private float cornerRadius;
    private float shadowRadius;
    private float shadowX;
    private float shadowY;
    private float pressedShadowX;
    private float pressedShadowY;

    private int startButtonColor;
    private int endButtonColor;
    private int startDisableButtonColor;
    private int endDisableButtonColor;

    private int borderColor;
    private int shadowColor;
    private int pressedShadowColor;
    /**
     * Set on touch down and cleared on up or cancel; read by onDraw and by both gradient color
     * getters.
     */
    private boolean pressed;

    /**
     * Last size reported by onSizeChanged; zero until the first layout pass.
     */
    private int width;
    private int height;

    public AlarmButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        cornerRadius = getContext().getResources().getDimensionPixelSize(R.dimen.alarm_button_corner_radius);
        borderWidth = getContext().getResources().getDimensionPixelSize(R.dimen.alarm_button_border_width);
        shadowRadius = getContext().getResources().getDimensionPixelSize(R.dimen.alarm_button_shadow_radius);
        shadowX = getContext().getResources().getDimensionPixelSize(R.dimen.alarm_button_shadow_x);
        shadowY = getContext().getResources().getDimensionPixelSize(R.dimen.alarm_button_shadow_y);
        pressedShadowX = getContext().getResources().getDimensionPixelSize(R.dimen.alarm_button_pressed_shadow_x);
        pressedShadowY = getContext().getResources().getDimensionPixelSize(R.dimen.alarm_button_pressed_shadow_y);

        startButtonColor = ContextCompat.getColor(getContext(), R.color.alarm_button_start_color);
        endButtonColor = ContextCompat.getColor(getContext(), R.color.alarm_button_end_color);
        startDisableButtonColor = ContextCompat.getColor(getContext(), R.color.alarm_button_disable_start_color);
        endDisableButtonColor = ContextCompat.getColor(getContext(), R.color.alarm_button_disable_end_color);
        borderColor = ContextCompat.getColor(getContext(), R.color.alarm_button_border_color);
        shadowColor = ContextCompat.getColor(getContext(), R.color.alarm_button_shadow_color);
        pressedShadowColor = ContextCompat.getColor(getContext(), R.color.alarm_button_pressed_shadow_color);

        // Software layer so that the paint's shadow layer is rendered
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(1, null);
        }
    }

    /**
     * While pressed, the start and end colors swap so the gradient runs the other way; the
     * disabled state ignores pressed and always uses the disabled pair.
     */
    private int getEndColor() {
        if (isEnabled()) {
            return pressed ? startButtonColor : endButtonColor;
        } else {
            return endDisableButtonColor;
        }
    }

    private int getStartColor() {
        if (isEnabled()) {
            return pressed ? endButtonColor : startButtonColor;
        } else {
            return startDisableButtonColor;
        }
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getEndButtonColor() {
        return endButtonColor;
    }

    public int getEndDisableButtonColor() {
        return endDisableButtonColor;
    }

    public int getPressedShadowColor() {
        return pressedShadowColor;
    }

    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    public int getStartButtonColor() {
        return startButtonColor;
    }

    public int getStartDisableButtonColor() {
        return startDisableButtonColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shadow radius is kept free on each side, and the shadow's y offset is also kept
        // clear at the top and bottom. For example, width 200, height 100, shadowRadius 8 and
        // shadowY 4 give left 8, top 12, right 192 and bottom 88.
        float left = shadowRadius;
        float top = shadowRadius + shadowY;
        float bottom = height - (shadowRadius + shadowY);
        float right = width - shadowRadius;
        Paint fillBackgroundPaint = new Paint();
        fillBackgroundPaint.setStyle(Paint.Style.FILL);
        fillBackgroundPaint.setAntiAlias(true);
        fillBackgroundPaint.setDither(true);
        fillBackgroundPaint.setColor(borderColor);
        // Uses the pressed shadow offset and color while pressed; the shadow is visible only
        // because init set a software layer.
        fillBackgroundPaint.setShadowLayer(shadowRadius, pressed ? pressedShadowX : shadowX, pressed ? pressedShadowY : shadowY, pressed ? pressedShadowColor : shadowColor);
        RectF rectF = new RectF(left, top, right, bottom);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, fillBackgroundPaint);
        // The start and end points share an x, so the gradient runs top to bottom across the inner
        // rectangle, which is inset by borderWidth so the border color shows as a frame around it.
        Shader shader = new LinearGradient(left + borderWidth, top + borderWidth, left + borderWidth, bottom - borderWidth, getStartColor(), getEndColor(), Shader.TileMode.REPEAT);
        Paint gradientPaint = new Paint();
        gradientPaint.setDither(true);
        gradientPaint.setAntiAlias(true);
        gradientPaint.setStyle(Paint.Style.FILL);
        gradientPaint.setShader(shader);
        rectF = new RectF(left + borderWidth, top + borderWidth, right - borderWidth, bottom - borderWidth);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, gradientPaint);
        // Called last so the text is drawn on top of both rectangles.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent args) {
        // ACTION_MOVE leaves the flag unchanged, so the button stays drawn pressed while a finger
        // drags off it, until up or cancel.
        switch (args.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            default:
                break;
        }
        // Redraws on every event; super still handles clicks and returns whether the event was
        // consumed.
        invalidate();
        return super.onTouchEvent(args);
    }

    /**
     * The setters only store the color, which appears on the next redraw because none of them
     * calls invalidate.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setEndButtonColor(int endButtonColor) {
        this.endButtonColor = endButtonColor;
    }

    public void setEndDisableButtonColor(int endDisableButtonColor) {
        this.endDisableButtonColor = endDisableButtonColor;
    }

    public void setPressedShadowColor(int pressedShadowColor) {
        this.pressedShadowColor = pressedShadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setStartButtonColor(int startButtonColor) {
        this.startButtonColor = startButtonColor;
    }

    public void setStartDisableButtonColor(int startDisableButtonColor) {
        this.startDisableButtonColor = startDisableButtonColor;
    }
}
