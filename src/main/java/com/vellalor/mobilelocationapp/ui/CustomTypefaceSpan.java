/*
 * Text span that swaps in a supplied Typeface for both measuring and drawing, so layout widths
 * match the rendered text. Where the paint's previous style had bold or italic that the new
 * typeface lacks, the shared helper fakes those styles on the paint.
 */
package com.vellalor.mobilelocationapp.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;

    /**
     * Constructs a custom span with a Typeface so
     * you can use your own custom font
     */
    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, typeface);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the style bits set in the old style but absent from the new one; tf must not be
        // null. Example: old bold-italic (3) with a regular typeface (0) gives 3, so fake bold and
        // a -0.25 skew are both applied. With a bold typeface (1), only italic is faked.
        int fakeStyle = oldStyle & ~tf.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
