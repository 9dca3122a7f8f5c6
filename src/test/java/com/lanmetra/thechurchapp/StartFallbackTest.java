package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.contentserver.ContentServer;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartFallbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void structureThatFailsToLoadGivesPlaceholderTabs() throws Exception {
        File app = new File(folder.getRoot(), "apps/H6TBW5");
        app.mkdirs();
        Files.copy(new File(ContentServer.SAMPLE_CONTENT, "apps/H6TBW5/instance.json").toPath(), new File(app, "instance.json").toPath());
        ContentServer server = AppRun.serve(folder.getRoot());
        try {
            Activity activity = AppRun.launch(new Intent(Intent.ACTION_MAIN));
            BottomNavigationView tabs = activity.findViewById(R.id.bottom_tabbar);
            AppRun.waitFor(() -> tabs.getMenu().size() > 0);
            assertEquals(4, tabs.getMenu().size());
        } finally {
            server.stop();
        }
    }
}
