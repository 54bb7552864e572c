/*
 * Creates the font once in the constructor and sets it on the paint both when text is measured and
 * when it is drawn, so the measured widths match what is drawn.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Sets the font assets/fonts/fontFile on the text it covers. */
public class TypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFile) {
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
    }
}
