package com.belnevo.skynetx.linked.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Renders a view into a bitmap for use as a map marker icon. The view sits on a round background
 * of the colour given to setColor.
 */
public class MarkerIconGenerator {

    private final FrameLayout mContainer;
    private final GradientDrawable mBackground;
    private TextView mTextView;

    public MarkerIconGenerator(Context context) {
        mBackground = new GradientDrawable();
        mBackground.setShape(GradientDrawable.OVAL);
        mContainer = new FrameLayout(context);
        mContainer.setBackground(mBackground);
    }

    /**
     * A TextView with the id android.R.id.text1 inside the view receives the text of
     * makeIcon(String).
     */
    public void setContentView(View contentView) {
        mContainer.removeAllViews();
        mContainer.addView(contentView);
        View text = contentView.findViewById(android.R.id.text1);
        mTextView = text instanceof TextView ? (TextView) text : null;
    }

    public void setColor(int color) {
        mBackground.setColor(color);
    }

    public Bitmap makeIcon(String text) {
        if (mTextView != null) {
            mTextView.setText(text);
        }
        return makeIcon();
    }

    /**
     * Measures the view at its wanted size and draws it; an empty view still gives a 1x1 bitmap.
     */
    public Bitmap makeIcon() {
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContainer.measure(measureSpec, measureSpec);
        int width = Math.max(mContainer.getMeasuredWidth(), 1);
        int height = Math.max(mContainer.getMeasuredHeight(), 1);
        mContainer.layout(0, 0, width, height);

        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mContainer.draw(new Canvas(icon));
        return icon;
    }
}
