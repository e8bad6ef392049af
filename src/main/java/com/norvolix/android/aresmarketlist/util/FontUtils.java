/*
 * Applies bundled Roboto fonts to text views, chosen by a font-type name. The name is mapped to an
 * asset path in fontMap, and the Typeface is built from assets the first time that name is
 * requested. Later calls reuse it from a static cache shared by all callers. Names not in the map
 * leave the view's font unchanged.
 */
package com.norvolix.android.aresmarketlist.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {

    public static final int SDK_MIN_VERSION = 99;

    /**
     * Keys into fontMap; pass one of these to setRobotoFont.
     */
    public interface FontTypes {
        String CONDENSED            = "Roboto-Condensed";
        String CONDENSED_ITALIC     = "Roboto-CondensedItalic";
        String CONDENSED_BOLD       = "Roboto-CondensedBold";
        String CONDENSED_BOLD_ITALIC= "Roboto-CondensedBoldItalic";
        String LIGHT                = "Roboto-Light";
        String LIGHT_ITALIC         = "Roboto-LightItalic";
        String BOLD                 = "Roboto-Bold";
    }

    private static Map<String, String> fontMap = new HashMap<>();

    static {
        fontMap.put(FontTypes.CONDENSED, "fonts/Roboto-Condensed.ttf");
        fontMap.put(FontTypes.CONDENSED_ITALIC, "fonts/Roboto-CondensedItalic.ttf");
        fontMap.put(FontTypes.CONDENSED_BOLD, "fonts/Roboto-CondensedBold.ttf");
        fontMap.put(FontTypes.CONDENSED_BOLD_ITALIC, "fonts/Roboto-CondensedBoldItalic.ttf");
        fontMap.put(FontTypes.LIGHT, "fonts/Roboto-Light.ttf");
        fontMap.put(FontTypes.LIGHT_ITALIC, "fonts/Roboto-LightItalic.ttf");
        fontMap.put(FontTypes.BOLD, "fonts/Roboto-Bold.ttf");
    }

    /**
     * Filled lazily and never cleared, so each font is loaded once and kept for the life of the
     * process.
     */
    private static Map<String,Typeface> typefaceCache = new HashMap<>();


    private static Typeface getRobotoTypeface(Context context, String fontType) {
        Typeface typeface = null;
        String fontLocation = fontMap.get(fontType);
        // An unknown name returns null rather than throwing.
        if (fontLocation != null) {
            if (!typefaceCache.containsKey(fontType)) {
                typefaceCache.put(fontType, Typeface.createFromAsset(context.getAssets(), fontLocation));
            }
            typeface = typefaceCache.get(fontType);
        }
        return typeface;
    }

    public static void setRobotoFont(Context context, TextView view, String attrFormat) {
        // A null view or an unknown font name is simply ignored.
        if (view != null) {
            Typeface typeFace = getRobotoTypeface(context, attrFormat);
            if (typeFace != null) {
                view.setTypeface(typeFace);
            }

        }
    }

}
