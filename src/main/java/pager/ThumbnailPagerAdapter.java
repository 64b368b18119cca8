/*
 * Feeds the home ViewPager2 one ImageLoader fragment per CatalogItem in the list it is given, so
 * the page count is the list size.
 */
package pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.gallery2.ImageLoader;

import catalog.CatalogItem;

import java.util.List;

/**
 * Home pager pages: position 0 is the local wallpapers (mode 0), the others the catalog's
 * categories.
 */
public class ThumbnailPagerAdapter extends FragmentStateAdapter {

    private final List<CatalogItem> items;

    public ThumbnailPagerAdapter(FragmentActivity activity, List<CatalogItem> items) {
        super(activity);
        this.items = items;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each page is given its position and its item. The list is not copied here, so it must
        // keep its size while the pager shows it.
        return ImageLoader.newInstance(position, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
