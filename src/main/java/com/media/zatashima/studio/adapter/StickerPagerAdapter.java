/*
 * Gives each of the three pages its own four-column RecyclerView with an AdGridAdapter, kept in
 * adapters[] while the page exists. loaded[] marks pages whose content request has started. The
 * saved page lists its directory as soon as its grid is created. The other two fetch through
 * GiphyClient or TenorClient when setCurrentPage selects them, and a failed fetch clears the flag
 * so the next selection retries. Taps and long presses report the cell's item to the listener
 * unless clicks are disabled.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.media.zatashima.studio.giphy.GiphyClient;
import com.media.zatashima.studio.model.MediaDetails;
import com.media.zatashima.studio.tenor.api.TenorClient;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.ItemClickListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Three sticker pages: the GIFs already downloaded (AppUtils.giphyDir), GIPHY trending and Tenor
 * trending. A saved sticker is reported with its file uri and a null name; an online one with its
 * GIF url and its id, the name it is downloaded under. Online pages load when first selected.
 */
public class StickerPagerAdapter extends PagerAdapter {

    public interface OnStickerSelectedListener {
        void onStickerSelected(Uri uri, String fileName);
    }

    /**
     * Page indices equal the pager positions, and PAGE_COUNT sizes both arrays.
     */
    private static final int PAGE_SAVED = 0, PAGE_GIPHY = 1, PAGE_TENOR = 2, PAGE_COUNT = 3;

    private final Context context;
    private final OnStickerSelectedListener listener;
    private final boolean nightMode;
    private final AdGridAdapter[] adapters = new AdGridAdapter[PAGE_COUNT];
    /**
     * True once a load has started, not when it has finished. instantiateItem, destroyItem,
     * release and a failed fetch set it back to false.
     */
    private final boolean[] loaded = new boolean[PAGE_COUNT];
    private boolean clickEnabled = true;

    public StickerPagerAdapter(Context context, OnStickerSelectedListener listener, boolean nightMode) {
        this.context = context;
        this.listener = listener;
        this.nightMode = nightMode;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public void setCurrentPage(int page) {
        // Skips indices out of range and pages already started. loadPage returns early without
        // setting the flag when the page has no grid yet, so a later call can still load it.
        if (page >= 0 && page < PAGE_COUNT && !loaded[page]) {
            loadPage(page);
        }
    }

    /**
     * Resumes image loading and lists the saved stickers again (new downloads show up).
     */
    public void onResume() {
        Glide.with(context).resumeRequests();
        // Only the saved page is reloaded, and only while its grid exists; online pages keep the
        // items they already have.
        if (adapters[PAGE_SAVED] != null) {
            loadPage(PAGE_SAVED);
        }
    }

    public void onPause() {
        Glide.with(context).pauseRequests();
    }

    /**
     * Empties and drops every grid's adapter and clears every flag. Taps then find no adapter and
     * do nothing, and no page loads until instantiateItem builds its grid again.
     */
    public void release() {
        for (int i = 0; i < PAGE_COUNT; i++) {
            if (adapters[i] != null) {
                adapters[i].clearItems();
                adapters[i] = null;
            }
            loaded[i] = false;
        }
    }

    private void loadPage(int page) {
        AdGridAdapter adapter = adapters[page];
        if (adapter == null) {
            return;
        }
        // Set before the asynchronous fetch, so selecting the page again while a request is
        // running does not start a second one.
        loaded[page] = true;
        if (page == PAGE_SAVED) {
            ArrayList<MediaDetails> items = new ArrayList<>();
            File[] files = new File(AppUtils.giphyDir).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Skips directories and zero-byte files, so an empty file never shows as a
                    // sticker.
                    if (file.isFile() && file.length() > 0) {
                        MediaDetails details = new MediaDetails(file.getAbsolutePath());
                        details.setAlbum(file.getAbsolutePath());
                        items.add(details);
                    }
                }
            }
            adapter.setItems(items);
        } else if (page == PAGE_GIPHY) {
            // The cast needs the context to be an Activity whenever the GIPHY page loads, or it
            // throws ClassCastException.
            GiphyClient.getInstance().load((Activity) context, 0, null, new GiphyClient.GiphyCallback() {
                @Override
                public void onSuccess(ArrayList<MediaDetails> list) {
                    showOnline(PAGE_GIPHY, list);
                }

                @Override
                public void onError(Throwable error) {
                    // Clearing the flag lets the next setCurrentPage(PAGE_GIPHY) try again.
                    loaded[PAGE_GIPHY] = false;
                }
            });
        } else {
            TenorClient.getInstance().fetchGifs(context, 0, null, new TenorClient.TenorCallback() {
                @Override
                public void onSuccess(ArrayList<MediaDetails> list) {
                    showOnline(PAGE_TENOR, list);
                }

                @Override
                public void onError(Throwable error) {
                    loaded[PAGE_TENOR] = false;
                }
            });
        }
    }

    private void showOnline(int page, ArrayList<MediaDetails> list) {
        // The grid may be destroyed while the request runs; its results are then dropped.
        if (adapters[page] != null) {
            adapters[page].setItems(list);
        }
    }

    private void onStickerClicked(int page, int position) {
        AdGridAdapter adapter = adapters[page];
        MediaDetails item = adapter != null ? adapter.getItem(position) : null;
        // A tap does nothing while clicks are disabled, when the page has no adapter, when getItem
        // returns null, or when there is no listener.
        if (!clickEnabled || item == null || listener == null) {
            return;
        }
        if (page == PAGE_SAVED) {
            listener.onStickerSelected(Uri.fromFile(new File(item.getPath())), null);
        } else {
            // For online items the uri is parsed from getArtist and the name comes from
            // getMimeType.
            listener.onStickerSelected(Uri.parse(item.getArtist()), item.getMimeType());
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each instantiation builds a new grid and adapter; nothing is reused from an earlier one.
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, 4));
        grid.setBackgroundColor(nightMode ? Color.BLACK : Color.WHITE);
        AdGridAdapter adapter = new AdGridAdapter(context, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // position is captured here, so every tap goes to this page's current adapter in
                // adapters[].
                onStickerClicked(position, pos);
            }

            @Override
            public void onItemLongClick(View view, int pos) {
                // A long press reports the sticker just as a tap does.
                onStickerClicked(position, pos);
            }
        });
        grid.setAdapter(adapter);
        adapters[position] = adapter;
        // The new adapter is empty, so the flag is reset. Only the saved page fills at once; the
        // online pages wait for setCurrentPage.
        loaded[position] = false;
        if (position == PAGE_SAVED) {
            loadPage(PAGE_SAVED);
        }
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Forgetting the adapter drops any results still on the way, and the reset flag makes the
        // page fetch again once it is rebuilt and selected.
        adapters[position] = null;
        loaded[position] = false;
    }
}
