/*
 * Backs a ViewPager2 with one WallpaperItemFragment per name in the list it is given, so the page
 * count is the list size.
 */
package adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.rallarel.wallpaper.open.WallpaperItemFragment;

import java.util.List;

/**
 * One page per wallpaper name of the new-wallpapers screen.
 */
public class OpenPagerAdapter extends FragmentStateAdapter {

    private final List<String> wallpapers;

    public OpenPagerAdapter(FragmentActivity activity, List<String> wallpapers) {
        super(activity);
        this.wallpapers = wallpapers;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions run from 0 to size minus one, so get stays in range as long as the list keeps
        // its size while the pager shows it.
        return WallpaperItemFragment.newInstance(position, wallpapers.get(position));
    }

    @Override
    public int getItemCount() {
        return wallpapers.size();
    }
}
