package app.gallery2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.ui.PlayerView;

import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.rallarel.wallpaper.livewallpaper.ActivityWallpaper;
import com.rallarel.wallpaper.saved.ActivitySaved;

import java.util.ArrayList;
import java.util.List;

import catalog.CatalogPayloads;
import catalog.WallpaperInfo;

import app.wallpaper.VideoWallpaperPlayer;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.VideoFileUtils;

import net.GlideImageLoader;
import net.ImageCache;

import rallarel.wallpaper.devil.R;

import w2.a_2;

import y2.j_2;
import y2.q_2;

/**
 * Pager page for one wallpaper category. It shows a background image, plays the category video
 * over it, and opens the matching screen on tap. Mode 0 is the local downloads page; any other
 * mode is an online category.
 */
public class ImageLoader extends Fragment implements View.OnClickListener {

    private static final String VIDEO_ASSET = "android.resource://rallarel.wallpaper.devil/2131820544";

    private ImageView backgroundView;
    private String fileName, title, quote, currentUrl;
    private List<String> wallpapers;
    private TextView quoteView;
    private TextView countView;
    private int mode;
    private final int maxPreview = 10;
    private PlayerView playerView;
    private ItemVideoPlayer videoPlayer;




    /**
     * Preloads at most maxPreview thumbnails into the cache; a list of 25 preloads only the first
     * 10. A null or empty list does nothing.
     */
    private void cacheThumbnails() {
        if (wallpapers == null) return;
        if (wallpapers.size() < 1) return;
        for (int i = 0; i < maxPreview && i < wallpapers.size(); i++) {
            String url = CatalogPayloads.getThumbnailBaseUrl(v()) + wallpapers.get(i) + ".webp";
            ImageCache.preload(v(), url);
        }
    }

    /**
     * A fileName equal to VIDEO_ASSET is loaded directly and never goes through the disk cache.
     * Any other name becomes media base + fileName + ".jpg".
     */
    private void loadBackground() {
        if (fileName.equals(VIDEO_ASSET)) {
            loadImageUrl(v(), VIDEO_ASSET, backgroundView);
        } else {
            String url = CatalogPayloads.getMediaBaseUrl(v()) + fileName + ".jpg";
            loadImage(v(), url, backgroundView);
        }
    }

    private void bindViews(View view) {

        playerView = view.findViewById(R.id.activity_main_item_video);
        playerView.getVideoSurfaceView().setOnClickListener(this);

        backgroundView = view.findViewById(R.id.activity_main_item_background);
        backgroundView.setOnClickListener(this);

        quoteView = view.findViewById(R.id.activity_main_item_tv_quote);
        quoteView.setText(quote);

        countView = view.findViewById(R.id.activity_main_item_tv_count);
        // Singular only for exactly one; zero reads "0 wallpapers".
        countView.setText(wallpapers.size() == 1 ? "1 wallpaper" : wallpapers.size() + " wallpapers");
    }

    private void loadImageUrl(Context context, String url, ImageView imageView) {
        // onClick passes this last background URL on to the gallery screen.
        currentUrl = url;
        {
            GlideImageLoader.with(context).t(url).A0(h3.d_2.j(500)).a0(true).a(new n3.g_2().i(0L)).g(j_2.b).r0(imageView);
        }
    }

    private void loadImage(Context context, String url, ImageView imageView) {
        currentUrl = url;
        loadImageCached(context, url, imageView);
    }

    /**
     * Uses the saved local copy when one exists. Otherwise it loads from the URL and saves the
     * decoded bitmap, so the next call hits the cache. Only BitmapDrawable results for non-video
     * URLs are saved.
     */
    public static void loadImageCached(Context context, final String url, ImageView imageView) {

        if (ImageCache.isCached(context, url)) {
            String cacheUrl = ImageCache.getCachedPath(context, url);
            {
                GlideImageLoader.with(context).t(cacheUrl).A0(h3.d_2.j(500)).a0(true).a(new n3.g_2().i(0L)).g(j_2.b).r0(imageView);
            }
        } else {
            {
                GlideImageLoader.with(context).t(url).A0(h3.d_2.j(500)).a(new n3.g_2().i(0L)).a0(true).t0(new n3.f_2<Drawable>() {
                    @Override
                    public boolean a(Drawable drawable, Object model, o3.j_2<Drawable> target, a_2 dataSource, boolean isFirstResource) {
                        if (!url.contains(VIDEO_ASSET) && (drawable instanceof BitmapDrawable)) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            ImageCache.saveBitmap(context, url, bitmap);
                        }
                        return false;
                    }

                    @Override
                    public boolean b(q_2 e, Object model, o3.j_2<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).g(j_2.b).r0(imageView);
            }
        }
    }

    /**
     * Keys f0 to f4 must match the ones s0 reads back. The wallpapers list is copied into an
     * ArrayList so it can be stored and later read with getStringArrayList.
     */
    public static ImageLoader newInstance(int mode, WallpaperInfo category) {
        ImageLoader fragment = new ImageLoader();
        Bundle args = new Bundle();

        args.putInt("f0", mode);
        args.putString("f1", category.title);
        args.putString("f2", category.quote);
        args.putString("f3", category.fileName);
        args.putSerializable("f4", new ArrayList<>(category.wallpapers));

        fragment.A1(args);
        return fragment;
    }

    /**
     * Hides the still background while the video plays and shows it again when the player is
     * destroyed. Each play also adds one to ActivityGallery.creditCount.
     */
    private class ItemVideoPlayer extends VideoWallpaperPlayer {

        public ItemVideoPlayer(Context context, PlayerView surfaceView) {
            super(context, surfaceView);
        }

        @Override
        public void destroy() {
            backgroundView.setVisibility(View.VISIBLE);
            super.destroy();
        }

        @Override
        public void onPlay() {
            backgroundView.setVisibility(View.GONE);
            ActivityGallery.creditCount += 1;
            super.onPlay();
        }
    }

    /**
     * Calling this again is harmless: videoPlayer is already null, so nothing happens.
     */
    private void releaseVideo() {
        if (videoPlayer != null) {
            videoPlayer.destroy();
        }
        videoPlayer = null;
    }

    /**
     * Picks the URL the same way loadBackground does, but with ".mp4".
     */
    private void startVideo() {
        videoPlayer = new ItemVideoPlayer(v(), playerView);
        if (fileName.equals(VIDEO_ASSET)) {
            videoPlayer.setVideo(VIDEO_ASSET, true);
        } else {
            videoPlayer.setVideo(CatalogPayloads.getMediaBaseUrl(v()) + fileName + ".mp4", true);
        }
    }

    @Override
    public void I0() {
        super.I0();
        releaseVideo();
    }

    @Override
    public void N0() {
        super.N0();
        // Only online categories preload thumbnails; the downloads page lists local files.
        if (mode != 0) cacheThumbnails();
        startVideo();
    }

    @Override
    public void P0() {
        super.P0();
        // Re-reads the downloaded videos and updates the count when their number changed. Only the
        // sizes are compared, so a swap that keeps the count also keeps the old list.
        if (mode == 0) {
            List<String> downloads = VideoFileUtils.listVideos(v());
            if (wallpapers.size() != downloads.size()) {
                wallpapers = downloads;
                countView.setText(downloads.size() == 1 ? "1 wallpaper" : wallpapers.size() + " wallpapers");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        loadBackground();
    }

    @Override
    public void onClick(View view) {
        // Online categories need a network connection; the downloads page works offline.
        if (mode != 0 && !IntentHelper.isNetworkAvailable(v())) {
            IntentHelper.showNoInternetToast(v());
            return;
        }
        if (mode == 0) {
            // More than one download opens the saved list. One or none opens the wallpaper screen
            // on the bundled video.
            if (wallpapers.size() > 1) {
                Intent i = new Intent(l(), ActivitySaved.class);
                K1(i);
            } else {
                Intent i = new Intent(l(), ActivityWallpaper.class);
                i.putExtra("u1", VIDEO_ASSET);
                i.putExtra("u2", VIDEO_ASSET);
                i.putExtra("u3", VIDEO_ASSET);
                K1(i);
            }
        } else {
            Intent i = new Intent(l(), ActivityGallery.class);
            i.putExtra("f1", title);
            i.putExtra("f2", quote);
            i.putExtra("f3", currentUrl);
            i.putExtra("f4", new ArrayList<>(wallpapers));
            K1(i);
        }
    }

    @Override
    public void s0(Bundle savedInstanceState) {
        super.s0(savedInstanceState);
        // Reads back the keys written by newInstance.
        if (t() != null) {
            mode = t().getInt("f0");
            title = t().getString("f1");
            quote = t().getString("f2");
            fileName = t().getString("f3");
            wallpapers = t().getStringArrayList("f4");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_main_item, container, false);
    }
}
