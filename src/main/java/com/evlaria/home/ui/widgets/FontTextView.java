/*
 * TextView whose text passes through a styler on every setText. The styler reads font, letter
 * spacing, case and HTML attributes once, loads the font from assets through a small shared cache,
 * and rewrites text into upper or lower case, parsed HTML, or a spannable with a scaled gap
 * between characters. It holds the view only weakly, and as a side effect of transforming it
 * switches the view to a software layer and turns off all-caps.
 */
package com.evlaria.home.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.Pair;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import com.evlaria.home.R;

public class FontTextView extends TextView {

    private FontTextView.TextStyler styler;

    public FontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The styler re-sets the view's existing text itself, because this field is still null
        // while it is being built, so setText passes text through unchanged until then.
        this.styler = TextStyler.create(this, context, attrs);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        final Pair<CharSequence, BufferType> pair = FontTextView.TextStyler.applyTo(this.styler, text, type);
        super.setText(pair.first, pair.second);
    }

    static class TextStyler {

        /**
         * Holds up to 12 typefaces keyed by file name and is shared by every instance, so a font
         * file is read from assets once unless it is evicted.
         */
        private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);
        private final WeakReference<TextView> textRef;
        private float letterSpacing;
        private TextCase textCase;
        private boolean useHtml;

        public TextStyler(final TextView textView, final Context context, final AttributeSet attrs) {
            // -9999 marks "no letter spacing set"; transformText checks for this exact value.
            this.letterSpacing = -9999.0F;
            this.textCase = null;
            this.useHtml = false;
            this.textRef = new WeakReference(textView);
            this.readAttributes(context, attrs);
        }

        public static FontTextView.TextStyler create(final TextView textView, final Context context, final AttributeSet attrs) {
            return new FontTextView.TextStyler(textView, context, attrs);
        }

        private static Typeface loadTypeface(final Context context, final String fontFamily) {
            Typeface typeface = null;

            try {
                // Any exception, such as a missing font file, yields null instead of propagating,
                // and nothing is cached, so a failed font is tried again next time.
                typeface = FontTextView.TextStyler.typefaceCache.get(fontFamily);
                if (typeface == null) {
                    // Example: the family "title.ttf" is loaded from "fonts/title.ttf".
                    typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontFamily));
                    FontTextView.TextStyler.typefaceCache.put(fontFamily, typeface);
                }
            } catch (final Exception e) {
                typeface = null;
            }

            return typeface;
        }

        public static Pair<CharSequence, BufferType> applyTo(final FontTextView.TextStyler styler, final CharSequence text, final BufferType bufferType) {
            // With no styler the text and buffer type are returned unchanged.
            return (Pair) (styler == null ? new Pair(text, bufferType) : styler.transformText(text, bufferType));
        }

        private void readAttributes(final Context context, final AttributeSet attrs) {
            final TextView textView = (TextView) this.textRef.get();
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Typefaceable, 0, 0);

            try {
                // indices: 0 font, 1 letter spacing, 2 text case, 3 html
                this.useHtml = a.getBoolean(3, false);
                this.letterSpacing = a.getFloat(1, -9999.0F);
                // With the attribute absent this is NONE, whose value is 0.
                this.textCase = TextCase.fromValue(a.getInt(2, TextCase.NONE.value));
                final String e = a.getString(0);
                if (e != null && !TextUtils.isEmpty(e)) {
                    textView.setTypeface(loadTypeface(context, e));
                    textView.setPaintFlags(textView.getPaintFlags() | 128);
                }
            } finally {
                a.recycle();
            }

            // The styler field is not yet assigned, so the view's own setText will not transform;
            // the current text is transformed here instead.
            final Pair pair = this.transformText(textView.getText(), BufferType.NORMAL);
            textView.setText((CharSequence) pair.first, (BufferType) pair.second);
        }

        public Pair<CharSequence, BufferType> transformText(final CharSequence txt, final BufferType bufferType) {
            final TextView textView = (TextView) this.textRef.get();
            CharSequence text = txt;
            // Ordinals 1 and 2 are UPPERCASE and LOWERCASE by declaration order; NONE takes the
            // default branch. Case is converted with the default locale.
            switch (this.textCase.ordinal()) {
                case 1:
                    text = txt == null ? null : txt.toString().toUpperCase();
                    break;
                case 2:
                    text = txt == null ? null : txt.toString().toLowerCase();
                    break;
                default:
                    text = txt;
            }

            if (this.letterSpacing != -9999.0F && text != null) {
                int i;
                // Text of one character gets no spacing and falls through to the final return,
                // without HTML parsing even when useHtml is set.
                if (text.length() > 1) {
                    SpannableStringBuilder builder;
                    // A builder that is passed in is edited in place, so the caller's own object
                    // gains the inserted spaces.
                    if (text instanceof SpannableStringBuilder) {
                        builder = (SpannableStringBuilder) text;
                    } else {
                        builder = new SpannableStringBuilder(this.useHtml ? Html.fromHtml(text.toString()) : text);
                    }

                    // letter spacing: a scaled non-breaking space between every pair of characters
                    for (i = builder.length() - 1; i >= 1; --i) {
                        // Going from the end keeps earlier positions valid. Example "abc": i = 2
                        // gives "ab c" with the span on 2..3, then i = 1 gives "a b b c" minus the
                        // extra letter, i.e. "a b c", spans on 1..2 and 3..4, five characters in
                        // all.
                        builder.insert(i, "\u00a0");
                        builder.setSpan(new ScaleXSpan(this.letterSpacing), i, i + 1, 33);
                    }

                    if (Build.VERSION.SDK_INT >= 14) {
                        // Casing comes only from textCase here, so the view's own all-caps
                        // transformation is turned off for the spaced text.
                        textView.setAllCaps(false);
                    }

                    textView.setLayerType(LAYER_TYPE_SOFTWARE, null);
                    return new Pair(builder, BufferType.SPANNABLE);
                }
            } else if (text != null) {
                // HTML is parsed here only when no spacing is set; with spacing it is parsed into
                // the builder above.
                if (this.useHtml) {
                    textView.setLayerType(LAYER_TYPE_SOFTWARE, null);
                    return new Pair(Html.fromHtml(text.toString()), BufferType.SPANNABLE);
                }

                // Case-converted plain text is returned as SPANNABLE instead of the caller's
                // buffer type.
                if (this.textCase != null && this.textCase != TextCase.NONE) {
                    textView.setLayerType(LAYER_TYPE_SOFTWARE, null);
                    return new Pair(text, BufferType.SPANNABLE);
                }
            }

            // Reached with null text, one-character spaced text, or text with no styling to apply.
            return new Pair(text, bufferType);
        }

        public static enum TextCase {
            NONE(0),
            UPPERCASE(1),
            LOWERCASE(2);

            /**
             * Built once from values(); a value with no matching constant looks up as null.
             */
            private static Map<Integer, FontTextView.TextStyler.TextCase> map = new HashMap();

            static {
                FontTextView.TextStyler.TextCase[] cases = values();
                int count = cases.length;

                for (int index = 0; index < count; ++index) {
                    FontTextView.TextStyler.TextCase type = cases[index];
                    map.put(type.value, type);
                }
            }

            private final int value;

            private TextCase(final int value) {
                this.value = value;
            }

            static FontTextView.TextStyler.TextCase fromValue(final int value) {
                return map.get(value);
            }
        }
    }
}
