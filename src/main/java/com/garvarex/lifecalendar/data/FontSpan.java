package com.garvarex.lifecalendar.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws and measures text with a typeface loaded from the app's font assets.
 */
public class FontSpan extends MetricAffectingSpan {
    /** Cache of previously loaded typefaces, keyed by file name */
    private static LruCache<String, Typeface> fontCache = new LruCache<String, Typeface>(12);

    private Typeface typeface;

    /**
     * Load the {@link Typeface} from the "fonts" asset folder, using the cache when possible.
     */
    public FontSpan(Context context, String typefaceName) {
        // The static cache is shared by every span and keyed by the bare file name, without the
        // "fonts/" prefix.
        typeface = fontCache.get(typefaceName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), String.format("fonts/%s", typefaceName));
            // Cache the loaded typeface
            fontCache.put(typefaceName, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);

        // The same typeface and flag are set when measuring and drawing, so measured widths match
        // the drawn text.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
