package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.GlideException;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridCellAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TimeFormatter;
import com.lanmetra.util.UrlHelper;
import com.lanmetra.util.ViewHelper;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.glide.GlideRequests;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.glide.transformations.RoundedCornerTransform;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.PopupItem;
import com.lanmetra.widgets.PopupListDialog;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for the playlist manager
 */
public class PlaylistDownloadsAdapter extends GridCellAdapter<PlaylistItem>
    implements PopupListDialog.ItemSelectListener, View.OnLongClickListener, View.OnTouchListener {
  private PopupListDialog dialog;
  private boolean touchActive = false;

  // The currently selected item (for the actions menu)
  private PlaylistItem selectedItem = null;

  public PlaylistDownloadsAdapter(
      Context context,
      AbsListView gridView,
      View.OnClickListener itemClickListener,
      ListDisplayOptions displayOptions,
      GlideRequests imageLoader,
      List<PlaylistItem> data) {
    super(context, gridView, itemClickListener, displayOptions, imageLoader, data);
    // checked is indexed by an item's position in PlaylistLibrary.getItems(), not by adapter
    // position; notifyDataSetChanged reallocates it whenever the data count changes.
    checked = new boolean[data.size()];
  }

  /**
   * Load an image for the specified view
   */
  private void loadImage(
      int viewId, View view, String albumArtSource, final com.bumptech.glide.request.RequestListener<Drawable> listener, boolean imageIsOnline, boolean isBackgroundBlurred) {
    ImageView imageView = view.findViewById(viewId);
    if (imageView == null) {
      return;
    }

    // If the item has an art source, then load it
    if (imageIsOnline && albumArtSource != null) {
      // A path that exists on disk is loaded as a File, and anything else is passed on as the
      // string, so downloaded art is read locally.
      Object albumArtUri = (new File(albumArtSource).exists() ? new File(albumArtSource) : albumArtSource);

      RequestOptions transitionOptions = new RequestOptions();

      // Only the background image gets the rounded corner transform on top of the default options;
      // the album art uses bare options.
      RequestOptions options = isBackgroundBlurred
          ? GlideImages.defaultOptions().transform(new RoundedCornerTransform(getContext(), 8, 15))
          : transitionOptions;

      GlideImages.load(albumArtUri, imageLoader, options, null)
          .listener(listener)
          .into(imageView);
    }

    // Otherwise load the placeholder
    else {
      GlideImages.loadPlaceholder(imageLoader, imageView);
      imageView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets up the action menu button for the specified item
   *
   * @param view The view containing the action menu button
   * @param item The item to show the action menu for
   */
  private void setupMenuButton(View view, final PlaylistItem item) {
    if (view == null || item == null) {
      return;
    }
    View itemActionMenuButton = view.findViewById(R.id.item_action_menu_button);
    if (itemActionMenuButton == null) {
      return;
    }
    itemActionMenuButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            selectedItem = item;
            showActionMenu();
            if (dialog != null) {
              dialog.show();
            }
          }
        });
  }

  /**
   * Binds the artwork for the specified view to the media item.
   *
   * @param view The view to set the artwork for.
   * @param item The media item the view represents.
   * @param offline Indicates if downloading is completed or not
   */
  private void bindArtwork(View view, PlaylistItem item, boolean offline) {
    ViewHelper.setupCell(imageLoader, view, super.getThumbnailWidth(), super.getThumbnailHeight());

    if (offline) {
      ViewHelper.setVisibility(view, View.VISIBLE);
    }

    // The resolved album art URL takes precedence, and the stored album art source is used only
    // when that URL is not valid.
    String albumArtSrc = UrlHelper.toUrlString(item.getAlbumArtUrl(), null);
    if (!ImageLoader.isValid(albumArtSrc)) {
      albumArtSrc = item.getAlbumArtSource();
    }

    // Load the blurred background image
    loadImage(
        R.id.item_albumart_background,
        view,
        albumArtSrc,
        backgroundImageListener(),
        !offline,
        true);

    // Load the album art image
    loadImage(
        R.id.item_albumart,
        view,
        albumArtSrc,
        albumArtListener(),
        !offline,
        false);

    ViewUtils.setVisible(
        view.findViewById(R.id.item_newitem_indicator),
        item.isNew());
  }

  /**
   * Binds a play indicator thumb for the specified view to the media item so that the user can see which file is actually being played.
   *
   * @param view The view to set the indicator for.
   * @param item The media item the view represents.
   */
  private void bindNowPlayingIndicator(View view, PlaylistItem item) {
    View playIndicator =
        view.findViewById(R.id.item_playing_indicator);

    // Set the color of the playing indicator
    ViewUtils.setTint(
        playIndicator,
        ColorUtils.parseColor("#7E7F82"));

    boolean playing = AudioPlayer.getInstance().isCurrentItem(item);

    // Set the visibility of the indicator based on whether or not the item is currently playing
    playIndicator.setVisibility(playing ? View.VISIBLE : View.GONE);
  }

  /**
   * Binds the progress indicator for the specified view.
   *
   * @param view The view to set the progress indicator for.
   * @param item The media item the view represents.
   */
  private void bindProgress(View view, PlaylistItem item, boolean offline) {
    // There are two indicator views, one for position listened in the file, and another for total download complete
    ProgressBar baseProgress =
        view.findViewById(R.id.item_listen_progress);

    ProgressBar offlineProgressBar =
        view.findViewById(R.id.item_loaded_progress);

    // Toggle progress indicators based on whether or not the file was listened to, or not completely downloaded
    ViewUtils.setVisible(baseProgress, item.lastPlayedPosition > 0);
    ViewUtils.setVisible(offlineProgressBar, offline);

    // Get the maximum range for the progress indicator
    int max = Math.max(
        item.getActiveMediaItem() != null
            ? (int) (item.getActiveMediaItem().duration * 1000d)
            : 0,
        0);

    baseProgress.setMax(max);
    // A negative last played position is shown as empty rather than passed to the bar.
    baseProgress.setProgress(Math.max(item.lastPlayedPosition, 0));

    // The download bar is scaled in raw bytes, with both values narrowed to int.
    offlineProgressBar.setMax((int) item.downloadTotalBytes);
    offlineProgressBar.setProgress((int) item.downloadBytesComplete);
  }

  /**
   * Binds the background color of a view
   */
  private void bindRowBackground(View cellView, PlaylistItem item) {
    View rowContainer =
        cellView.findViewById(R.id.row_container);

    // Lookup is by library position; an item not found in the library is always drawn unchecked.
    int idx = PlaylistLibrary.getItems().indexOf(item);

    boolean isChecked = idx >= 0 && idx < checked.length && checked[idx];
    
    if (rowContainer != null) {
      // Transparent clears the highlight, so a recycled row never keeps an earlier checked
      // color.
      rowContainer.setBackgroundColor(isChecked ? getSelectionColor() : Color.TRANSPARENT);
    }
  }

  /**
   * Binds the various text properties of a view.
   *
   * @param view The view to set the text for.
   * @param item Optional: The item the view represents.
   */
  private void bindText(View view, PlaylistItem item, boolean offline) {
    ArrayList<String> rows = new ArrayList<String>();

    String title = item.title;
    if (StringUtils.isNotEmpty(title)) {
      rows.add(title);
    }

    int titleColor = R.color.media_downloads_item_title;

    String detailLabel;
    if (offline) {
      detailLabel = null;

      if (item.downloadTotalBytes > 0) {
        // Sizes are in MiB, e.g. 5242880 bytes shows as "5.0 MB".
        detailLabel = String.format("%.1f MB \u2022 %s remaining",
            (item.downloadTotalBytes / 1048576f),
            TimeFormatter.formatTime(
                (int) item.downloadTimeRemaining,
                true));
      } else if (item.downloadTimeRemaining > 0) {
        // With no known total but time still remaining, the bytes downloaded so far are shown
        // instead.
        detailLabel = String.format(
            "%.1f MB",
            (item.downloadBytesComplete / 1048576f));
      } else if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED) {
        detailLabel = (getContext().getResources().getString(R.string.download_failed));
      }

      // Unfinished downloads draw their title in the subtitle color; the color is set on every
      // bind because cells are recycled.
      titleColor = R.color.media_downloads_item_subtitle;
    } else {
      // Compute the time remaining
      int position = item.getActiveMediaItem() != null ? item.lastPlayedPosition : 0;

      int duration = item.getActiveMediaItem() != null
          ? (int) (item.getActiveMediaItem().duration * 1000d)
          : 0;

      // Remaining time is shown only when 0 <= position < duration, e.g. 600000 - 150000 gives
      // 450000 ms.
      detailLabel = (
          duration > 0 &&
              position >= 0 &&
              position < duration)
          ? TimeFormatter.formatDuration(duration - position, 50)
          : null;

      if (item.date != null) {
        String itemDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(item.date);
        if (detailLabel != null) {
          detailLabel = String.format("%s \u2022 %s", itemDate, detailLabel);
        } else {
          detailLabel = itemDate;
        }
      }

      // The now playing text only fills in when neither a date nor a remaining time produced a
      // label.
      if (AudioPlayer.getInstance().isCurrentItem(item) && !StringUtils.isNotEmpty(
          detailLabel)) {
        detailLabel =
            TheChurchApp.getAppContext().getResources().getString(R.string.nowplaying_button);
      }

      String artistLabel = item.artist;
      if (StringUtils.isNotEmpty(artistLabel)) {
        rows.add(artistLabel);

      }
      if (item.alternativeRows != null && item.alternativeRows.size() > 0) {
        rows.add(item.alternativeRows.get(0));
      }
    }

    int[] rowTexts =
        new int[]{
            R.id.item_title,
            R.id.item_subtitle,
            R.id.item_alternative
        };

    // Fill in the text, using the first three entries from the data, using blanks to fill in any remaining spaces
    for (int i = 0, n = rowTexts.length; i < n; i++) {
      // remove(0) consumes rows in order, so missing artist or alternative text shifts later rows
      // up and unused views are set to null; unfinished downloads only ever get the title.
      ViewUtils.setText(
          view,
          rowTexts[i],
          (rows.size() > 0 ? rows.remove(0) : null),
          true);
    }

    ViewUtils.setText(
        view,
        R.id.item_duration,
        detailLabel,
        true);

    TextView titleView = view.findViewById(R.id.item_title);
    titleView.setTextColor(ContextCompat.getColor(TheChurchApp.getAppContext(), titleColor));
  }

  /**
   * Event listener for the background image: clears the view's background once loaded,
   * or sets a fallback background color when loading fails.
   */
  private com.bumptech.glide.request.RequestListener<Drawable> backgroundImageListener() {
    return new com.bumptech.glide.request.RequestListener<Drawable>() {
      @Override
      public boolean onResourceReady(
          Drawable resource,
          Object model,
          Target<Drawable> target,
          com.bumptech.glide.load.DataSource dataSource,
          boolean isFirstResource) {
        if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
          View view = ((com.bumptech.glide.request.target.ViewTarget) target).getView();
          view.setBackgroundResource(0);
        }
        return false;
      }

      @Override
      public boolean onLoadFailed(
          GlideException e, Object model, Target<Drawable> target,
          boolean isFirstResource) {
        if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
          View view = ((com.bumptech.glide.request.target.ViewTarget) target).getView();
          view.setBackgroundColor(
              ContextCompat.getColor(
                  TheChurchApp.getAppContext(),
                  R.color.media_downloads_item_indicator_background));
        }
        return false;
      }
    };
  }

  /**
   * Event listener for the album art (once loaded or failed)
   */
  private com.bumptech.glide.request.RequestListener<Drawable> albumArtListener() {
    return new com.bumptech.glide.request.RequestListener<Drawable>() {
      @Override
      public boolean onResourceReady(
          Drawable resource,
          Object model,
          Target<Drawable> target,
          com.bumptech.glide.load.DataSource dataSource,
          boolean isFirstResource) {
        if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
          // On success the thumbnail placeholder beside the image is hidden.
          View view = ((com.bumptech.glide.request.target.ViewTarget) target).getView();
          ViewHelper.setVisibility(
              (View) view.getParent(),
              View.GONE);
        }
        return false;
      }

      @Override
      public boolean onLoadFailed(
          GlideException e, Object model, Target<Drawable> target,
          boolean isFirstResource) {
        if (target instanceof com.bumptech.glide.request.target.ViewTarget) {
          View view = ((com.bumptech.glide.request.target.ViewTarget) target).getView();
          // On failure the image becomes INVISIBLE, keeping its layout space, and the thumbnail
          // placeholder beside it is shown instead.
          view.setVisibility(View.INVISIBLE);
          ViewHelper.setVisibility(
              (View) view.getParent(),
              View.VISIBLE);
        }
        return false;
      }
    };
  }

  /**
   * Shows the action menu for the specified item.
   */
  private void showActionMenu() {
    // The single dialog is reused, so it is dismissed and emptied first; otherwise the previous
    // item's entries would stay in the list.
    if (dialog != null) {
      dialog.dismiss();
      dialog.clear();
    } else {
      dialog = new PopupListDialog(getContext());
      dialog.setItemSelectListener(this);
    }

    if (selectedItem == null) {
      return;
    }

    // Add menu items based on the download state
    if (selectedItem.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE) {
      dialog.addItem(
          new PopupItem(
              R.id.menuitem_cancel,
              R.string.nowplaying_download_cancel,
              R.drawable.icon_actionmenu_cancel,
              true));
    } else {
      dialog.addItem(
          new PopupItem(
              R.id.menuitem_delete,
              R.string.button_delete,
              R.drawable.icon_actionmenu_delete,
              true));

      SharingData sharingData =
          PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(selectedItem));

      if (sharingData != null && sharingData.isShareable()) {
        dialog.addItem(
            new PopupItem(
                R.id.menuitem_share,
                R.string.button_share,
                R.drawable.icon_actionmenu_share,
                true));

      }
    }
  }

  @Override
  protected void bindRow(int position, View cellView, PlaylistItem item) {
    ViewUtils.setVisible(cellView.findViewById(R.id.row_container), item != null);

    // Store the item for later identification
    cellView.setTag(item);

    // Items whose download has not completed are bound as offline
    if (item != null) {
      boolean offlineItem = (item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE);

      cellView.setOnLongClickListener(this);
      cellView.setOnTouchListener(this);

      // Set the action menu button
      setupMenuButton(cellView, item);

      // Set the artwork
      bindArtwork(cellView, item, offlineItem);

      // Set the progress indicators
      bindProgress(cellView, item, offlineItem);

      // Set the various text properties
      bindText(cellView, item, offlineItem);

      // Set the row background for the checked state
      bindRowBackground(cellView, item);

      // Set the now playing indicator
      bindNowPlayingIndicator(cellView, item);
    } else {
      // Empty cells drop their listeners so a recycled view cannot toggle or track a stale item.
      cellView.setOnLongClickListener(null);
      cellView.setOnTouchListener(null);
    }
  }

  @Override
  protected View createCell(int index) {
    View newview = super.createCell(index);

    // Compute the thumbnail sizes
    int height = getThumbnailHeight();
    int width = getThumbnailWidth();

    // Set the album art and background sizes
    setViewSize(newview, R.id.item_albumart, width, height);
    setViewSize(newview, R.id.item_albumart_background, width, height);

    return newview;
  }

  /**
   * Toggles the checked state of the item shown by the view and starts, updates or ends
   * the selection action mode.
   */
  public void toggleChecked(View cellView) {
    if (cellView == null ||
        cellView.getTag() == null) {
      return;
    }

    PlaylistItem item = (PlaylistItem) cellView.getTag();
    int idx = PlaylistLibrary.getItems().indexOf(item);
    // The upper bound check is needed because checked can lag behind the library size until the
    // next notifyDataSetChanged.
    if (idx >= 0 && idx < checked.length) {
      checked[idx] = !checked[idx];

      // Apply the checked state to the row background
      bindRowBackground(cellView, item);

      // Check to see if at least one item has been selected
      if (countChecked() > 0) {
        // Start the action mode if it isn't running yet, otherwise refresh it
        if (actionMode == null && getContext() instanceof FragmentHostActivity) {
          FragmentHostActivity host = (FragmentHostActivity) getContext();
          actionMode = host.startSupportActionMode(new SelectionModeCallback(this));
        } else if (actionMode != null) {
          actionMode.invalidate();
        }
      } else {
        // Unchecking the last item ends the selection instead of leaving an action mode with
        // nothing selected.
        clearSelection();
      }
    }
  }

  @Override
  public boolean onItemSelected(PopupListDialog dialog, PopupItem item) {
    if (selectedItem == null) {
      return false;
    }

    switch (item.getItemId()) {
      case R.id.menuitem_cancel:
      // Cancel and delete both remove the item, passing false, unlike the batch delete, which
      // passes true.
      case R.id.menuitem_delete:
        PlaylistLibrary.deleteItem(selectedItem, false);
        break;
      case R.id.menuitem_share:
        SharingData data = PlaylistLibrary.getSavedSharingData(
            PlaylistLibrary.getSharingDataKey(selectedItem));

        if (data != null && data.isShareable()) {
          Intent chooserIntent = Intent.createChooser(data.getShareIntent(), "Share via");
          getContext().startActivity(chooserIntent);
        }
        break;
      default:
        break;
    }

    return false;
  }

  @Override
  protected int getCellLayoutId() {
    return R.layout.media_downloads_item;
  }

  /**
   * Action mode callback used for multi-select deletion.
   */
  private class SelectionModeCallback implements ActionMode.Callback {
    private PlaylistDownloadsAdapter adapter;

    public SelectionModeCallback(
        PlaylistDownloadsAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      adapter.clearSelection();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      FadingTextView titleView =
          (FadingTextView) ViewUtils.inflate(
              R.layout.actionbar_fading_title,
              null,
              getContext());

      mode.setCustomView(titleView);
      mode.getMenuInflater().inflate(R.menu.nowplaying_downloads_editmode, menu);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
      switch (menuItem.getItemId()) {
        case R.id.menuitem_delete:
          adapter.deleteCheckedItems();
          break;
        default:
          return false;
      }

      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      boolean visible;
      MenuItem shareItem = menu.findItem(
          R.id.menuitem_share);

      int checkedCount = adapter.countChecked();

      // Share is offered only when exactly one item is checked and its saved sharing data is
      // shareable.
      if (checkedCount == 1) {
        visible = false;

        for (int i = 0; i < PlaylistDownloadsAdapter.this.checked.length; i++) {
          if (PlaylistDownloadsAdapter.this.checked[i]) {
            SharingData data = PlaylistLibrary.getSavedSharingData(
                PlaylistLibrary.getSharingDataKey(
                    PlaylistLibrary.getItems().get(i)));

            visible = (data != null && data.isShareable());
            if (visible) {
              TCAShareActionProvider.setupMenuItem(
                  getContext(), shareItem, data, null);
            }
          }
        }
      } else {
        visible = false;
      }
      
      shareItem.setVisible(visible);

      if (mode.getCustomView() instanceof FadingTextView) {
        // The title shows the checked count, e.g. 3 gives "3 Selected".
        String title = String.format("%d Selected", checkedCount);
        FadingTextView titleView = (FadingTextView) mode.getCustomView();
        titleView.setText(title);
      }

      return true;
    }
  }

  // Highlight color for checked rows, derived from the brand color when available
  @Override
  protected int getSelectionColor() {
    // A parsed value of 0 is treated as no brand color and falls through to the fixed grey.
    int brandColor = ColorUtils.parseColor(
        displayOptions != null ? displayOptions.getPalette("brand").primary : null);
    // The brand color is only used, lightened by 0.2, when it contrasts with white; otherwise the
    // highlight is the fixed grey.
    if (brandColor != 0 && ColorUtils.hasSufficientContrast(brandColor, Color.WHITE)) {
      return ColorUtils.lighten(brandColor, 0.2f);
    } else {
      return ColorUtils.parseColor("#EDEEF0");
    }
  }

  @Override
  public void notifyDataSetChanged() {
    // Rebinding is skipped while a finger is down, so the cell under the touch keeps its listeners
    // and state until the gesture ends or the selection is cleared.
    if (touchActive) {
      return;
    }

    // A size change throws away every checked flag and ends the selection, because old indices
    // would no longer point at the same library items.
    if (checked.length != getDataCount()) {
      checked = new boolean[getDataCount()];
      clearSelection();
    }

    super.notifyDataSetChanged();
  }

  /**
   * Deletes all checked items and shows a confirmation message.
   */
  public void deleteCheckedItems() {
    int checkedCount = 0;
    PlaylistItem lastItem = null;
    List<PlaylistItem> items = PlaylistLibrary.getItems();

    String alertMessage = null;
    ArrayList<PlaylistItem> checkedItems
        = new ArrayList();

    // The walk runs over the library list and reads checked[i] for each position; it stops at the
    // end of checked, which can lag behind the library size until the next notifyDataSetChanged.
    for (int i = 0; i < items.size() && i < checked.length; i++) {
      if (checked[i]) {
        lastItem = items.get(i);
        checkedItems.add(lastItem);
        checkedCount++;
      }
    }

    // Delete the selected playlist items
    for (PlaylistItem item : checkedItems) {
      PlaylistLibrary.deleteItem(item, true);
    }

    // Each deleteItem call is passed true, and the library is notified and saved once after the
    // whole batch.
    PlaylistLibrary.notifyLibraryChanged();
    PlaylistLibrary.saveState();

    Resources resources = getContext().getResources();

    // One deleted item names its title, several give the count, and a count of zero leaves
    // alertMessage null, so no toast is shown.
    if (checkedCount == 1) {
      alertMessage = String.format(
          resources.getString(R.string.nowplaying_downloads_delete_one),
          lastItem.title);
    } else if (checkedCount > 1) {
      alertMessage = String.format(
          resources.getString(R.string.nowplaying_downloads_delete_multiple),
          checkedCount);
    }

    // Show a message to the user
    if (alertMessage != null) {
      Toast toast = Toast.makeText(getContext(), alertMessage, Toast.LENGTH_SHORT);
      toast.show();
    }
  }

  @Override
  public boolean onLongClick(View view) {
    toggleChecked(view);
    // Returning true consumes the long press, so the view does not also fire its click when the
    // finger lifts.
    return true;
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // Track the touch event so that we know if user touch event is active
    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
      touchActive = true;
    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP
        || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      touchActive = false;
    }

    // Returning false leaves the touch unconsumed, so the view's own click and long-click handling
    // still runs.
    return false;
  }

  @Override
  public void clearSelection() {
    // Resetting touchActive here keeps notifyDataSetChanged from staying blocked once selection
    // mode ends.
    touchActive = false;
    super.clearSelection();
  }
}
