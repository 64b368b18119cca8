/*
 * Shows saved wallpaper names in a two-column staggered grid that grows in batches as the user
 * scrolls. setUpGrid must run first: it copies up to 10 leading names into loadedPaths and
 * installs the adapter. A scroll listener then schedules loadNextBatch, which appends up to 6 more
 * names and preloads their images. Each cell turns its name into image, preview and video
 * locations and, on tap, opens ActivityWallpaper with them. Launches pass an ad gate that shares
 * ActivityGallery.creditCount with the batch loader.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.RequestManager;
import com.rallarel.wallpaper.gallery.ActivityGallery;
import com.rallarel.wallpaper.livewallpaper.ActivityWallpaper;

import com.bumptech.glide.Glide;
import net.ImageCache;

import catalog.CatalogPayloads;

import app.wallpaper.ui.ScreenUtil;
import app.wallpaper.ui.UnityAdHelper;
import app.wallpaper.ui.VideoFileUtils;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.RequestOptions;

import rallarel.wallpaper.devil.R;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class SavedWallpapersAdapter {
    private Context context;
    private RecyclerView recyclerView;
    private GalleryAdapter adapter;
    /**
     * The caller's full list; loadedPaths is built as its leading slice, so an adapter position
     * picks the same entry in both.
     */
    private List<String> paths;
    private List<String> loadedPaths;
    /**
     * Set when a load is scheduled and cleared when loadNextBatch ends, so repeated scroll events
     * at the bottom queue one batch.
     */
    private boolean loading = false;

    public SavedWallpapersAdapter(Context context, RecyclerView recyclerView, List<String> list) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.paths = list;
    }

    // scrollListener
    private void loadMore() {
        loadNextBatch();
    }

    /**
     * Takes the window of up to 6 names after those shown. With 23 paths and 10 loaded, indices 10
     * to 15 are added. With 22 loaded only index 22 is added, and with 23 loaded the batch is
     * empty and zero items are inserted.
     */
    private void loadNextBatch() {
        int start = loadedPaths.size();
        int end = start + 6;

        int size = paths.size();
        List<String> newBatch = new ArrayList<>();
        for (int i = start; i < end; i++) {
            if (i == size) break;
            String favPath = paths.get(i);
            newBatch.add(favPath);

            String link = CatalogPayloads.getImageDir(context) + favPath + ".webp";
            // preload the wallpaper image
            ImageCache.preload(context, link);
        }

        loadedPaths.addAll(loadedPaths.size(), newBatch);
        adapter.notifyItemRangeInserted(start, newBatch.size());

        loading = false;
        // Every batch, even an empty one, counts toward the threshold of 20 in startActivityOrAd.
        ActivityGallery.creditCount++;
    }

    /**
     * Until onAdReady fires, adReady stays false and launches go straight through. After a
     * completed ad the count resets, the saved intent starts without transition options, and a new
     * ad is requested.
     */
    public void attachAds(Activity activity){
        adHelper = new UnityAdHelper(activity, "ViewPager", new UnityAdHelper.AdCallback() {
            @Override public void onAdReady() {
                adReady = true;
            }

            @Override public void onAdCompleted() {
                adReady = false;
                ActivityGallery.creditCount = 0;
                startActivityNow(pendingIntent, null);

                adHelper.loadAd();
            }
        });
        adHelper.loadAd();
    }

    private boolean adReady = false;
    private UnityAdHelper adHelper;
    private Intent pendingIntent;

    /**
     * The load runs 100 ms later on the main thread, after this scroll callback has already set
     * loading.
     */
    private void scheduleLoad() {
        new Handler().postDelayed(this::loadMore, 100);
    }

    // adsManager
    private void startActivityOrAd(Intent intent, Bundle options) {
        if ( ! adReady || ActivityGallery.creditCount < 20) {
            startActivityNow(intent, options);
            return;
        }
        pendingIntent = intent;
        adHelper.showAd();
    }

    private void startActivityNow(Intent intent, Bundle options) {
        if (options != null) {
            context.startActivity(intent, options);
        } else {
            context.startActivity(intent);
        }
        pendingIntent = null;
    }

    // RecyclerView
    public void setUpGrid() {
        if (context == null || ((Activity) context).isFinishing())
            return;

        if (paths == null || paths.size() < 1)
            return;

        // With 4 paths all 4 load at once, and later batches add nothing.
        int startCount = 10;
        startCount = paths.size()<startCount? paths.size(): startCount;

        loadedPaths = new ArrayList<>();
        for (int i = 0; i < startCount; i++) {
            loadedPaths.add(paths.get(i));
        }

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        adapter = new GalleryAdapter();
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // reached the bottom of the list
                if (!loading && !recyclerView.canScrollVertically(1)) {
                    scheduleLoad();
                    loading = true;
                }
            }
        });
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryItemHolder> {
        private RequestManager requestManager;
        private int itemSize;

        public GalleryAdapter() {
            requestManager = Glide.with(context);

            new ScreenUtil().updateMetrics();
            final float screenWidth = new ScreenUtil().getScreenWidth();
            // Every cell gets the same height, 40% of screen width: 1080 px gives 432 px.
            itemSize = (int) (screenWidth / 2.5f);
        }

        @Override
        public GalleryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.activity_gallery_item, parent, false);
            return new GalleryItemHolder(view);
        }

        @Override
        public void onViewRecycled(GalleryItemHolder holder) {
            // Clearing the Glide request keeps a late result from landing in a cell now bound to
            // another entry.
            holder.loadBackground(requestManager);
            super.onViewRecycled(holder);
        }

        @Override
        public void onBindViewHolder(final GalleryItemHolder holder, final int position) {

            // ------------ item size
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, itemSize);

            holder.itemView.setLayoutParams(layoutParams);

            holder.bindImage(requestManager, paths.get(position));
            holder.setPosition(position);
        }

        @Override
        public int getItemCount() {
            return loadedPaths.size();
        }
    }

    private class GalleryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public View itemView;
        private ImageView background;
        private int position;
        private String videoUrl, imageUrl, previewUrl;

        public GalleryItemHolder(View itemView) {
            super(itemView);

            this.itemView = itemView;

            background = (ImageView) itemView.findViewById(R.id.activity_gallery_item_background);
            background.setOnClickListener(this);
        }

        public void loadBackground(RequestManager requestManager) {
            requestManager.clear(background);
        }

        /**
         * Sets the three URLs that onClick sends. It loads imageUrl taking the frame at 1000
         * microseconds when the source is a video, cross-fades over 500 ms and skips memory and
         * disk caches, so each bind decodes again.
         */
        public void bindImage(RequestManager requestManager, String filename) {

            // This one fixed resource URI serves unchanged as image, preview and video.
            if ("android.resource://rallarel.wallpaper.devil/2131820544".equals(filename)) {
                imageUrl = filename;
                previewUrl = filename;
                videoUrl = filename;

            } else if (filename.contains("rallarel.wallpaper.devil")) {
                String localPath = VideoFileUtils.resolveVideoPath(context, filename);
                imageUrl = localPath;
                previewUrl = localPath;
                videoUrl = localPath;

            } else {
                // Plain names map to a .webp image, a .webp preview and an .mp4 video in separate
                // catalog directories.
                imageUrl = CatalogPayloads.getImageDir(context) + filename + ".webp";
                previewUrl = CatalogPayloads.getPreviewDir(context) + filename + ".webp";
                videoUrl = CatalogPayloads.getVideoDir(context) + filename + ".mp4";
            }

            // ------------ set image
            requestManager
                    .load(imageUrl)
                    .apply(new RequestOptions().frame(1000L))
                    .transition(DrawableTransitionOptions.withCrossFade(500))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(background);
        }

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Sends the URLs from this holder's last bind as extras u1, u2 and u3. The image view is
         * the shared element under its own transition name.
         */
        @Override
        public void onClick(View v) {
            // ------------ click on image
            Intent intentWallpaper = new Intent(context, ActivityWallpaper.class);

            // ------------ pass images into new activity
            intentWallpaper.putExtra("u1", imageUrl);
            intentWallpaper.putExtra("u2", previewUrl);
            intentWallpaper.putExtra("u3", videoUrl);

            // ------------ shared element transition
            if (context != null && context instanceof Activity) {
                Pair<View, String> pair1 = Pair.create(background, ViewCompat.getTransitionName(background));
                ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(((Activity) context), pair1);
                startActivityOrAd(intentWallpaper, optionsCompat.toBundle());
            } else {
                startActivityOrAd(intentWallpaper, null);
            }
        }
    }
}
