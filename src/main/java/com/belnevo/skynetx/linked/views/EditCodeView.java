package com.belnevo.skynetx.linked.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.listeners.EditCodeListener;

/**
 * Number field for the five-digit SMS code, drawn as five cells with one digit over a line each.
 * After every change it tells its EditCodeListener whether the code is complete.
 */
public class EditCodeView extends AppCompatEditText implements EditCodeWatcher {

    private static final int CODE_LENGTH = 5;

    private EditCodeListener mListener;
    private Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EditCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(CODE_LENGTH)});
        setCursorVisible(false);
        setBackground(null);
        // Two text sizes per cell leave room for the digit and the gap between lines.
        setMinWidth((int) (getTextSize() * 2 * CODE_LENGTH));
        mLinePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                onCodeChanged(editable.toString());
            }
        });
    }

    public void setEditCodeListener(EditCodeListener listener) {
        mListener = listener;
    }

    public String getCode() {
        return getText().toString();
    }

    @Override
    public void onCodeChanged(String code) {
        if (mListener != null) {
            if (code.length() == CODE_LENGTH)
                mListener.onCodeReady(code);
            else
                mListener.onCodeNotReady();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The field's own text drawing is replaced: each digit is centred in its cell, and the line
        // of the next cell to fill takes the accent colour.
        String code = getCode();
        TextPaint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) CODE_LENGTH;
        float lineY = getHeight() - getPaddingBottom();
        for (int i = 0; i < CODE_LENGTH; i++) {
            float left = getScrollX() + getPaddingLeft() + i * cellWidth;
            mLinePaint.setColor(i == code.length() ? ContextCompat.getColor(getContext(), R.color.colorAccent) : getCurrentTextColor());
            canvas.drawLine(left + cellWidth * 0.15f, lineY, left + cellWidth * 0.85f, lineY, mLinePaint);
            if (i < code.length()) {
                float digitWidth = textPaint.measureText(code, i, i + 1);
                canvas.drawText(code, i, i + 1, left + (cellWidth - digitWidth) / 2, getBaseline(), textPaint);
            }
        }
    }
}
