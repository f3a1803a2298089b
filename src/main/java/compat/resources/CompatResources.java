/*
 * Resolves color state lists and drawables in a way that also works on older Android versions.
 * From API 23 on, getColorStateList delegates to the platform. Below that it checks a per-context
 * cache, then inflates the resource as color state list XML, then falls back to ContextCompat.
 * Each cached entry records the configuration it was built under and is dropped once the context's
 * configuration no longer equals it. The cache holds its contexts as weak keys, every cache access
 * runs under cacheLock, and drawables always go through appcompat's ResourceManagerInternal.
 */
package compat.resources;

import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;


import java.util.WeakHashMap;


@SuppressLint("RestrictedAPI")
public final class CompatResources {
    /**
     * One reusable TypedValue per thread, so isColorResourceType allocates only on a thread's
     * first call.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a context be garbage-collected once nothing else refers to it. Each value maps
     * a resource id to its cached entry.
     */
    private static final WeakHashMap<Context, SparseArray<ColorCacheEntry>> colorCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();

    public static ColorStateList getColorStateList(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList cachedColorStateList = getCachedColorStateList(context, resId);
        if (cachedColorStateList != null) {
            return cachedColorStateList;
        }
        // Below API 23 the fallback order is the cache, then XML inflation, then ContextCompat.getColorStateList.
        ColorStateList inflatedColorStateList = loadColorStateListFromXml(context, resId);
        if (inflatedColorStateList != null) {
            cacheColorStateList(context, resId, inflatedColorStateList);
            return inflatedColorStateList;
        }
        return ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    private static TypedValue obtainTypedValue() {
        TypedValue typedValue = typedValueCache.get();
        if (typedValue != null) {
            return typedValue;
        }
        TypedValue newTypedValue = new TypedValue();
        typedValueCache.set(newTypedValue);
        return newTypedValue;
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> sparseArray = colorCache.get(context);
            if (sparseArray != null) {
                if (sparseArray.size() > 0) {
                    ColorCacheEntry colorCacheEntry = sparseArray.get(resId);
                    if (colorCacheEntry != null) {
                        // Example: a list cached in portrait is served again only while the
                        // configuration is still equal. After a rotation to landscape the entry is
                        // removed, and the null result makes the caller inflate the list again.
                        if (colorCacheEntry.configuration.equals(context.getResources().getConfiguration())) {
                            return colorCacheEntry.colors;
                        }
                        sparseArray.remove(resId);
                    }
                }
            }
            return null;
        }
    }

    private static void cacheColorStateList(Context context, int resId, ColorStateList colorStateList) {
        synchronized (cacheLock) {
            SparseArray<ColorCacheEntry> sparseArray = colorCache.get(context);
            if (sparseArray == null) {
                sparseArray = new SparseArray<>();
                colorCache.put(context, sparseArray);
            }
            // append replaces any existing entry for the same id, so a freshly inflated list
            // overwrites the old one.
            sparseArray.append(resId, new ColorCacheEntry(colorStateList, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList loadColorStateListFromXml(Context context, int resId) {
        // Plain color values return null here, so the caller uses ContextCompat instead.
        if (isColorResourceType(context, resId)) {
            return null;
        }
        Resources resources = context.getResources();
        XmlResourceParser xml = resources.getXml(resId);
        try {
            // A parse error returns null so the caller falls back to ContextCompat.getColorStateList.
            return ColorStateListInflaterCompat.createFromXml(resources, xml, context.getTheme());
        } catch (Exception e) {
            return null;
        }
    }

    // Plain color values (TypedValue types 28..31) are not color state list XML files.
    private static boolean isColorResourceType(Context context, int resId) {
        Resources resources = context.getResources();
        TypedValue typedValue = obtainTypedValue();
        // Passing true follows resource references, so the type checked is that of the final
        // value.
        resources.getValue(resId, typedValue, true);
        int type = typedValue.type;
        return type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs a cached list with the Configuration it was inflated under.
     */
    private static class ColorCacheEntry {
        final ColorStateList colors;
        final Configuration configuration;

        ColorCacheEntry(ColorStateList colorStateList, Configuration configuration) {
            this.colors = colorStateList;
            this.configuration = configuration;
        }
    }
}
