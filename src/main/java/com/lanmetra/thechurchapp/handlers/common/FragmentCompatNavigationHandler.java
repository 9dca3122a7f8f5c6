/*
 * Lets a navigation handler send load failures and parse completion to a FragmentCompatCallback,
 * once one is set, instead of using the base handling. It also writes the title into parcels after
 * the base fields.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Parcel;
import android.util.Log;

import com.lanmetra.thechurchapp.api.FragmentCompatCallback;

public class FragmentCompatNavigationHandler extends NavigationHandler {
    public static final String TAG = "FragmentCompatNavigationHandler";

    private FragmentCompatCallback fragmentCompatCallback = null;

    @Override
    public void loadDataFailed(DataError error) {
        if (fragmentCompatCallback != null) {
            // The state is marked failed before the callback runs, but the DataError itself is not
            // passed on.
            dataState = DataState.DOWNLOAD_FAILED;
            fragmentCompatCallback.onDataLoadFailed();
        } else {
            super.loadDataFailed(error);
        }
    }

    @Override
    protected void onParseCompleted() {
        Log.d(TAG, "Parse completed");
        if (fragmentCompatCallback != null) {
            fragmentCompatCallback.onParseDone();
        } else {
            super.onParseCompleted();
        }
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // Must mirror writeToParcel: the title is read after the base fields, in the same order.
        setTitle(source.readString());
    }

    public void setHandlerFragmentCompatCallback(FragmentCompatCallback callback) {
        fragmentCompatCallback = callback;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(getTitle());
    }
}
