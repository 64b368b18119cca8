/*
 * Screen that shows the locally saved live wallpaper videos in a grid, with back, menu and remove
 * buttons. The grid is built by loadList from VideoFileUtils.listVideos, once at creation and
 * again after each confirmed removal. Removal asks for confirmation, calls
 * VideoFileUtils.deleteUnusedVideos and reports the count in a toast. Once the activity has been
 * stopped, every later resume tries to show a rating dialog, which is dismissed on pause.
 */
package com.rallarel.wallpaper.saved;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.wallpaper.ui.MenuDialog;
import app.wallpaper.ui.RatingDialog;
import app.wallpaper.ui.VideoFileUtils;

import app.gallery.SavedWallpapersAdapter;

import rallarel.wallpaper.devil.R;

public class ActivitySaved extends AppCompatActivity {

    private SavedWallpapersAdapter adapter;
    /**
     * Set in onStop and never reset, so the first resume after onCreate shows no rating dialog but
     * each return from another screen does.
     */
    private boolean reloadOnResume = false;
    private RatingDialog ratingDialog;

    private void setupButtons() {
        ((ImageView) findViewById(R.id.activity_saved_iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivitySaved.this.onBackPressed();
            }
        });
        ((ImageView) findViewById(R.id.activity_saved_iv_more)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MenuDialog(ActivitySaved.this).show();
            }
        });
        ((ImageView) findViewById(R.id.activity_saved_iv_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySaved.this);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yields the number of videos deleted, used for the toast below.
                                int removed = VideoFileUtils.deleteUnusedVideos(ActivitySaved.this);
                                dialog.cancel();
                                // Rebuilding the grid drops the deleted files from view.
                                ActivitySaved.this.loadList();
                                // Example: 3 removed shows "You remove: 3 Live Wallpapers"; 0
                                // shows the message that none could be removed.
                                if (removed >= 1) {
                                    Toast.makeText(ActivitySaved.this, "You remove: " + removed + " Live Wallpapers", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(ActivitySaved.this, "You cant remove any Live Wallpapers", Toast.LENGTH_LONG).show();
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.cancel();
                                break;
                        }
                    }
                };
                builder.setMessage("Remove all unused Live Wallpapers?").setPositiveButton("Yes", listener).setNegativeButton("No", listener).create().show();
            }
        });
        // The first fill of the grid happens here, after the buttons are wired, so onCreate needs
        // no separate call.
        loadList();
    }

    private void loadList() {
        // Each call builds a new adapter over a fresh file list, replacing the previous one.
        adapter = new SavedWallpapersAdapter(this,
                (RecyclerView) findViewById(R.id.activity_saved_rv),
                VideoFileUtils.listVideos(this));
        adapter.setUpGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saved);

        setupButtons();
    }

    @Override
    protected void onPause() {
        if (ratingDialog != null) {
            // Dismissing on pause keeps the dialog from staying on a paused window; the next
            // resume builds a new one.
            ratingDialog.dismiss();
            ratingDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadOnResume) {
            ratingDialog = new RatingDialog(ActivitySaved.this);
            ratingDialog.tryShow();
        }
    }

    @Override
    protected void onStop() {
        reloadOnResume = true;
        super.onStop();
    }
}
