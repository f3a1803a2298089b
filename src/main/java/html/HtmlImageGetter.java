/*
 * Supplies Html text rendering with images decoded from file paths.
 */
package html;

import android.graphics.drawable.Drawable;
import android.text.Html;

/** Images of HTML text from local files; others are left out. */
public class HtmlImageGetter implements Html.ImageGetter {
    @Override
    public Drawable getDrawable(String source) {
        // The source string is used directly as a file path. A path that cannot be decoded gives
        // null.
        Drawable drawable = Drawable.createFromPath(source);
        if (drawable != null) {
            // A drawable's bounds start empty, so without this it would be drawn at zero size. The
            // intrinsic size shows it at its natural dimensions.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }
}
