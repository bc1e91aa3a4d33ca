/*
 * Loads a font resource by its id through ResourcesCompat.getFont, using the given context.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import androidx.annotation.FontRes;
import androidx.core.content.res.ResourcesCompat;

public class FontUtils {
    public static Typeface getFont(Context context, @FontRes int id) {
        return ResourcesCompat.getFont(context, id);
    }
}
