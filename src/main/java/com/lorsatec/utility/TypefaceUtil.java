/*
 * Loads font files from the app's assets and installs them into Typeface through reflection, so
 * that text using the default family names draws with these fonts. createTypeface maps an int to
 * an asset path. overrideFonts builds the typefaces and chooses a path by SDK level: the
 * sSystemFontMap name map on API 21 and up, or the static SANS_SERIF and SERIF fields below that.
 * Either way it then replaces DEFAULT, MONOSPACE and DEFAULT_BOLD. Views that resolve their
 * typeface before this runs are not affected.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TypefaceUtil {
    /**
     * Using reflection to override default typeface
     * NOTICE: DO NOT FORGET TO SET TYPEFACE FOR APP THEME AS DEFAULT TYPEFACE WHICH WILL BE OVERRIDDEN
     * @param context to work with assets
     */
    public static void overrideFonts(Context context) {
        Log.v("TypefaceUtil", "overrideFonts");
        Typeface sansSerifRegular, sansSerifItalic, sansSerifMedium, sansSerifBold, sansSerifThin, sansSerifCondensed, sansSerifLight;
        // Each createTypeface call loads the asset again, so the same file yields separate
        // Typeface objects.
        sansSerifRegular = createTypeface(1, context);
        sansSerifLight = createTypeface(1, context);
        sansSerifCondensed = createTypeface(6, context);
        sansSerifThin = createTypeface(7, context);
        sansSerifMedium = createTypeface(8, context);
        sansSerifBold = createTypeface(2, context);
        sansSerifItalic = createTypeface(3, context);

        // From API 21 onward, family names such as sans-serif are resolved through the
        // sSystemFontMap, so that map is patched instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, Typeface> newMap = new HashMap<String, Typeface>();
            newMap.put("sans-serif", sansSerifRegular);
            newMap.put("sans-serif-light", sansSerifLight);
            newMap.put("sans-serif-condensed", sansSerifCondensed);
            newMap.put("sans-serif-thin", sansSerifThin);
            newMap.put("sans-serif-medium", sansSerifMedium);
            newMap.put("sans-serif-bold", sansSerifBold);
            newMap.put("sans-serif-italic", sansSerifItalic);
            replaceSystemFontMap(newMap);
        }else{
            overrideFont("SANS_SERIF", createTypeface(1, context));
            overrideFont("SERIF", createTypeface(1, context));
        }
        overrideFont("DEFAULT", createTypeface(1, context));
        overrideFont("MONOSPACE", createTypeface(1, context));
        overrideFont("DEFAULT_BOLD", createTypeface(2, context));
    }

    private static void replaceSystemFontMap(Map<String, Typeface> newMap){
        try {
            final Field staticField = Typeface.class
                    .getDeclaredField("sSystemFontMap");
            staticField.setAccessible(true);
            // putAll changes the existing map in place; an unmodifiable map throws
            // UnsupportedOperationException, which is caught and logged, leaving fonts unchanged.
            Map<String, Typeface> existingMap =(Map<String, Typeface>) staticField.get(null);
            if(existingMap!=null){
                existingMap.putAll(newMap);
            }else{
                // If no map exists yet, the new map itself becomes the system font map.
                existingMap = newMap;
            }
            // Writes the reference back and then restores the accessible flag.
            staticField.set(null, existingMap);
            staticField.setAccessible(false);
        } catch (NoSuchFieldException e) {
            Log.e("TypefaceUtil", "Can not set custom fonts, NoSuchFieldException");
        } catch (IllegalAccessException e) {
            Log.e("TypefaceUtil", "Can not set custom fonts, IllegalAccessException");
        }catch (UnsupportedOperationException e) {
            Log.e("TypefaceUtil", "Can not set custom fonts, UnsupportedOperationException");
        }
    }

    /**
     * fontName must be the name of a static field on Typeface; any failure is only logged.
     */
    public static void overrideFont(String fontName, Typeface typeface) {
        try {
            final Field staticField = Typeface.class
                    .getDeclaredField(fontName);
            staticField.setAccessible(true);

            // A null target is used because the field is static.
            staticField.set(null, typeface);
            staticField.setAccessible(false);
        } catch (Exception e) {
            Log.e("TypefaceUtil", "Can not set custom font " + typeface.toString()
                    + " instead of " + fontName);
        }
    }

    public static Typeface createTypeface(int figmaWeight, Context context){
        // Values 1 to 8 pick specific files; for example, 8 loads the -Medium asset and 2 the
        // -Semibold asset, while several cases share the -Regular file.
        switch (figmaWeight){
            case 1:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Regular.otf");
            case 2:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Semibold.otf");
            case 3:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Regular.otf");
            case 4:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Regular.otf");
            case 5:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Light.otf");
            case 6:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Regular.otf");
            case 7:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Regular.otf");
            case 8:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Medium.otf");

                // Any value outside 1 to 8 falls back to the -Regular asset.
                default:
                    return Typeface.createFromAsset(context.getAssets(), "fonts/Graphik-Regular.otf");
        }
    }
}
