/*
 * Shows the downloaded playlist items held by PlaylistLibrary as rows in a list, and plays a
 * finished download when its row is tapped. The fragment registers with PlaylistLibrary in
 * onCreateView and with AudioPlayer in onResume, and removes both in onDestroyView. Their
 * callbacks redraw the rows through the single PlaylistDownloadsAdapter built in
 * initializeContent. A background view is shown only while the library holds no items. onDestroy
 * clears the adapter, so onItemUpdated checks it for null before using it.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.GridFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideApp;

import java.util.List;

public class MediaDownloadsFragment extends GridFragment implements PlaylistLibrary.Listener, AudioPlayer.PlayerListener {
    public static final String TAG = "MediaDownloadsFragment";

    /**
     * Created anew on each initializeContent call and set to null in onDestroy. Callbacks other
     * than onItemUpdated use it without a check, so they depend on running between those two
     * points.
     */
    private PlaylistDownloadsAdapter adapter;

    @SuppressLint("ValidFragment")
    public MediaDownloadsFragment(NavigationHandler handler) {
        super(handler);
    }

    public MediaDownloadsFragment() {
        super();
    }

    @Override
    protected boolean supportsKebabMenu() {
        return false;
    }

    @Override
    protected boolean supportsConnectionBar() {
        return false;
    }

    @Override
    protected void ensureHeaderViews() {
        ListView listView = getListView();

        // Returns early once any header exists, so recreating the view or calling
        // initializeContent again does not stack extra headers.
        if (listView.getHeaderViewsCount() > 0) {
            return;
        }

        // Empty, non-selectable header view
        View tempHeaderView = new View(getActivity());
        listView.addHeaderView(tempHeaderView, null, false);
    }

    /**
     * Leaving the active state clears any row selection; becoming active changes nothing.
     */
    public void notifyActive(boolean active) {
        if (!active) {
            adapter.clearSelection();
        }
    }

    protected void setupTableRowAdapter() {
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        Log.d(TAG, "Setting up adapter with " + items.size() + "items");

        ListDisplayOptions adapterOptions = new ListDisplayOptions();
        adapterOptions.style = DisplayOptions.Style.Rows;
        // 1.7777778 is 16 divided by 9.
        adapterOptions.itemOptions.indicatorAspectRatio = 1.7777778f;
        adapterOptions.validate();

        adapter = new PlaylistDownloadsAdapter(getActivity(), getListView(), this, adapterOptions, GlideApp.with(this), items);
        setListAdapter(adapter);

        // The background shows only for an empty library: 0 items shows it, and 1 or more hides
        // it.
        ViewUtils.setVisible(findViewById(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed in onDestroyView, not on pause.
        AudioPlayer.addListener(this);
        // Asks PlaylistLibrary to restart downloads each time the screen resumes.
        PlaylistLibrary.restartDownloads();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Content is built before the library listener is added, so the adapter already exists
        // when onLibraryChanged first runs.
        initializeContent();
        PlaylistLibrary.addListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Both listeners are removed before super.onDestroyView, so no callback reaches the
        // fragment after its views are gone.
        PlaylistLibrary.removeListener(this);
        AudioPlayer.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    public int getBackgroundResourceId() {
        return R.color.transparent;
    }

    @Override
    public void onClick(View v) {
        // In action mode a tap only toggles the row's checked state and never starts playback.
        if (adapter.hasActionMode()) {
            adapter.toggleChecked(v);
        } else if (canClickItem(v)) {
            PlaylistItem item = (PlaylistItem)v.getTag();
            // Rows with no tag, or whose download has not finished, are ignored, so only complete
            // downloads are played.
            if (item == null || item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
                return;
            }

            String url = null;
            if(AudioPlayer.getInstance().getCurrentItem() != null) {
                url = AudioPlayer.getInstance().getCurrentItem().getAudioUrlString();
            }
            // Items are matched by audio URL. Tapping the item already loaded resumes it, and any
            // other item is loaded fresh with its saved sharing data.
            if (url != null && url.equals(item.getAudioUrlString())) {
                AudioPlayer.getInstance().playOrResume();
            } else {
                // These are set before play so the new item starts on its own as audio.
                AudioPlayer.getInstance().autoPlay = true;
                AudioPlayer.getInstance().videoRequested = false;
                AudioPlayer.getInstance().play(item, PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item)));
            }
            // Both branches end by opening the playlist screen.
            AudioPlayer.getInstance().navigateToPlaylist(getContext());
        }
    }

    public int getLayoutResourceId() {
        return R.layout.now_playing_downloads_grid;
    }

    public void initializeContent() {
        ensureHeaderViews();
        setupTableRowAdapter();
        showContent();
    }

    public void onLibraryChanged() {
        // The visibility and the list are updated on the UI thread because the callback is not
        // assumed to arrive on the main thread.
        ViewUtils.setVisibleOnUiThread(findViewById(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0, getActivity());
        getActivity().runOnUiThread(adapter::notifyDataSetChanged);
    }

    // region Player Controller Listener methods

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
        // Only Prepared and Idle redraw the rows; other states leave the list as it is.
        if (playerState == PlayerState.Prepared || playerState == PlayerState.Idle) {
            adapter.notifyDataSetChanged();
        }
    }

    public void onPositionChanged(PlaylistItem item, int position, int duration) {
        // Position updates for items whose download is not complete are ignored.
        if (item != null && item.isDownloadComplete()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBufferedChanged(int percentBuffered) {
    }

    @Override
    public void onScan(AudioPlayer playerController) {
    }

    @Override
    public void onSeekComplete(AudioPlayer playerController) {
    }

    public void onPlaybackComplete(PlaylistItem item) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem playlistItem, AudioPlayer playerController) {
    }

    @Override
    public void onItemUpdated(PlaylistItem item) {
        if (adapter == null) {
            return;
        }

        adapter.notifyDataSetChanged();
    }
}
