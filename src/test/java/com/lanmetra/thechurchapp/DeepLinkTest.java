/*
 * Builds deep-link intents and checks that a link to a feed handler makes MainActivity start
 * FragmentHostActivity with an equal handler once its main screen is ready. DeepLinkTabTest reuses
 * link.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    static Intent link(String handler, String feed) {
        // The JSON is built by plain concatenation, so handler and feed must contain no quotes or
        // backslashes.
        String json = "{\"handler\":\"" + handler + "\",\"url\":\"" + feed + "\"}";
        return new Intent(Intent.ACTION_VIEW, Uri.parse("lanmetra://sap/"
                + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
    }

    @Test
    public void deepLinkedHandlerOpensOnceTheMainScreenIsReady() throws Exception {
        String feed = AppRun.serve().getBaseUrl() + "/apps/H6TBW5/feeds/grid.json";

        Activity activity = AppRun.launch(link("grid", feed));
        assertTrue(activity instanceof MainActivity);
        // The handler opens only after the main screen is ready, not during launch. peek waits for
        // the start intent without removing it, so the next line can still take it.
        AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), opened.getComponent().getClassName());
        NavigationHandler handler = opened.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertEquals(NavigationHandler.CreateHandler("grid", feed), handler);
    }
}
