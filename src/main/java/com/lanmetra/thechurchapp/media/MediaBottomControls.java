/*
 * A FrameLayout that draws the now-playing transport bar: seek bar, play/pause, skip or scan
 * buttons, a speed button and an overflow action menu, all driven by the AudioPlayer singleton.
 * Input arrives from player callbacks, playlist library changes, a local "playbackEvent"
 * broadcast, seek bar drags and button touches. Most of these paths end in refreshControls,
 * updateProgress or updatePlayButton, which read the player's current state on each call instead
 * of keeping a copy. Listeners and the receiver are added on attach and removed on detach, and the
 * menu and speed dialog are released there too. lastPlayerState carries the state between
 * syncPlayerState calls and decides when the menu is rebuilt and the seek bar recoloured.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Tracks;
import com.google.android.gms.cast.MediaMetadata;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.databinding.PlayerBinding;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem.DownloadState;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.TimeFormatter;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastBridge;
import com.lanmetra.util.network.NetworkUtils;
import com.lanmetra.util.touch.PressHoldTouchListener;
import com.lanmetra.widgets.PopupItem;
import com.lanmetra.widgets.PopupListDialog;

import java.lang.ref.WeakReference;

/**
 * The view passes itself as the listener to AudioPlayer, PlaylistLibrary, its popup menu, its seek
 * bar and its play button, so each interface below is fed by one of those sources.
 */
public class MediaBottomControls extends FrameLayout implements
		AudioPlayer.PlayerListener,
		PlaylistLibrary.Listener,
		PopupListDialog.ItemSelectListener,
		SeekBar.OnSeekBarChangeListener,
		View.OnClickListener{

	// --- public constructors ---------------------------------------------------------------
	public MediaBottomControls(Context context)
	{
		// Delegates to the two-argument constructor, so initViews still runs exactly once.
		this(context, null);
	}

	public MediaBottomControls(Context context, AttributeSet attrs)
	{
		// Passes a default style of 0; every constructor ends in initViews so the layout is
		// inflated and bound however the view is created.
		super(context, attrs, 0);
		initViews();
	}

	public MediaBottomControls(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * The four-argument FrameLayout constructor exists only from API 21, hence the target
	 * annotation.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MediaBottomControls(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	// --- overrides -------------------------------------------------------------------------

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// The seek bar's max is set to the duration in milliseconds by updateProgress, so its
		// progress can be passed to seekTo unchanged.
		ViewUtils.setVisibleAnimated(findViewById(R.id.now_playing_scrub_indicator), false, getContext());
		AudioPlayer.getInstance().seekTo(seekBar.getProgress());

		// refresh the play button if the buffer is behind the new position
		if (AudioPlayer.getInstance().getBufferedPosition() < seekBar.getProgress())
			updatePlayButton();

		// Scrubbing is cleared last, so while this handler runs, onPositionChanged and
		// refreshControls still leave the thumb where the user dropped it.
		AudioPlayer.getInstance().setScrubbing(false);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// While scrubbing is set, onPositionChanged and refreshControls stop moving the thumb, so
		// player ticks don't fight the user's drag.
		AudioPlayer.getInstance().setScrubbing(true);
		findViewById(R.id.now_playing_scrub_indicator).setVisibility(View.VISIBLE);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// updateProgress itself calls setProgress, which fires this callback with fromUser false;
		// the guard keeps that from re-entering updateProgress.
		if (fromUser)
		{
			updateProgress(progress);
			updateScrubIndicator(seekBar);
		}
	}


	@Override
	public void onItemUpdated(PlaylistItem item)
	{
		// Only the download entry is refreshed, and only when the update concerns the item now
		// playing and the menu has been built.
		if (item != null && item.matches(AudioPlayer.getInstance().getCurrentItem()) && actionMenu != null)
		{
			for (int i = 0; i < actionMenu.getCount(); i++)
			{
				PopupItem menuItem = actionMenu.getItem(i);
				if (menuItem.getItemId() == R.id.menuitem_download)
				{
					setupDownloadItem(menuItem);
				}
			}
		}
	}

	@Override
	public void onLibraryChanged(){}

	@Override
	public void onLocalAudioItemDeleted(PlaylistItem item, AudioPlayer player)
	{
		PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();
		// A null current item also counts, so the controls are redrawn once nothing is left to
		// play.
		if (currentItem == null || currentItem.matches(item))
		{
			refreshControls();
			updatePlayButton();
		}
	}


	@Override
	public void onScan(AudioPlayer player)
	{
		// During a hold-to-scan, onPositionChanged skips updates, so the position is pushed here
		// instead.
		updateProgress(player.getPosition());
	}

	@Override
	public void onPlayerStateChanged(PlayerState newState)
	{
	}


	@Override
	public void onPositionChanged(PlaylistItem item, int currentPosition, int duration)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		// Position ticks are ignored while seeking, scanning or scrubbing; those paths update the
		// bar through onSeekComplete, onScan and the seek bar callbacks.
		if (player.getState() != PlayerState.Seeking && !player.hasScanStarted() && !AudioPlayer.getInstance().isScrubbing())
		{
			updateProgress(currentPosition);
		}
	}

	@Override
	public void onBufferedChanged(int percent)
	{
		// The percent is not used; updateSecondaryProgress reads the absolute buffered position
		// from the player.
		updateSecondaryProgress();
	}


	@Override
	public void onSeekComplete(AudioPlayer player)
	{
		// updatePlayButton is what swaps the loading indicator back for the play button once the
		// player leaves Seeking.
		updatePlayButton();
		updateProgress(player.getPosition());
	}

	/**
	 * Returns true only for the shuffle, repeat and caption toggles, which refresh the menu in
	 * place; every other entry returns false.
	 */
	@Override
	public boolean onItemSelected(PopupListDialog dialog, PopupItem item)
	{
		// ignore download and share while a stop is pending
		if (AudioPlayer.getInstance().pendingStop && (item.getItemId() == R.id.menuitem_download || item.getItemId() == R.id.menuitem_share))
			return false;

		switch (item.getItemId())
		{
			case R.id.menuitem_download:
				// onDownloadClicked may navigate away and finish the activity, so nothing else is
				// done here.
				onDownloadClicked();
				return false;
			case R.id.menuitem_shuffle:
				AudioPlayer.getInstance().setShuffleEnabled(!AudioPlayer.getInstance().isShuffleEnabled());
				updateMenuItems();
				break;
			case R.id.menuitem_repeat:
				// setupRepeatItem, called through updateMenuItems, gives the new mode its icon and
				// label.
				AudioPlayer.getInstance().cycleRepeatMode();
				updateMenuItems();
				break;
			case R.id.menuitem_closedcaption:
				AudioPlayer.getInstance().setCaptionsEnabled(!AudioPlayer.getInstance().isCaptionsEnabled());
				updateMenuItems();
				break;
			case R.id.menuitem_audiovideoswitch:
				// The entry's next label comes from videoRequested in setupAudioVideoSwitchItem
				// when the menu is next refreshed.
				AudioPlayer.getInstance().reapplyPlaylist();
				return false;
			case R.id.menuitem_share:
				shareContent();
				return false;
			default:
				return false;
		}
		return true;
	}

	public void shareContent()
	{
		// Wraps the player's share intent in a system chooser titled "Share via" and starts it
		// from this view's context.
		Intent sendIntent = Intent.createChooser(
				AudioPlayer.getInstance().getSharingData().getShareIntent(),
				"Share via"
		);
		getContext().startActivity(sendIntent);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// In edit mode initViews only inflated the layout, so there are no listeners or dialogs to
		// release.
		if (isInEditMode())
			return;

		// The dialog is dismissed, emptied and unhooked from this view before the field is nulled
		// below.
		if (actionMenu != null)
		{
			actionMenu.dismiss();
			actionMenu.clear();
			actionMenu.setItemSelectListener(null);
		}
		if (speedDialog != null)
		{
			speedDialog.release();
		}
		unregisterReceiver();
		AudioPlayer.removeListener(this);
		PlaylistLibrary.removeListener(this);
		// After a re-attach the menu stays null, and its button does nothing, until
		// populateActionMenu runs again from syncPlayerState or a CAPTIONS broadcast; the speed
		// dialog is recreated on the next speed tap.
		actionMenu = null;
		speedDialog = null;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (isInEditMode())
			return;

		// Mirrors onDetachedFromWindow: the receiver and both listeners are added here and removed
		// there.
		registerReceiver();
		AudioPlayer.addListener(this);
		PlaylistLibrary.addListener(this);
	}

	public void registerReceiver()
	{
		// Uses the application context's LocalBroadcastManager and listens only for the
		// "playbackEvent" action.
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(playbackReceiver, new IntentFilter("playbackEvent"));
	}

	public void unregisterReceiver()
	{
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(playbackReceiver);
	}

	// --- public methods --------------------------------------------------------------------

	public void syncPlayerState()
	{
		// Coming out of Idle or entering Preparing marks a new item, so the menu entries and seek
		// bar tint are rebuilt; any other transition only refreshes the controls. The first call,
		// from initViews, sees Idle as the previous state, so the menu is always built at
		// construction.
		PlayerState previousState = lastPlayerState;
		lastPlayerState = AudioPlayer.getInstance().getState();

		if (previousState == PlayerState.Idle || lastPlayerState == PlayerState.Preparing)
		{
			populateActionMenu();
			updateSeekBarColor();
		}

		refreshControls();
		updatePlayButton();
	}

	// --- private members -------------------------------------------------------------------
	private PopupListDialog actionMenu;
	/**
	 * Created on the first tap of the speed button and kept until detach.
	 */
	private PlaybackSpeedDialog speedDialog;
	/**
	 * Starts at Idle so the first syncPlayerState builds the menu and tint.
	 */
	private PlayerState lastPlayerState = PlayerState.Idle;

	// --- private methods -------------------------------------------------------------------
	private BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
		// LocalBroadcastManager delivers on the main thread, so the view can be touched directly
		// from here.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			handlePlaybackEvent(intent);
		}
	};

	/**
	 * Expects each "playbackEvent" broadcast to carry a non-null PlaybackEvent under "eventType";
	 * a switch on a null enum throws.
	 */
	private AudioPlayer.PlaybackEvent handlePlaybackEvent(final Intent intent)
	{
		AudioPlayer.PlaybackEvent event = (AudioPlayer.PlaybackEvent)intent.getSerializableExtra("eventType");
		switch (event)
		{
			// The caption entry's presence depends on the current text tracks, so the whole menu
			// is rebuilt rather than just refreshed.
			case CAPTIONS:
				populateActionMenu();
				break;
			default:
				break;
		}
		return event;
	}

	/**
	 * Redraws the seek bar, elapsed and remaining labels, skip button state, buffered bar and play
	 * button from one position in milliseconds. It is fed by player callbacks, by refreshControls
	 * with the item's last played position, and by the user's drag.
	 */
	private void updateProgress(int currentPosition)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		if (player == null)
			return;

		PlaylistItem item = player.getCurrentItem();
		// An item that is started or paused but reports no positive duration is treated as unknown
		// length, and the thumb is then pinned to the end.
		boolean durationUnknown = item != null && (player.getState() == PlayerState.Started || player.getState() == PlayerState.Paused) && player.getDuration() <= 0;
		SeekBar seekBar = findViewById(R.id.nowplaying_seek);

		TextView elapsedTextView = findViewById(R.id.nowplaying_elapsed);
		TextView elapsedTextViewScrub = findViewById(R.id.nowplaying_elapsed_scrub);

		TextView remainingTextView = findViewById(R.id.nowplaying_remaining);
		boolean playerActive = player.isPlayerActive();
		// The time labels are dimmed while preparing, seeking or stopping, unless a hold-to-scan
		// is moving the position.
		boolean loadingSeek = (player.pendingStop || player.getState() == PlayerState.Preparing || player.getState() == PlayerState.Seeking) && !player.hasScanStarted();
		// With an active player the duration comes from it in milliseconds; otherwise the active
		// media item's duration in seconds is scaled, e.g. 61.5 s gives 61500. With no item it is
		// 0.
		int duration = (item != null ? (playerActive ? player.getDuration() : ((item.getActiveMediaItem() != null) ? (int)(item.getActiveMediaItem().duration * 1000.0) : 0)) : 0);
		// Computed before the clamp below, so it uses the real duration: 61500 - 20000 gives 41500
		// remaining.
		int timeRemaining = duration - currentPosition;

		// use 100 seconds as the max while the duration is below one second
		duration = (duration >= 1000 ? duration : 100000);
		// After the clamp, a duration of 0 or 500 gives a max of 100000, so the seek bar never
		// gets a max below 1000.
		seekBar.setMax(duration);

		ImageButton rewindButton = findViewById(R.id.nowplaying_rewind);
		ImageButton forwardButton = findViewById(R.id.nowplaying_forward);

		// Live streams and a pending stop disable the skip buttons and blank both time labels.
		boolean transportControlsDisabled = player.isLiveStream() || player.pendingStop;
		boolean enableSkipButtons = false;

		if (!transportControlsDisabled)
		{
			// Skipping is allowed only in Paused, Prepared, Started and Seeking; every other
			// state, such as Preparing, leaves it off.
			if (player.getState() == PlayerState.Paused || player.getState() == PlayerState.Prepared || player.getState() == PlayerState.Started || player.getState() == PlayerState.Seeking)
			{
				enableSkipButtons = true;
			}
		}

		forwardButton.setEnabled(enableSkipButtons);
		rewindButton.setEnabled(enableSkipButtons);

		forwardButton.setAlpha(enableSkipButtons ? 1f : 0.2f);
		rewindButton.setAlpha(enableSkipButtons ? 1f : 0.2f);

		if (durationUnknown)
		{
			// at end of list
			seekBar.setProgress(duration);
		}
		else
		{
			// SeekBar clamps progress to its max, so a position past a clamped max just shows the
			// thumb at the end.
			seekBar.setProgress(currentPosition);
		}

		String timeString;
		String remainingString;
		if (!transportControlsDisabled && !durationUnknown)
		{
			remainingString = TimeFormatter.formatTime(timeRemaining, false);
		}
		else
		{
			// -1 is the unknown-time value handed to TimeFormatter for the remaining label.
			remainingString = TimeFormatter.formatTime(-1, false);
		}

		if (transportControlsDisabled)
		{
			// The elapsed label also gets -1 for live streams and a pending stop.
			currentPosition = -1;
		}

		timeString = TimeFormatter.formatTime(currentPosition, true);

		elapsedTextView.setText(timeString);
		// The floating scrub indicator shows the same text as the elapsed label.
		elapsedTextViewScrub.setText(timeString);

		remainingTextView.setText(remainingString);

		elapsedTextView.setAlpha(loadingSeek ? 0.2f : 1f);
		remainingTextView.setAlpha(loadingSeek ? 0.2f : 1f);

		// Runs after setMax because the buffered position is clamped against the new max.
		updateSecondaryProgress();

		updatePlayButton();
	}

	/**
	 * Centres the floating indicator over the thumb. With a seek bar left of 16, no container
	 * offset, width 400, thumb 32 and progress at half: thumbX = 16 + 0 + 368 * 0.5 = 200, and an
	 * 80-wide indicator lands at 200 - 40 + 16 = 176.
	 */
	private void updateScrubIndicator(final SeekBar seekBar)
	{
		final View indicator = findViewById(R.id.now_playing_scrub_indicator);
		double percentInto = (double)seekBar.getProgress() / (double)seekBar.getMax();

		int thumbWidth = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo).getIntrinsicWidth();

		// getLeft is relative to the seek bar's own parent, so the left edge of the seek_bar view,
		// when present, is added to reach the indicator's coordinates.
		final View controls = findViewById(R.id.seek_bar);
		int offsetLeft = 0;
		if (controls != null)
		{
			offsetLeft = controls.getLeft();
		}

		int thumbX = (int)(seekBar.getLeft() + offsetLeft + ((seekBar.getWidth() - thumbWidth) * percentInto));

		int indicatorX = thumbX - indicator.getWidth() / 2 + thumbWidth / 2;
		indicator.setX(indicatorX);
	}

	/**
	 * Chooses among downloaded, downloading (pending or in progress) and download icons and
	 * labels; with no current item the plain download look stays. The entry is always marked
	 * checked.
	 */
	private void setupDownloadItem(PopupItem item)
	{
		int icon = R.drawable.icon_actionmenu_download;
		int labelRes = R.string.nowplaying_button_download;

		PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();
		if (currentItem != null)
		{
			if (currentItem.isDownloadComplete())
			{
				icon = R.drawable.icon_actionmenu_downloaded;
				labelRes = R.string.nowplaying_button_downloaded;
			}
			else if (currentItem.downloadState == DownloadState.DOWNLOAD_PENDING || currentItem.downloadState == DownloadState.DOWNLOAD_IN_PROGRESS)
			{
				icon = R.drawable.icon_actionmenu_downloading;
				labelRes = R.string.nowplaying_button_downloading;
			}
			else
			{
				icon = R.drawable.icon_actionmenu_download;
				labelRes = R.string.nowplaying_button_download;
			}
		}
		item.setChecked(true);
		item.setIconRes(icon);
		item.setLabelRes(labelRes);
	}

	/**
	 * When video is requested the entry offers a switch to audio, otherwise a switch to video.
	 */
	private void setupAudioVideoSwitchItem(PopupItem item)
	{
		boolean videoRequested = AudioPlayer.getInstance().videoRequested;
		int icon = (videoRequested ? R.drawable.icon_actionmenu_switch_audio : R.drawable.icon_actionmenu_switch_video);
		int labelRes = (videoRequested ? R.string.media_actionmenu_switchtoaudio : R.string.media_actionmenu_switchtovideo);

		item.setChecked(true);
		item.setIconRes(icon);
		item.setLabelRes(labelRes);
	}

	private void setupClosedCaptionItem(PopupItem item)
	{
		item.setChecked(AudioPlayer.getInstance().isCaptionsEnabled());
	}

	private void setupShuffleItem(PopupItem item)
	{
		item.setChecked(AudioPlayer.getInstance().isShuffleEnabled());
	}

	/**
	 * REPEAT_NONE leaves the entry unchecked with the generic icon; REPEAT_ALL keeps that icon
	 * with its own label; REPEAT_ONE gets its own icon and label.
	 */
	private void setupRepeatItem(PopupItem item)
	{
		AudioPlayer.RepeatMode mode = AudioPlayer.getInstance().getRepeatMode();
		item.setChecked(mode != AudioPlayer.RepeatMode.REPEAT_NONE);
		int labelRes = R.string.nowplaying_button_repeat;
		int icon = R.drawable.nowplaying_actionmenu_repeat;
		if (mode == AudioPlayer.RepeatMode.REPEAT_ONE)
		{
			icon = R.drawable.icon_actionmenu_repeatone;
			labelRes = R.string.nowplaying_button_repeat_one;
		}
		else if (mode == AudioPlayer.RepeatMode.REPEAT_ALL)
		{
			labelRes = R.string.nowplaying_button_repeat_all;
		}
		item.setIconRes(icon);
		item.setLabelRes(labelRes);
	}

	/**
	 * Checked in order: no download connectivity shows a toast; an online file starts a download
	 * with the current sharing data; anything else, including a null item, opens the downloads
	 * screen. The connectivity check applies only when there is an item.
	 */
	private void onDownloadClicked()
	{
		PlaylistItem item = AudioPlayer.getInstance().getCurrentItem();

		// No download-connectivity?
		if (item != null && !NetworkUtils.canDownload())
			item.showToastUnableToDownload();

		// Start downloading an online file
		else if (item != null && item.downloadState == DownloadState.ONLINE_FILE)
		{
			PlaylistLibrary.downloadItem(item, AudioPlayer.getInstance().getSharingData());
		}
		else
		{
			// Finishes the hosting activity, if the context is one, after navigating to the
			// downloads screen.
			NavigationHandler.navigate("mediaDownloads", (String) null, getContext());
			if (getContext() instanceof Activity)
			{
				((Activity) getContext()).finish();
			}
		}
	}

	/**
	 * In edit mode only the plain layout is inflated, so the layout preview never touches the
	 * player. Otherwise the layout is data-bound to the AudioPlayer instance.
	 */
	private void initViews()
	{
		if (isInEditMode())
		{
			ViewUtils.inflate(R.layout.media_bottom_controls, this, getContext());
			return;
		}
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewDataBinding binding = DataBindingUtil.inflate(inflater, R.layout.media_bottom_controls, this, true);
		binding.setVariable(PlayerBinding.VARIABLE_PLAYER, AudioPlayer.getInstance());

		ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

		ImageButton actionMenuBtn = findViewById(R.id.media_action_menu_button);
		if (actionMenuBtn != null)
		{
			final WeakReference<MediaBottomControls> actionMenuRef = new WeakReference<MediaBottomControls>(this);
			actionMenuBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// A tap does nothing until populateActionMenu has created the dialog.
					MediaBottomControls controls = actionMenuRef.get();
					if (controls != null && controls.actionMenu != null)
					{
						controls.actionMenu.show();
					}
				}
			});
		}

		Button speedBtn = findViewById(R.id.media_playback_speed);
		if (speedBtn != null)
		{
			final WeakReference<MediaBottomControls> speedMenuRef = new WeakReference<MediaBottomControls>(this);
			speedBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					MediaBottomControls controls = speedMenuRef.get();
					if (controls == null)
						return;

					// The dialog is created on the first tap and reused for later taps until
					// detach releases it.
					if (controls.speedDialog == null)
					{
						controls.speedDialog = new PlaybackSpeedDialog(getContext());
					}
					controls.speedDialog.show();
				}
			});
		}
		// syncPlayerState comes last because it reads and updates the views and listeners set up
		// above.
		bindPlayButton();
		setupSkipButtons();
		setupSeekBar();
		syncPlayerState();
	}

	/**
	 * Rebuilds the menu from scratch each time, creating the dialog on first use, and only when
	 * the menu button exists in the layout. Entries are added in a fixed order: audio/video
	 * switch, shuffle and repeat, share, download, captions. updateMenuItems then fills in their
	 * icons, labels and checked states.
	 */
	private void populateActionMenu()
	{
		ImageButton actionMenuBtn = findViewById(R.id.media_action_menu_button);
		if (actionMenuBtn != null)
		{
			if (actionMenu != null)
			{
				actionMenu.clear();
			}
			else
			{
				actionMenu = new PopupListDialog(getContext());
				actionMenu.setItemSelectListener(this);
			}
			int icon;
			int labelRes;

			PlaylistItem item = AudioPlayer.getInstance().getCurrentItem();
			// The switch entry needs both an audio and a video media item, and either local video
			// playback or a cast device that supports movies.
			if (item != null && item.getAudioMediaItem() != null && item.getVideoMediaItem() != null && (AudioPlayer.getInstance().canPlayVideo() || CastBridge.isMediaTypeSupported(MediaMetadata.MEDIA_TYPE_MOVIE)))
			{
				icon = R.drawable.icon_actionmenu_switch_audio;
				labelRes = R.string.media_actionmenu_switchtoaudio;
				actionMenu.addItem(new PopupItem(R.id.menuitem_audiovideoswitch, labelRes, icon));
			}
			// Shuffle and repeat appear only when the playlist has more than one item.
			if (AudioPlayer.getInstance().getPlaylistSize() > 1)
			{
				icon = R.drawable.nowplaying_actionmenu_shuffle;
				labelRes = R.string.nowplaying_button_shuffle;
				actionMenu.addItem(new PopupItem(R.id.menuitem_shuffle, labelRes, icon));
				// the repeat icon is set in updateMenuItems()
				icon = 0;
				labelRes = R.string.nowplaying_button_repeat;
				actionMenu.addItem(new PopupItem(R.id.menuitem_repeat, labelRes, icon));
			}
			if (AudioPlayer.getInstance().isSharingActive())
			{
				icon = R.drawable.nowplaying_actionmenu_share;
				labelRes = R.string.button_share;
				actionMenu.addItem(new PopupItem(R.id.menuitem_share, labelRes, icon));
			}
			// Added with no icon; setupDownloadItem gives it its icon and label.
			if (AudioPlayer.getInstance().isItemDownloaded())
			{
				icon = 0;
				labelRes = R.string.nowplaying_button_download;

				actionMenu.addItem(new PopupItem(R.id.menuitem_download, labelRes, icon));
			}

			boolean showCC = false;

			// look for a WebVTT text track
			AudioPlayer player = AudioPlayer.getInstance();
			// Captions are offered when any track group's first format has the text/vtt MIME type;
			// only format 0 of each group is checked.
			Tracks trackGroups = player.getPlayer().getCurrentTracks();
			int groupCount = (trackGroups != null ? trackGroups.getGroups().size() : 0);
			for (int i = 0; i < groupCount; i++)
			{
				Tracks.Group trackGroup = trackGroups.getGroups().get(i);
				Format format = (trackGroup != null ? trackGroup.getTrackFormat(0) : null);
				String mime = (format != null ? format.sampleMimeType : null);

				if ("text/vtt".equals(mime))
				{
					showCC = true;
					break;
				}
			}


			if (showCC)
			{
				icon = R.drawable.icon_actionmenu_closedcaption;
				labelRes = R.string.nowplaying_button_closedcaption;
				actionMenu.addItem(new PopupItem(R.id.menuitem_closedcaption, labelRes, icon));
			}

			updateMenuItems();

			// The menu button is hidden when no entries apply.
			ViewUtils.setVisible(actionMenuBtn, actionMenu.getCount() > 0);
		}
	}

	/**
	 * Updates the checked state, icons and labels of the existing entries in place, without adding
	 * or removing any.
	 */
	private void updateMenuItems()
	{
		if (actionMenu == null)
			return;

		for (int i = 0; i < actionMenu.getCount(); i++)
		{
			PopupItem item = actionMenu.getItem(i);
			switch (item.getItemId())
			{
				case R.id.menuitem_audiovideoswitch:
					setupAudioVideoSwitchItem(item);
					break;
				case R.id.menuitem_closedcaption:
					setupClosedCaptionItem(item);
					break;
				case R.id.menuitem_download:
					setupDownloadItem(item);
					break;
				case R.id.menuitem_repeat:
					setupRepeatItem(item);
					break;
				case R.id.menuitem_share:
					item.setChecked(true);
					break;
				case R.id.menuitem_shuffle:
					setupShuffleItem(item);
					break;
			}
		}
	}

	/**
	 * Snaps the buffered bar to the end when the buffer is past max or within 2% of it: with a max
	 * of 100000 and 98500 buffered, the gap of 1500 is below 2000, so 100000 is shown.
	 */
	private void updateSecondaryProgress()
	{
		SeekBar seekBar = findViewById(R.id.nowplaying_seek);
		int secondaryProgress = AudioPlayer.getInstance().getBufferedPosition();
		int max = seekBar.getMax();
		if (secondaryProgress > max || max - secondaryProgress < max * 0.02)
		{
			secondaryProgress = max;
		}
		seekBar.setSecondaryProgress(secondaryProgress);
	}

	/**
	 * Shows the control layout when there is an item or a pending stop but never hides it here.
	 * Progress comes from the item's last played position rather than the live player position.
	 */
	private void refreshControls()
	{
		AudioPlayer player = AudioPlayer.getInstance();
		PlaylistItem item = player.getCurrentItem();

		if (item != null || player.pendingStop)
		{
			View controlLayout = findViewById(R.id.bottom_controls);
			if (controlLayout != null)
				controlLayout.setVisibility(VISIBLE);
		}

		if (!player.pendingStop)
		{
			if (item != null)
			{
				SeekBar seekBar = findViewById(R.id.nowplaying_seek);
				// Dragging is allowed only when the player reports a positive duration.
				boolean enable = player.getDuration() > 0;

				seekBar.setEnabled(enable);

				if (player.getState() != PlayerState.Seeking && !player.hasScanStarted() && !player.isScrubbing())
				{
					updateProgress(item.lastPlayedPosition);
				}
			}
		}

		updateSkipButtons();

		Button speedBtn = this.findViewById(R.id.media_playback_speed);
		if (speedBtn != null)
		{
			// The speed button shows the player's current playback speed formatted by
			// TimeFormatter.
			speedBtn.setText(TimeFormatter.formatSpeed(AudioPlayer.getInstance().getPlaybackSpeed()));
		}
	}

	/**
	 * The button is disabled during a pending stop, or, unless a hold-to-scan is running, while
	 * preparing, seeking or isPlaying() is true. When disabled, the loading indicator replaces it;
	 * the pause image shows when disabled or when the player is active.
	 */
	private void updatePlayButton()
	{
		AudioPlayer player = AudioPlayer.getInstance();
		ImageButton btnPlay = findViewById(R.id.nowplaying_play);
		PlayerState state = player.getState();
		boolean disableBtn = player.pendingStop || (!player.hasScanStarted() && (state == PlayerState.Preparing || state == PlayerState.Seeking || player.isPlaying()));
		btnPlay.setEnabled(!disableBtn);
		int playImage = disableBtn || player.isPlayerActive() ? R.drawable.nowplaying_button_pause : R.drawable.nowplaying_button_play;
		btnPlay.setImageResource(playImage);

		// toggle the loading indicator and the play button
		ViewUtils.setVisible(this.findViewById(R.id.nowplaying_play_loading), disableBtn);
		ViewUtils.setVisible(btnPlay, !disableBtn);
	}

	private void updateSkipButtons()
	{
		// Set the step button image based on whether there is a playlist
		AudioPlayer player = AudioPlayer.getInstance();
		// A playlist of more than one item, or a pending stop, switches the buttons to previous
		// and next images; otherwise the rewind and fast-forward images are used.
		boolean hasPlaylist = player.getPlaylist().size() > 1 || player.pendingStop;

		ImageButton rewindButton = findViewById(R.id.nowplaying_rewind);
		if (rewindButton != null)
		{
			int imageResId =
					hasPlaylist ?
							R.drawable.nowplaying_button_previous :
							R.drawable.nowplaying_button_rewind_15;

			rewindButton.setImageResource(imageResId);
		}

		ImageButton forwardButton = findViewById(R.id.nowplaying_forward);
		if (forwardButton != null)
		{
			int imageResId =
					hasPlaylist ?
							R.drawable.nowplaying_button_next :
							R.drawable.nowplaying_button_fastforward_15;

			forwardButton.setImageResource(imageResId);
		}
	}

	/**
	 * Defaults to white at 0.7 alpha. When video is requested, the brand palette's primary colour
	 * is used instead if it parses to non-zero and has enough contrast against black; a parsed
	 * value of 0 is treated as no colour.
	 */
	private void updateSeekBarColor()
	{
		int transparentWhite = ColorUtils.withAlpha(Color.WHITE, 0.7f);
		int mainColor = transparentWhite;

		AudioPlayer player = AudioPlayer.getInstance();
		if (player.videoRequested)
		{
			ColorPalette brandPalette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
			int brandColor = (brandPalette != null && brandPalette.primary != null ? ColorUtils.parseColor(brandPalette.primary) : 0);
			if (brandColor != 0 && ColorUtils.hasSufficientContrast(brandColor, Color.BLACK))
			{
				mainColor = brandColor;
			}
		}
		SeekBar seekBar = findViewById(R.id.nowplaying_seek);
		ViewUtils.tintSeekBar(seekBar, mainColor);
	}

	/**
	 * One PressHoldTouchListener serves both buttons and dispatches on view id. A tap skips and
	 * refreshes the controls; a hold starts a scan (true for rewind) and refreshes the play
	 * button; onRelease calls endScan without checking whether a scan began.
	 */
	private void setupSkipButtons()
	{
		final WeakReference<MediaBottomControls> controlsRef = new WeakReference<MediaBottomControls>(this);
		PressHoldTouchListener listener = new PressHoldTouchListener(getContext())
		{

			@Override
			public void onHoldStart(View v)
			{
				switch (v.getId())
				{
					case R.id.nowplaying_forward:
						AudioPlayer.getInstance().startScan(false);
						break;
					case R.id.nowplaying_rewind:
						AudioPlayer.getInstance().startScan(true);
						break;
				}
				if (controlsRef.get() != null)
					controlsRef.get().updatePlayButton();
			}

			@Override
			public void onTap(View v)
			{
				switch (v.getId())
				{
					case R.id.nowplaying_forward:
						AudioPlayer.getInstance().fastForward();
						break;
					case R.id.nowplaying_rewind:
						AudioPlayer.getInstance().rewind();
						break;
				}

				if (controlsRef.get() != null)
					controlsRef.get().refreshControls();
			}

			@Override
			public void onRelease(View v)
			{
				AudioPlayer.getInstance().endScan();
			}

			@Override
			public void onHold(View v)
			{

			}
		};

		ImageButton prevButton = findViewById(R.id.nowplaying_rewind);

		if (prevButton != null)
			prevButton.setOnTouchListener(listener);

		ImageButton nextButton = findViewById(R.id.nowplaying_forward);

		if (nextButton != null)
			nextButton.setOnTouchListener(listener);
	}

	private void bindPlayButton()
	{
		for (int id : new int[] { R.id.nowplaying_play })
		{
			View button = findViewById(id);
			if (button != null)
				button.setOnClickListener(this);
		}
	}

	/**
	 * Half the thumb width is used as the thumb offset and horizontal padding, keeping the thumb
	 * inside the bar at 0 and max; updateScrubIndicator assumes this same width.
	 */
	private void setupSeekBar()
	{
		SeekBar seekBar = findViewById(R.id.nowplaying_seek);
		int thumbWidth = ContextCompat.getDrawable(getContext(), R.drawable.scrubber_control_selector_holo).getIntrinsicWidth();
		seekBar.setThumbOffset(thumbWidth / 2);
		seekBar.setPadding(thumbWidth / 2, 0, thumbWidth / 2, 0);
		seekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onClick(View v)
	{
		AudioPlayer player = AudioPlayer.getInstance();
		// Play taps are dropped during a pending stop, matching the disabled button drawn by
		// updatePlayButton.
		if (player.pendingStop && v.getId() == R.id.nowplaying_play)
		{
			return;
		}
		switch (v.getId())
		{
			case R.id.nowplaying_play:
				player.togglePlayPause();
				updatePlayButton();
				break;
		}
	}

}
