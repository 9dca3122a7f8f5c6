package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.internal.FacebookInitProvider;
import com.lanmetra.contentserver.ContentServer;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The sample app with a Facebook provider: the Facebook login's answer, the login activity's
 * result, authorizes the session.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void facebookResultAuthorizesTheSession() throws Exception {
        File app = folder.newFolder("apps", "H6TBW5");
        String instance = new String(Files.readAllBytes(new File(ContentServer.SAMPLE_CONTENT, "apps/H6TBW5/instance.json").toPath()), StandardCharsets.UTF_8);
        Files.writeString(new File(app, "instance.json").toPath(), instance.replaceAll("(?s)\"authProviders\": \\[.*?\\}\\]",
                "\"authProviders\": [{\"authproviderid\": \"fb\", \"auth_handler\": \"facebook_sdk\"}]"));
        Files.writeString(new File(app, "structure.xml").toPath(), "<structure><tabs><tab><name>Home</name><handler>list</handler>"
                + "<url>{{server}}/apps/H6TBW5/home.json</url></tab></tabs></structure>");
        Files.writeString(new File(app, "home.json").toPath(), "{\"items\": [{\"title\": \"Sign in with Facebook\","
                + " \"actions\": [{\"handler\": \"authLogin\", \"authproviderid\": \"fb\"}]}]}");
        AppRun.serve(folder.getRoot());
        Robolectric.setupContentProvider(FacebookInitProvider.class); // as the system does at start
        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));

        ListScreens.tapRow(main, "Sign in with Facebook");
        Activity auth = AppRun.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowActivity.IntentForResult facebook = shadowOf(auth).getNextStartedActivityForResult();
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        AccessToken token = new AccessToken("fb-token", "app", "user", java.util.Arrays.asList("public_profile", "email"), null, null, null, null, null, null);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));

        shadowOf(auth).receiveResult(facebook.intent, Activity.RESULT_OK, data);
        AppRun.waitFor(auth::isFinishing);
        assertEquals("Bearer fb-token", ApplicationInstance.getCurrentInstance().getAuthManager().getSession("fb").getHeaders().get(0).getValue());
    }
}
