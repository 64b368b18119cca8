/*
 * Builds a ViewPager2 page transformer that pulls side pages toward the centre and shrinks their
 * height, and animates text changes. For example, dimensions of 20 and 16 give a shift of 20 + 16
 * + 8 = 44.
 */
package app.gallery2;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import rallarel.wallpaper.devil.R;

public class ViewPagerHelper {

    public static ViewPager2.PageTransformer createPageTransformer(Context context) {
        Resources resources = context.getResources();
        float nextItemVisible = resources.getDimension(R.dimen.viewpager_next_item_visible);
        float currentItemHorizontalMargin = resources.getDimension(R.dimen.viewpager_current_item_horizontal_margin);
        float pageTranslationX = nextItemVisible + currentItemHorizontalMargin + (currentItemHorizontalMargin / 2);
        return (page, position) -> {
            applyPageTransform(pageTranslationX, page, position);
        };
    }

    private static void applyPageTransform(float front, View page, float position) {
        page.setTranslationX(-front * position);
        // At position 1 a page moves 44 left and is scaled to 0.75; at -0.5 it moves 22 right and
        // is scaled to 0.875.
        float scale = 1 - (0.25f * Math.abs(position));
        page.setScaleY(scale);
    }

    /**
     * The new text starts invisible, one view height above, then slides down while fading in.
     */
    public static void setAnimatedText(TextView textView, String newText) {
        textView.setAlpha(0.0f);
        textView.setTranslationY(-textView.getHeight());
        textView.setText(newText);
        textView.animate().translationY(0.0f).alpha(1.0f);
    }
}
