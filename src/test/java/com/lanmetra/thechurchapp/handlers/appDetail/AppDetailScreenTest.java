package com.lanmetra.thechurchapp.handlers.appDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDetailScreenTest {
    @Test
    public void showsTheAppsFieldsAndStartLaunchesIt() throws Exception {
        Activity detail = ListScreens.open("{\"handler\": \"appDetail\", \"url\": \"" + ListScreens.sample("appdetail.json") + "\"}");
        AppRun.waitFor(() -> AppRun.shownText(detail, "1 Church Street") != null);

        assertEquals("Sample Church", ((TextView) detail.findViewById(R.id.app_detail_title)).getText().toString());
        assertEquals("Version 1.0", ((TextView) detail.findViewById(R.id.app_detail_alt2)).getText().toString());
        assertNotNull(AppRun.shownText(detail, "Phone"));
        // the other fields take the description's place
        assertEquals(View.GONE, detail.findViewById(R.id.app_detail_description).getVisibility());

        detail.findViewById(R.id.app_detail_start).performClick();
        Intent launched = shadowOf(detail).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals("H6TBW5", launched.getStringExtra("appKey"));
    }
}
