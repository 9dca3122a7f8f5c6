/*
 * Builds the header bar of the media screen. It inflates its layout, adds a cast route button to
 * the action menu, and wires a playlist button and a close button that finishes the current
 * activity. refreshState reads the AudioPlayer singleton. It refreshes the title and subtitle only
 * on certain state changes, and it shows the playlist button only when there is more than one
 * item. The playlist dialog is created lazily on the first tap. Detaching dismisses the dialog but
 * keeps it, while release drops it.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.ActionMenuView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.cast.CastUtils;

public class MediaTopControls extends ConstraintLayout {

    // MARK: - Local Vars

    private PlayerState playState = PlayerState.Idle;
    private PlaylistDialog playlistDialog;

    // MARK: - ctor

    public MediaTopControls(Context context) { super(context); init(); }
    public MediaTopControls(Context context, AttributeSet set) { super(context, set); init(); }
    public MediaTopControls(Context context, AttributeSet set, int defStyle) { super(context, set, defStyle); init(); }

    private void init() {
        ViewUtils.inflate(R.layout.media_top_controls, this, getContext());
        // In the layout editor it stops after inflating, so the player singleton and cast setup
        // are never touched.
        if (isInEditMode()) return;

        ActionMenuView actionMenu = findViewById(R.id.media_route_action_menu_view);
        if (actionMenu != null) {
            CastUtils.addMediaRouteButton(actionMenu.getMenu(), getContext());
        }

        ImageButton button = findViewById(R.id.media_playlist_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // On the first tap this creates the dialog. On later taps it dismisses the
                    // existing dialog and calls refresh on it, so show() then redisplays that same
                    // instance.
                    showPlaylist();

                    if (playlistDialog != null) {
                        playlistDialog.show();
                    }
                }
            });
        }

        button = findViewById(R.id.media_close_button);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (TheChurchApp.getCurrentActivity() != null) {
                        TheChurchApp.getCurrentActivity().finish();
                    }
                }
            });
        }

        // playState starts as Idle, so this first call always runs updateMediaInfo and records the
        // player's real state.
        refreshState();
    }

    // reuses an existing dialog (refreshed) or creates a new one
    private void showPlaylist() {
        // If the layout has no playlist button, no dialog is ever created and a tap shows nothing.
        if (findViewById(R.id.media_playlist_button) != null) {
            Dialog dialog = playlistDialog;
            if (dialog != null) {
                dialog.dismiss();
                playlistDialog.refresh();
            } else {
                playlistDialog = new PlaylistDialog(getContext());
            }
        }
    }

    private void updateMediaInfo() {
        PlaylistItem item = AudioPlayer.getInstance().getCurrentItem();
        String title = null;
        String subtitle = null;
        if (item != null) {
            title = item.title;
            subtitle = item.getSubtitle();
        }
        boolean isVideo = AudioPlayer.getInstance().videoRequested;
        // Text appears only for video. For audio-only playback, both views receive null even when
        // an item exists.
        if (!isVideo) {
            // no video requested - clear both title and subtitle
            title = null;
            subtitle = null;
        }
        ViewUtils.setText(findViewById(R.id.title), title, true);
        ViewUtils.setText(findViewById(R.id.subtitle), subtitle, true);
    }

    // MARK: - Public methods

    public void release() {
        ImageButton button = findViewById(R.id.media_playlist_button);
        if (button != null) {
            button.setOnClickListener(null);
        }

        if (playlistDialog != null) {
            playlistDialog.release();
        }
        // After release, refreshState and detach skip the dialog. The click listener was also
        // removed above, so no new dialog is built.
        playlistDialog = null;
    }

    public void refreshState() {
        // state
        PlayerState lastState = playState;
        playState = AudioPlayer.getInstance().getState();

        // Example: a move from Idle to Preparing updates the text, but a move from Started to
        // Paused does not. The text changes only when leaving Idle or entering Preparing.
        if (lastState == PlayerState.Idle || playState == PlayerState.Preparing) {
            updateMediaInfo();
        }

        // playlist
        ViewUtils.setVisible(findViewById(R.id.media_playlist_button), AudioPlayer.getInstance().getPlaylistSize() > 1);
        if (playlistDialog != null) {
            playlistDialog.refresh();
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) return;

        Dialog dialog = playlistDialog;
        if (dialog != null) {
            // The dialog is dismissed but the reference is kept, so a later tap reuses it.
            dialog.dismiss();
        }
    }
}
