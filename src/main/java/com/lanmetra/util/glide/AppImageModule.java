/*
 * Registers the app's Glide setup by annotation. GlideImages builds on the generated GlideRequests
 * and GlideRequest types, and Glide is told not to look for modules in the manifest.
 */
package com.lanmetra.util.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. From it Glide's annotation processor generates GlideApp and its request
 * types (GlideRequests, GlideRequest, GlideOptions) in this package.
 */
@GlideModule
public final class AppImageModule extends AppGlideModule {
    /**
     * No library modules are declared in the manifest, so Glide need not look for them there.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
