package com.belnevo.skynetx.linked.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws another drawable scaled to cover its bounds, keeping its aspect ratio and cutting off what
 * overflows. It has no size of its own, so an ImageView stretches it over the whole view.
 */
public class CenterCropDrawable extends Drawable {

    private final Drawable mTarget;

    public CenterCropDrawable(Drawable target) {
        mTarget = target;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int width = mTarget.getIntrinsicWidth();
        int height = mTarget.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            mTarget.setBounds(bounds);
            return;
        }
        float scale = Math.max(bounds.width() / (float) width, bounds.height() / (float) height);
        int scaledWidth = Math.round(width * scale);
        int scaledHeight = Math.round(height * scale);
        int left = bounds.left + (bounds.width() - scaledWidth) / 2;
        int top = bounds.top + (bounds.height() - scaledHeight) / 2;
        mTarget.setBounds(left, top, left + scaledWidth, top + scaledHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(getBounds());
        mTarget.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mTarget.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mTarget.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mTarget.getOpacity();
    }
}
