/*
 * A pager page for one catalog category that shows a still background, a quote, a wallpaper count
 * and a looping preview video while the page is resumed. newInstance packs the category into
 * arguments under keys f0 to f4, onCreate reads them back, and onViewCreated binds the views and
 * loads the still. onResume creates the video player and onPause destroys it; while the video
 * plays the still is hidden and it is shown again on destroy. With mode 0 the list is refreshed
 * from locally listed videos in onStart and clicks lead to local screens. Any other mode needs a
 * network connection and opens ActivityGallery with the category details.
 */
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
import catalog.CatalogItem;

import app.wallpaper.VideoWallpaperPlayer;
import app.wallpaper.ui.IntentHelper;
import app.wallpaper.ui.VideoFileUtils;

import com.bumptech.glide.Glide;
import net.ImageCache;

import rallarel.wallpaper.devil.R;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class ImageLoader extends Fragment implements View.OnClickListener {

    /**
     * Matched with equals against fileName to pick the bundled video instead of building remote
     * .jpg and .mp4 URLs, and passed in all three extras when opening ActivityWallpaper.
     */
    private static final String VIDEO_ASSET = "android.resource://rallarel.wallpaper.devil/2131820544";

    private ImageView backgroundView;
    /**
     * currentUrl holds the last URL given to loadImage or loadImageUrl and is what ActivityGallery
     * receives as f3, not fileName.
     */
    private String fileName, title, quote, currentUrl;
    private List<String> wallpapers;
    private TextView quoteView;
    private TextView countView;
    /**
     * Mode 0 switches this page to the locally listed videos; every other value uses the remote
     * catalog.
     */
    private int mode;
    /**
     * Upper bound on how many list entries cacheThumbnails preloads.
     */
    private final int maxPreview = 10;
    private PlayerView playerView;
    private ItemVideoPlayer videoPlayer;




    /**
     * Preloads thumbnails for the first entries only: with 25 names indices 0 to 9 are fetched,
     * with 4 names all four; each URL is the image directory plus the name plus ".webp".
     */
    private void cacheThumbnails() {
        if (wallpapers == null) return;
        if (wallpapers.size() < 1) return;
        for (int i = 0; i < maxPreview && i < wallpapers.size(); i++) {
            String url = CatalogPayloads.getImageDir(getContext()) + wallpapers.get(i) + ".webp";
            ImageCache.preload(getContext(), url);
        }
    }

    /**
     * The bundled video goes through loadImageUrl, which never caches; any other file name becomes
     * a remote .jpg that goes through the ImageCache-backed path.
     */
    private void loadBackground() {
        if (fileName.equals(VIDEO_ASSET)) {
            loadImageUrl(getContext(), VIDEO_ASSET, backgroundView);
        } else {
            String url = CatalogPayloads.getMediaBaseUrl(getContext()) + fileName + ".jpg";
            loadImage(getContext(), url, backgroundView);
        }
    }

    /**
     * Needs quote and wallpapers already set by onCreate. Taps on the video surface and on the
     * still both go to onClick. The label reads "1 wallpaper" for one entry and, say, "3
     * wallpapers" for three.
     */
    private void bindViews(View view) {

        playerView = view.findViewById(R.id.activity_main_item_video);
        playerView.getVideoSurfaceView().setOnClickListener(this);

        backgroundView = view.findViewById(R.id.activity_main_item_background);
        backgroundView.setOnClickListener(this);

        quoteView = view.findViewById(R.id.activity_main_item_tv_quote);
        quoteView.setText(quote);

        countView = view.findViewById(R.id.activity_main_item_tv_count);
        countView.setText(wallpapers.size() == 1 ? "1 wallpaper" : wallpapers.size() + " wallpapers");
    }

    /**
     * frame(0L) asks Glide for the first frame, so a video URI yields a still image; memory and
     * disk caches are both skipped, so each call decodes again.
     */
    private void loadImageUrl(Context context, String url, ImageView imageView) {
        currentUrl = url;
        {
            Glide.with(context).load(url).transition(DrawableTransitionOptions.withCrossFade(500)).skipMemoryCache(true).apply(new RequestOptions().frame(0L)).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        }
    }

    private void loadImage(Context context, String url, ImageView imageView) {
        currentUrl = url;
        loadImageCached(context, url, imageView);
    }

    /**
     * If ImageCache already holds the URL, the local cached path is loaded; otherwise the remote
     * URL is loaded and the listener writes the decoded bitmap into ImageCache, so the next call
     * for the same URL takes the first branch. It is static so callers can use it without a
     * fragment.
     */
    public static void loadImageCached(Context context, final String url, ImageView imageView) {

        if (ImageCache.isCached(context, url)) {
            String cacheUrl = ImageCache.getCachedPath(context, url);
            {
                Glide.with(context).load(cacheUrl).transition(DrawableTransitionOptions.withCrossFade(500)).skipMemoryCache(true).apply(new RequestOptions().frame(0L)).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
            }
        } else {
            {
                Glide.with(context).load(url).transition(DrawableTransitionOptions.withCrossFade(500)).apply(new RequestOptions().frame(0L)).skipMemoryCache(true).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Only BitmapDrawable results expose a Bitmap to save, and the bundled
                        // video URL is never written to the cache.
                        if (!url.contains(VIDEO_ASSET) && (drawable instanceof BitmapDrawable)) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            ImageCache.saveBitmap(context, url, bitmap);
                        }
                        // Returning false lets Glide go on and put the drawable into the
                        // ImageView.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide's normal path.
                        return false;
                    }
                }).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
            }
        }
    }

    /**
     * Keys f0 to f4 must match the ones onCreate reads back. The wallpapers list is copied into an
     * ArrayList so it can be stored and later read with getStringArrayList.
     */
    public static ImageLoader newInstance(int mode, CatalogItem category) {
        ImageLoader fragment = new ImageLoader();
        Bundle args = new Bundle();

        args.putInt("f0", mode);
        args.putString("f1", category.title);
        args.putString("f2", category.quote);
        args.putString("f3", category.fileName);
        args.putSerializable("f4", new ArrayList<>(category.wallpapers));

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ties the still's visibility to playback: hidden when playback starts, visible again on
     * destroy. Each onPlay also adds one to ActivityGallery.creditCount.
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
     * Setting the field to null after destroy makes a second call a no-op.
     */
    private void releaseVideo() {
        if (videoPlayer != null) {
            videoPlayer.destroy();
        }
        videoPlayer = null;
    }

    /**
     * A new player is built on every resume; remote videos use the same base URL and file name as
     * the still, with ".mp4" instead of ".jpg".
     */
    private void startVideo() {
        videoPlayer = new ItemVideoPlayer(getContext(), playerView);
        if (fileName.equals(VIDEO_ASSET)) {
            videoPlayer.setVideo(VIDEO_ASSET, true);
        } else {
            videoPlayer.setVideo(CatalogPayloads.getMediaBaseUrl(getContext()) + fileName + ".mp4", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Thumbnail preloading is skipped in mode 0, whose list comes from local files.
        if (mode != 0) cacheThumbnails();
        startVideo();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated, so countView is already bound. Only the sizes are compared: if
        // the arguments held 2 names and listVideos returns 3, the list is replaced and the label
        // shows "3 wallpapers".
        if (mode == 0) {
            List<String> downloads = VideoFileUtils.listVideos(getContext());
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
        // The network check is skipped for mode 0.
        if (mode != 0 && !IntentHelper.isNetworkAvailable(getContext())) {
            IntentHelper.showNoInternetToast(getContext());
            return;
        }
        if (mode == 0) {
            // More than one saved video opens ActivitySaved; zero or one opens ActivityWallpaper
            // with VIDEO_ASSET in u1, u2 and u3.
            if (wallpapers.size() > 1) {
                Intent i = new Intent(getActivity(), ActivitySaved.class);
                startActivity(i);
            } else {
                Intent i = new Intent(getActivity(), ActivityWallpaper.class);
                i.putExtra("u1", VIDEO_ASSET);
                i.putExtra("u2", VIDEO_ASSET);
                i.putExtra("u3", VIDEO_ASSET);
                startActivity(i);
            }
        } else {
            // The list is copied into an ArrayList so it can travel as a Serializable extra.
            Intent i = new Intent(getActivity(), ActivityGallery.class);
            i.putExtra("f1", title);
            i.putExtra("f2", quote);
            i.putExtra("f3", currentUrl);
            i.putExtra("f4", new ArrayList<>(wallpapers));
            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null strings and list, and mode 0.
        if (getArguments() != null) {
            mode = getArguments().getInt("f0");
            title = getArguments().getString("f1");
            quote = getArguments().getString("f2");
            fileName = getArguments().getString("f3");
            wallpapers = getArguments().getStringArrayList("f4");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container receives the returned view.
        return inflater.inflate(R.layout.activity_main_item, container, false);
    }
}
