/*
 * Bottom sheet whose rows are SPEEDS formatted by TimeFormatter, with row i showing SPEEDS[i].
 * show uses that match to check the player's current speed each time the sheet opens, and
 * onItemClick uses it to find the speed to set.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.TimeFormatter;
import com.lanmetra.widgets.MaxWidthBottomSheetDialog;

/**
 * Bottom sheet listing the playback speeds, with the player's current one checked; picking one
 * sets it on the player.
 */
public class PlaybackSpeedDialog extends MaxWidthBottomSheetDialog implements AdapterView.OnItemClickListener {
    /**
     * Row order follows this array, so reordering it changes both the labels and the speed each
     * row sets.
     */
    private static final float[] SPEEDS = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f };

    private final ListView list;

    public PlaybackSpeedDialog(Context context) {
        super(context);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);
        for (float speed : SPEEDS) {
            adapter.add(TimeFormatter.formatSpeed(speed));
        }

        setContentView(R.layout.bottom_sheet);
        list = findViewById(android.R.id.list);
        // Single choice mode lets setItemChecked mark one row's radio button.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void show() {
        // A speed that is not in the list (none is saved so) leaves no row checked.
        list.clearChoices();
        float speed = AudioPlayer.getInstance().getPlaybackSpeed();
        for (int i = 0; i < SPEEDS.length; i++) {
            // The values are compared exactly as floats; for example, a stored 1.5f matches
            // SPEEDS[4].
            if (SPEEDS[i] == speed) {
                list.setItemChecked(i, true);
            }
        }
        super.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the SPEEDS index; for example, position 4 sets 1.5.
        AudioPlayer.getInstance().setPlaybackSpeed(SPEEDS[position]);
        dismiss();
    }

    /**
     * Closes the sheet and lets go of its row listener.
     */
    public void release() {
        dismiss();
        list.setOnItemClickListener(null);
    }
}
