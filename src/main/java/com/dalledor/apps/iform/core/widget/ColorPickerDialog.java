/*
 * Builds its whole layout in code: a grid of colour swatches, a width slider, a preview line and
 * Cancel/OK buttons. Swatch taps and slider moves update mColor and mWidth and redraw the preview,
 * which reads both fields in onDraw. OK passes the current pair to the listener. Both buttons
 * dismiss the dialog, and every dismissal, including a back press, restarts the given idle timer
 * if there is one.
 */
package com.dalledor.apps.iform.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dalledor.apps.iform.core.util.IdleTimeoutTimer;

/**
 * Dialog to choose the pen colour from a palette and the stroke width with a slider. OK hands
 * both to the listener; closing the dialog restarts the idle timer.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorSelectedListener {
        void colorSelected(Integer color, Integer width);
    }

    /**
     * Twelve colours laid out COLUMNS to a row, giving two rows of six.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, 0xFFFF8800,
            Color.YELLOW, Color.GREEN, 0xFF008800, Color.CYAN, Color.BLUE, Color.MAGENTA
    };
    /**
     * Widths run from 1 to MAX_WIDTH; this value also sets the preview height so that the thickest
     * stroke fits.
     */
    private static final int MAX_WIDTH = 60;
    private static final int COLUMNS = 6;

    private int mColor;
    private int mWidth;

    public ColorPickerDialog(Context context, int initialColor, int initialWidth,
                             final OnColorSelectedListener listener, final IdleTimeoutTimer timer) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mColor = initialColor;
        // Clamps the starting width into 1..MAX_WIDTH, e.g. 0 becomes 1 and 100 becomes 60, so the
        // slider position set below stays in range.
        mWidth = Math.max(1, Math.min(MAX_WIDTH, initialWidth));
        final float density = context.getResources().getDisplayMetrics().density;
        // 12 dp converted to pixels, used for the padding, the swatch margins and the preview
        // height.
        final int pad = Math.round(12 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint.setStrokeCap(Paint.Cap.ROUND);
        final View preview = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                // The fields are read on every draw, so calling invalidate is enough after a
                // change.
                previewPaint.setColor(mColor);
                previewPaint.setStrokeWidth(mWidth);
                float y = getHeight() / 2f;
                // Each end is inset by half the view height so the round caps are not clipped; a
                // 60-pixel stroke has 30-pixel caps, and half the preview height is at least 30.
                canvas.drawLine(getHeight() / 2f, y, getWidth() - getHeight() / 2f, y, previewPaint);
            }
        };
        preview.setBackgroundColor(Color.LTGRAY);

        LinearLayout row = null;
        int swatchSize = Math.round(40 * density);
        for (int i = 0; i < COLORS.length; i++) {
            // A new row starts at indexes 0 and 6, so row is never null when a swatch is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                root.addView(row);
            }
            // Copied to a final local so each click listener keeps its own colour.
            final int color = COLORS[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            lp.setMargins(pad / 4, pad / 4, pad / 4, pad / 4);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mColor = color;
                    preview.invalidate();
                }
            });
            row.addView(swatch, lp);
        }

        SeekBar widthBar = new SeekBar(context);
        // SeekBar progress starts at 0, so progress is width minus one: 59 maps to 60 and 0 maps
        // to 1.
        widthBar.setMax(MAX_WIDTH - 1);
        widthBar.setProgress(mWidth - 1);
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mWidth = progress + 1;
                preview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barLp.topMargin = pad;
        root.addView(widthBar, barLp);
        root.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, MAX_WIDTH + pad));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.colorSelected(mColor, mWidth);
                }
                dismiss();
            }
        });
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancel, buttonLp);
        // Uses a copy of the params so each button has its own equal-weight instance.
        buttons.addView(ok, new LinearLayout.LayoutParams(buttonLp));
        root.addView(buttons);

        setContentView(root);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.startTimer();
                }
            }
        });
    }
}
