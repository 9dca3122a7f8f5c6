/*
 * Turns an inflated view and its layout resource id into the matching generated data-binding
 * object. A static table converts each known R.layout id into a small private code. Each
 * getDataBinder overload switches on that code, then checks the root view's tag to pick the
 * binding class, so a layout with landscape or wide-screen variants yields a different class for
 * each tag. The single-view overload covers all eleven layouts, while the array overload covers
 * only the four whose bindings take a View array. Ids outside the table return null, and
 * collectDependencies supplies one further mapper from the library's base adapters.
 */
package com.lanmetra.thechurchapp;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderBinding;
import com.lanmetra.thechurchapp.databinding.AppMenuIconHeaderWithSettingsBinding;
import com.lanmetra.thechurchapp.databinding.ConnectionBarBinding;
import com.lanmetra.thechurchapp.databinding.MediaAlbumViewBinding;
import com.lanmetra.thechurchapp.databinding.MediaBackgroundViewBinding;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsBinding;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsLandBinding;
import com.lanmetra.thechurchapp.databinding.MediaBottomControlsSw720dpBinding;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewBinding;
import com.lanmetra.thechurchapp.databinding.MediaInfoViewLandBinding;
import com.lanmetra.thechurchapp.databinding.MediaLayoutBinding;
import com.lanmetra.thechurchapp.databinding.MediaVideoFrameBinding;
import com.lanmetra.thechurchapp.databinding.SettingsIconHeaderBinding;
import com.lanmetra.thechurchapp.databinding.SplashBinding;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps layout ids to the data bindings used within the app
 */
public class LayoutBindingMapper extends DataBinderMapper {
    /**
     * Codes start at 1 because SparseIntArray.get yields 0 for an absent key, so 0 can stand for
     * an unknown layout in getDataBinder; each code must be unique and have its own case in the
     * switch.
     */
    private static final int LAYOUT_APPMENUICONHEADER = 1;
    private static final int LAYOUT_APPMENUICONHEADERWITHSETTINGS = 2;
    private static final int LAYOUT_CONNECTIONBAR = 3;
    private static final int LAYOUT_MEDIAALBUMVIEW = 4;
    private static final int LAYOUT_MEDIABACKGROUNDVIEW = 5;
    private static final int LAYOUT_MEDIABOTTOMCONTROLS = 6;
    private static final int LAYOUT_MEDIAINFOVIEW = 7;
    private static final int LAYOUT_MEDIALAYOUT = 8;
    private static final int LAYOUT_MEDIAVIDEOFRAME = 9;
    private static final int LAYOUT_SETTINGSICONHEADER = 10;
    private static final int LAYOUT_SPLASH = 11;
    /**
     * The initial capacity matches the eleven entries put in the static block; the table is filled
     * once at class load and only read afterwards.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(11);

    static {
        // Keys are resource ids from R and values are the codes above; adding a layout needs a new
        // code, a put here and a switch case in each overload that should handle it.
        layoutIds.put(R.layout.app_menu_icon_header, LAYOUT_APPMENUICONHEADER);
        layoutIds.put(R.layout.app_menu_icon_header_with_settings, LAYOUT_APPMENUICONHEADERWITHSETTINGS);
        layoutIds.put(R.layout.connection_bar, LAYOUT_CONNECTIONBAR);
        layoutIds.put(R.layout.media_album_view, LAYOUT_MEDIAALBUMVIEW);
        layoutIds.put(R.layout.media_background_view, LAYOUT_MEDIABACKGROUNDVIEW);
        layoutIds.put(R.layout.media_bottom_controls, LAYOUT_MEDIABOTTOMCONTROLS);
        layoutIds.put(R.layout.media_info_view, LAYOUT_MEDIAINFOVIEW);
        layoutIds.put(R.layout.media_layout, LAYOUT_MEDIALAYOUT);
        layoutIds.put(R.layout.media_video_frame, LAYOUT_MEDIAVIDEOFRAME);
        layoutIds.put(R.layout.settings_icon_header, LAYOUT_SETTINGSICONHEADER);
        layoutIds.put(R.layout.splash, LAYOUT_SPLASH);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // An unmapped id gives 0 here, which skips the switch entirely and ends in the null
        // return.
        int localizedLayoutId = layoutIds.get(layoutId);

        if(localizedLayoutId > 0) {
            Object tag = view.getTag();

            // A mapped layout whose root carries no tag is an error rather than a null result,
            // since the tag is what selects the binding class.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }

            switch(localizedLayoutId) {
                case  LAYOUT_APPMENUICONHEADER: {
                    if ("layout/app_menu_icon_header_0".equals(tag)) {
                        return new AppMenuIconHeaderBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for app_menu_icon_header is invalid. Received: " + tag);
                }
                case  LAYOUT_APPMENUICONHEADERWITHSETTINGS: {
                    if ("layout/app_menu_icon_header_with_settings_0".equals(tag)) {
                        return new AppMenuIconHeaderWithSettingsBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for app_menu_icon_header_with_settings is invalid. Received: " + tag);
                }
                case  LAYOUT_CONNECTIONBAR: {
                    if ("layout/connection_bar_0".equals(tag)) {
                        return new ConnectionBarBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for connection_bar is invalid. Received: " + tag);
                }
                case  LAYOUT_MEDIAALBUMVIEW: {
                    if ("layout/media_album_view_0".equals(tag)) {
                        // Bindings whose constructor takes a View array get the single view
                        // wrapped in a one-element array; the same four layouts are the only ones
                        // handled by the array overload.
                        return new MediaAlbumViewBinding(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
                }
                case  LAYOUT_MEDIABACKGROUNDVIEW: {
                    if ("layout/media_background_view_0".equals(tag)) {
                        return new MediaBackgroundViewBinding(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
                }
                case  LAYOUT_MEDIABOTTOMCONTROLS: {
                    if ("layout/media_bottom_controls_0".equals(tag)) {
                        return new MediaBottomControlsBinding(bindingComponent, view);
                    }

                    // Example: R.layout.media_bottom_controls maps to code 6. A tag of
                    // "layout-land/media_bottom_controls_0" fails the first check and matches
                    // here, giving the landscape binding, while a "layout-sw720dp" tag falls to
                    // the next check and any other tag throws.
                    if ("layout-land/media_bottom_controls_0".equals(tag)) {
                        return new MediaBottomControlsLandBinding(bindingComponent, view);
                    }

                    if ("layout-sw720dp/media_bottom_controls_0".equals(tag)) {
                        return new MediaBottomControlsSw720dpBinding(bindingComponent, view);
                    }

                    throw new IllegalArgumentException("The tag for media_bottom_controls is invalid. Received: " + tag);
                }
                case  LAYOUT_MEDIAINFOVIEW: {
                    if ("layout/media_info_view_0".equals(tag)) {
                        return new MediaInfoViewBinding(bindingComponent, view);
                    }

                    // media_info_view has only portrait and landscape variants, so a wide-screen
                    // tag reaches the exception.
                    if ("layout-land/media_info_view_0".equals(tag)) {
                        return new MediaInfoViewLandBinding(bindingComponent, view);
                    }

                    throw new IllegalArgumentException("The tag for media_info_view is invalid. Received: " + tag);
                }
                case  LAYOUT_MEDIALAYOUT: {
                    if ("layout/media_layout_0".equals(tag)) {
                        return new MediaLayoutBinding(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
                }
                case  LAYOUT_MEDIAVIDEOFRAME: {
                    if ("layout/media_video_frame_0".equals(tag)) {
                        return new MediaVideoFrameBinding(bindingComponent, new View[]{view});
                    }
                    throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
                }
                case  LAYOUT_SETTINGSICONHEADER: {
                    if ("layout/settings_icon_header_0".equals(tag)) {
                        return new SettingsIconHeaderBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for settings_icon_header is invalid. Received: " + tag);
                }
                case  LAYOUT_SPLASH: {
                    if ("layout/splash_0".equals(tag)) {
                        return new SplashBinding(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for splash is invalid. Received: " + tag);
                }
            }
        }

        // Reached only for ids absent from layoutIds, because every code stored there has a case
        // that either returns or throws.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // A null or empty array yields null before the table is consulted, so views[0] below is
        // never read out of range.
        if (views == null || views.length == 0) {
            return null;
        }

        int localizedLayoutId = layoutIds.get(layoutId);

        if(localizedLayoutId > 0) {
            // Only the first view's tag is checked; the whole array, including any further views,
            // is passed unchanged to the binding constructor.
            Object tag = views[0].getTag();

            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }

            // Mapped layouts other than these four have no case here, so they fall through to the
            // null return even though their ids are in the table.
            switch(localizedLayoutId) {
                case LAYOUT_MEDIAALBUMVIEW: {
                    if ("layout/media_album_view_0".equals(tag)) {
                        return new MediaAlbumViewBinding(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_album_view is invalid. Received: " + tag);
                }
                case LAYOUT_MEDIABACKGROUNDVIEW: {
                    if ("layout/media_background_view_0".equals(tag)) {
                        return new MediaBackgroundViewBinding(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_background_view is invalid. Received: " + tag);
                }
                case LAYOUT_MEDIALAYOUT: {
                    if ("layout/media_layout_0".equals(tag)) {
                        return new MediaLayoutBinding(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_layout is invalid. Received: " + tag);
                }
                case LAYOUT_MEDIAVIDEOFRAME: {
                    if ("layout/media_video_frame_0".equals(tag)) {
                        return new MediaVideoFrameBinding(bindingComponent, views);
                    }
                    throw new IllegalArgumentException("The tag for media_video_frame is invalid. Received: " + tag);
                }
            }
        }

        return null;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The capacity of 1 fits the single mapper added, and a new list is built on each call.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Adds the base-adapters mapper from the data-binding library as the one dependency of
        // this mapper.
        result.add(new DataBinderMapperImpl());
        return result;
    }
}
