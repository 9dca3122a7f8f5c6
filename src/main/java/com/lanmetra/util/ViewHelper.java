/*
 * Sizes, colours, pads and shows or hides the row_thumbnail view found inside a given cell view.
 * applyThumbnailStyle sizes it through setupCell, then colours it and uses padding to shrink the
 * drawn image inside the coloured block.
 */
package com.lanmetra.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.glide.GlideRequests;

/**
 * Styles the thumbnail of a list cell or player view: the view with id row_thumbnail inside the
 * given view. It is a coloured block that the thumbnail image is drawn on, and stands in for the
 * image while there is none. Views without a thumbnail are left alone.
 */
public class ViewHelper {
    /**
     * Shows or hides the thumbnail.
     *
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public static void setVisibility(View view, int visibility) {
        // Tolerates both a null cell and a cell without a thumbnail.
        View thumbnail = view != null ? view.findViewById(R.id.row_thumbnail) : null;
        if (thumbnail != null) {
            thumbnail.setVisibility(visibility);
        }
    }

    /**
     * Sizes the thumbnail.
     *
     * @param imageLoader The request manager the cell's images load through.
     */
    public static void setupCell(GlideRequests imageLoader, View view, int width, int height) {
        // Unlike setVisibility, this does not check the cell view itself for null; only a missing
        // thumbnail is tolerated.
        View thumbnail = view.findViewById(R.id.row_thumbnail);
        if (thumbnail == null) {
            return;
        }
        ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
        // The size is written into the existing layout params, which are set again so the view
        // lays out anew.
        params.width = width;
        params.height = height;
        thumbnail.setLayoutParams(params);
    }

    /**
     * Sizes and colours the thumbnail.
     *
     * @param imageLoader The request manager the cell's images load through.
     * @param color The colour of the block behind the image.
     * @param scale The part of the block's size the image takes, centred, e.g. 0.7 leaves a
     *              border of 15 % on each side.
     * @param animate True to fade the thumbnail in.
     */
    public static void applyThumbnailStyle(GlideRequests imageLoader, View view, int width, int height, int color, float scale, boolean animate) {
        setupCell(imageLoader, view, width, height);
        // Looked up again because setupCell returns nothing.
        View thumbnail = view.findViewById(R.id.row_thumbnail);
        if (thumbnail == null) {
            return;
        }

        thumbnail.setBackgroundColor(color);
        // The inset is computed from the requested size, not the measured one; e.g. width 120,
        // height 80 and scale 0.5 give padding of 30 left and right and 20 top and bottom.
        int insetX = Math.round(width * (1 - scale) / 2);
        int insetY = Math.round(height * (1 - scale) / 2);
        thumbnail.setPadding(insetX, insetY, insetX, insetY);

        if (animate) {
            thumbnail.startAnimation(AnimationUtils.loadAnimation(thumbnail.getContext(), android.R.anim.fade_in));
        }
    }
}
