package com.lanmetra.widgets.showcase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.cache.LocalCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Feed Specification:
 * {
 *   "type": "showcase",
 *   "title": "Volunteer",
 *   "body": "Needed: home helpers, errand runners, clothing donations, food, and prayer.  Thank you!",
 *   "images": { imageSet },
 *   "items": [
 *     { action1 feed object },
 *     { action2 feed object }
 *   ]
 * }
 */
public class ShowcaseContentHandler extends ContentHandler
{
    public enum Style
    {
        DEFAULT,
        PROMPT
    }

    /**
     * Both widths are read from app resources when the class loads, so the app context must exist
     * before this class is first used.
     */
    private static final int CONTENT_IMAGE_WIDTH_DEFAULT = (int)TheChurchApp.getAppContext().getResources().getDimension(R.dimen.showcase_image_size);
    private static final int CONTENT_IMAGE_WIDTH_PROMPT = (int)TheChurchApp.getAppContext().getResources().getDimension(R.dimen.showcase_image_size_prompt);

    public Bitmap bitmap = null;
    @Expose
    public String body = null;
    @Expose
    public ImageSet images = null;
    @Expose
    public ArrayList<NavigationItem> items = null;
    @Expose
    public DisplayOptions displayOptions = null;

    /**
     * Number of outstanding resource loads. onParseCompleted fires when it reaches zero or below.
     */
    private int pendingResourceCount = 0;

    private void downloadPendingResources()
    {
        if (images == null)
        {
            // With no images, completion is signalled at once. The counter goes from 0 to -1,
            // which still satisfies the <= 0 check.
            onPendingResourceCompleted();
            return;
        }

        // Balanced by onPendingResourceCompleted in the cached-key branch, in both download
        // callbacks and when there is no image to load.
        ++pendingResourceCount;

        int maxWidthForImageDownload = CONTENT_IMAGE_WIDTH_DEFAULT;
        // PROMPT style, meaning more than one item, downloads at the prompt image width instead of
        // the default width.
        if (getStyle() == Style.PROMPT)
        {
            maxWidthForImageDownload = CONTENT_IMAGE_WIDTH_PROMPT;
        }

        // If we have an optimized image key, load it and we are done.
        String optimizedImageKey = images.getOptimalKey(maxWidthForImageDownload, 0, null);
        if (optimizedImageKey != null)
        {
            bitmap = LocalCache.getCachedBitmap(optimizedImageKey, maxWidthForImageDownload);
            onPendingResourceCompleted();
        }
        // We don't have an optimized image, so we need to download it.
        else
        {
            URL optimalImageUrl = images.getOptimalUrl(maxWidthForImageDownload, 0, null);
            if (optimalImageUrl != null)
            {
                final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
                ImageLoader.loadBitmaps(bitmaps, optimalImageUrl.toString(), false, new ImageLoader.Listener()
                {
                    @Override
                    public void onImageLoaded(ImageView imageView, boolean fromCache)
                    {
                        if (bitmaps.size() > 0)
                        {
                            // The downloaded bitmap is copied before it is stored. An empty
                            // result list leaves bitmap unchanged but still completes.
                            bitmap = BitmapUtils.copy(bitmaps.get(0));
                        }
                        onPendingResourceCompleted();
                    }

                    @Override
                    public void onImageLoadFailed(ImageView imageView)
                    {
                        // A failed download still completes loading, so the dialog can be shown
                        // without an image.
                        onPendingResourceCompleted();
                    }
                });
            }
            else
            {
                // No image to load: loading completes without one.
                onPendingResourceCompleted();
            }
        }
    }

    private boolean hasContent()
    {
        return title != null || body != null || images != null;
    }

    private void onPendingResourceCompleted()
    {
        --pendingResourceCount;
        if (pendingResourceCount <= 0)
        {
            onParseCompleted();
        }
    }

    // -- ContentHandler Overrides ------------------------------------------

    @Override
    public void FeedLoaded(String data, int status, Map<String, String> headers, boolean inCache)
    {
        boolean isSuccess = false;
        Exception exception = null;
        try
        {
            // isSuccess stays false if parseJson throws.
            isSuccess = parseJson(data);
        }
        catch (Exception e)
        {
            exception = e;
        }

        if (isSuccess)
        {
            downloadPendingResources();
        }
        else
        {
            if (exception == null)
            {
                // When parseJson simply returns false, a plain Exception is created, so
                // FeedLoadError always receives a non-null exception.
                exception = new Exception();
            }

            FeedLoadError(exception);
        }
    }

    // -- Public Methods ----------------------------------------------------

    public Style getStyle()
    {
        // Two or more items give PROMPT. Zero, one or null items give DEFAULT.
        return items != null && items.size() > 1 ? Style.PROMPT : Style.DEFAULT;
    }

    @Override
    public boolean loadData()
    {
        // Returns false only when there is neither a feed to fetch nor inline content.
        if (feedUri == null && !hasContent())
        {
            return false;
        }

        // Register this handler as the active showcase handler.
        ApplicationInstance.getRootInstance().activeShowcaseHandler = this;

        // Inline content skips the feed fetch. Only its image is loaded before completion.
        if (feedUri == null && hasContent())
        {
            downloadPendingResources();
            return true;
        }

        return super.loadData();
    }
}
