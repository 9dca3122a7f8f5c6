/*
 * Shows the current AudioPlayer item's title and subtitle along with an album view, through a data
 * binding whose player variable is the AudioPlayer singleton. refresh redraws the album view every
 * time but rewrites the text only when leaving Idle or entering Preparing. While playback is not
 * local and a cast device name is known, the subtitle shows that name with a connected icon.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.databinding.PlayerBinding;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastUtils;

public class MediaInfoView extends ConstraintLayout {
    /**
     * The state seen by the previous refresh. It starts at Idle, so the first refresh always fills
     * in the text.
     */
    private PlayerState playbackState = PlayerState.Idle;

    public MediaInfoView(Context context) {
        super(context);

        initialize();
    }

    public MediaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public MediaInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    private void initialize() {
        // In the layout editor the plain layout is inflated, with no binding to the player.
        if(isInEditMode()) {
            ViewUtils.inflate(R.layout.media_info_view, this, getContext());
            return;
        }

        LayoutInflater inflater = (LayoutInflater)  getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewDataBinding viewDataBinding = DataBindingUtil.inflate(inflater, R.layout.media_info_view, this, true);
        viewDataBinding.setVariable(PlayerBinding.VARIABLE_PLAYER, AudioPlayer.getInstance());
        ViewUtils.applyMarginPercent(viewDataBinding, R.dimen.sdw_margin_percent_default);

        // Lets children draw outside this view and its padding.
        setClipChildren(false);
        setClipToPadding(false);

        refresh();
    }

    private void updateInfoText() {
        String title;
        String subtitle;
        Button subtitleButton = null;
        PlaylistItem item = AudioPlayer.getInstance().getCurrentItem();
        // With no current item, both title and subtitle are null.
        title = item != null ? item.title : null;
        TextView titleView = findViewById(R.id.title);
        ViewUtils.setText(titleView, title, true);

        subtitle = (item != null) ? item.getSubtitle() : null;

        Drawable icon = null;
        // A remote session replaces the item's subtitle with the device name. Otherwise icon stays
        // null, which removes any icon left over from an earlier cast.
        if(!AudioPlayer.getInstance().isLocalPlayback() && CastUtils.getDeviceName() != null) {
            subtitle = CastUtils.getDeviceName();
            icon = ContextCompat.getDrawable(TheChurchApp.getAppContext(), R.drawable.ic_mr_button_connected_30_dark);
        }

        subtitleButton = findViewById(R.id.subtitle);
        if(subtitleButton != null) {
            subtitleButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }

        ViewUtils.setText(subtitleButton, subtitle, true);
    }

    public void refresh() {
        MediaAlbumView view = findViewById(R.id.album_view);
        if(view != null) {
            view.refresh();
        }

        PlayerState previousState = playbackState;
        playbackState = AudioPlayer.getInstance().getState();
        // For example, Idle to Playing or Paused to Preparing rewrites the text, while Playing to
        // Paused keeps it.
        if(previousState == PlayerState.Idle || playbackState == PlayerState.Preparing) {
            updateInfoText();
        }
    }
}
