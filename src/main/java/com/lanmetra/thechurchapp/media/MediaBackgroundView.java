/*
 * Fills the player background with the current item's artwork, rounded, under a color layer taken
 * from the player's active color. Construction inflates media_background_view and calls refresh.
 * refresh rebinds the image and the color only on the first pass or while the player is preparing.
 * In the layout editor the view only inflates the layout.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingUtil;

import com.bumptech.glide.request.RequestOptions;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideApp;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.transformations.RoundedCornerTransform;

public class MediaBackgroundView extends RelativeLayout {

    /**
     * Last state seen by refresh. It is Idle when the constructor's refresh runs, so the first
     * call always binds.
     */
    private PlayerState playbackState = PlayerState.Idle;

    public MediaBackgroundView(Context context) {
        super(context);

        initView();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        if (isInEditMode())
            ViewUtils.inflate(R.layout.media_background_view, this, getContext());
        else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            DataBindingUtil.inflate(inflater, R.layout.media_background_view, this, true);

            refresh();
        }
    }

    private void bindBackgroundImage() {
        final ImageView backgroundImage = findViewById(R.id.background_image);

        if (backgroundImage != null) {
            // generate artwork image
            RequestOptions options = GlideImages.defaultOptions()
                    .transform(new RoundedCornerTransform(getContext(),20, 128));

            // Unlike the album artwork, this load does not wait for a pre-draw pass with a
            // measured size.
            GlideImages.load(AudioPlayer.getInstance().getAlbumArtSource(),
                    GlideApp.with(getContext()), options, null)
                    .into(backgroundImage);
        }
    }

    private void updateColorView() {
        View colorView = findViewById(R.id.color_view);

        if (colorView != null) {
            String colorString = AudioPlayer.getInstance().getActiveColorHex();
            // A null hex gives 0, which is fully transparent as an ARGB value, so the color layer
            // disappears when the player has no active color.
            int color = (colorString != null) ? ColorUtils.parseColor(colorString) : 0;

            // use alpha if an image is present
            if (AudioPlayer.getInstance().getAlbumArtSource() != null)
                color = ColorUtils.withAlpha(color, .7f);

            colorView.setBackgroundColor(color);
        }
    }

    public void refresh() {
        PlayerState previousState = playbackState;
        playbackState = AudioPlayer.getInstance().getState();

        // Rebinds on the first refresh or while preparing; other transitions, such as Playing to
        // Paused, keep the current image and color.
        if (previousState == PlayerState.Idle || playbackState == PlayerState.Preparing) {
            // update background image
            bindBackgroundImage();

            updateColorView();
        }
    }
}
