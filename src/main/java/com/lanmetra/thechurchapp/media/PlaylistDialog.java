/*
 * Bottom sheet that mirrors AudioPlayer's playlist. refresh rebuilds one row per playlist item and
 * checks the current index, and a tap sends its row position back as the new current index, so the
 * rows must stay in playlist order. The constructor fills the rows once through refresh.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.widgets.MaxWidthBottomSheetDialog;

/**
 * Bottom sheet listing the titles of the player's playlist, with the current item checked;
 * picking one makes it the player's current item.
 */
public class PlaylistDialog extends MaxWidthBottomSheetDialog implements AdapterView.OnItemClickListener {
    private final ArrayAdapter<String> adapter;
    private final ListView list;

    public PlaylistDialog(Context context) {
        super(context);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);

        setContentView(R.layout.bottom_sheet);
        list = findViewById(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        refresh();
    }

    /**
     * Lists the player's playlist again and checks its current item.
     */
    public void refresh() {
        adapter.clear();
        for (PlaylistItem item : AudioPlayer.getInstance().getPlaylist()) {
            // An untitled item gets an empty row instead of being skipped, which keeps row
            // positions equal to playlist indices.
            adapter.add(item.title != null ? item.title : "");
        }
        // Cleared first, so the old current row is unchecked when the index has moved.
        list.clearChoices();
        list.setItemChecked(AudioPlayer.getInstance().getCurrentIndex(), true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the playlist index, because refresh adds the rows in playlist order.
        AudioPlayer.getInstance().setCurrentIndex(position);
        dismiss();
    }

    /**
     * Closes the sheet and lets go of its rows and row listener.
     */
    public void release() {
        dismiss();
        list.setOnItemClickListener(null);
        adapter.clear();
    }
}
