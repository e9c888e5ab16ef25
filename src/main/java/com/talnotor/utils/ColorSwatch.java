/*
 * Maps the colour names used by layouts to packed ARGB ints, through a static table filled once
 * when the class loads. getColor looks a name up and gives 0x00000000, fully transparent, for any
 * name not in the table, including null, because HashMap accepts a null key.
 */
package com.talnotor.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The named colours of the layouts, as ARGB ints. An unknown name gives transparent.
 */
public class ColorSwatch {

    private static final Map<String, Integer> s_colors = new HashMap<String, Integer>();

    static {
        s_colors.put("black",             0xFF000000);
        s_colors.put("white",             0xFFFFFFFF);
        s_colors.put("transparent",       0x00000000);
        // The high byte is alpha, so the translucent entries let the content behind them show
        // through, while the entries with FF are opaque.
        s_colors.put("translucent-black", 0xB3000000);
        s_colors.put("translucent-white", 0xD9FFFFFF);
        s_colors.put("light-gray",        0xFFD6D6D6);
        s_colors.put("dark-gray",         0xFF555555);
        s_colors.put("light-green",       0xFF5CB85C);
        s_colors.put("neutral-green",     0xFF3C9A3C);
        s_colors.put("dark-green",        0xFF2D6E2D);
        s_colors.put("light-red",         0xFFE0605C);
        s_colors.put("neutral-red",       0xFFC9302C);
        s_colors.put("dark-red",          0xFF8B1A17);
    }

    public static int getColor(String name) {
        Integer color = s_colors.get(name);
        return (color != null) ? color : 0x00000000;
    }
}
