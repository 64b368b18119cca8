/*
 * Gives every RecyclerView item the same left and right offset, read once from a dimension
 * resource and truncated to whole pixels.
 */
package app.gallery2;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import rallarel.wallpaper.devil.R;

public class HorizontalMarginDecoration extends RecyclerView.ItemDecoration {

    private int margin;

    public HorizontalMarginDecoration(Context context) {
        margin = (int) context.getResources().getDimension(R.dimen.viewpager_current_item_horizontal_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Top and bottom stay zero, so two neighbouring items end up separated by twice the
        // margin.
        outRect.right = margin;
        outRect.left = margin;
    }
}
