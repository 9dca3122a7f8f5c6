/*
 * Drives the sample app through a Facebook sign-in under Robolectric, with no real Facebook login
 * involved. The test copies the served instance with its provider list swapped for one Facebook
 * SDK provider, serves a one-row home feed and launches the app. answerLogin then taps the sign-in
 * row, starts the login screen and hands back a login result built by reflection. It waits for the
 * screen to finish and destroys it, so the same helper can run again. An error answer leaves the
 * session inactive, and a token answer given afterwards adds its bearer header to that same
 * session.
 */
package com.lanmetra.thechurchapp.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    /**
     * Root of the content tree that AppRun.serve publishes; JUnit gives each test a fresh folder
     * and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taps the sign-in row and answers the Facebook login that the login screen starts with the
     * LoginClient.Result that the named factory makes for its request and the arguments.
     */
    private static void answerLogin(Activity main, String result, Object... args) throws Exception {
        ListScreens.tapRow(main, "Sign in with Facebook");
        // The tap starts the login activity from the application, so it is read from the
        // application's shadow and brought up by AppRun.start before it can launch Facebook's
        // login for a result.
        Activity auth = AppRun.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ShadowActivity.IntentForResult facebook = shadowOf(auth).getNextStartedActivityForResult();
        Object[] all = new Object[args.length + 1];
        // The factory's first argument is the request the login screen sent, read back out of the
        // bundle in that started intent.
        all[0] = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        System.arraycopy(args, 0, all, 1, args.length);
        Intent data = new Intent();
        // Overloads share a name, so the parameter count picks one: "createErrorResult" with
        // "network" and "No connection" gives an array of three, so only a three-parameter factory
        // matches; if several matched, each putExtra overwrites the same key and the last one
        // wins.
        for (Method factory : Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethods()) {
            if (factory.getName().equals(result) && factory.getParameterCount() == all.length) {
                // setAccessible lets invoke reach the factory whatever its declared access.
                factory.setAccessible(true);
                data.putExtra("com.facebook.LoginFragment:Result", (Parcelable) factory.invoke(null, all));
            }
        }

        // The result is delivered against the very intent the login screen started, as Android
        // would return it.
        shadowOf(auth).receiveResult(facebook.intent, Activity.RESULT_OK, data);
        // Waiting for the screen to finish means the result has been handled before the session is
        // checked; destroying it then lets the next call start a fresh login screen.
        AppRun.waitFor(auth::isFinishing);
        AppRun.controllerOf(auth).pause().stop().destroy();
    }

    @Test
    public void facebookErrorEndsTheLoginAndItsResultAuthorizesTheSession() throws Exception {
        File app = folder.newFolder("apps", "H6TBW5");
        String instance = new String(Files.readAllBytes(new File(ContentServer.SAMPLE_CONTENT, "apps/H6TBW5/instance.json").toPath()), StandardCharsets.UTF_8);
        // With (?s) the lazy pattern spans lines and ends at the first "}]", replacing the whole
        // provider array with the single "fb" provider.
        Files.writeString(new File(app, "instance.json").toPath(), instance.replaceAll("(?s)\"authProviders\": \\[.*?\\}\\]",
                "\"authProviders\": [{\"authproviderid\": \"fb\", \"auth_handler\": \"facebook_sdk\"}]"));
        // One list tab whose feed, written next, holds the sign-in row; {{server}} stands for the
        // served base URL.
        Files.writeString(new File(app, "structure.xml").toPath(), "<structure><tabs><tab><name>Home</name><handler>list</handler>"
                + "<url>{{server}}/apps/H6TBW5/home.json</url></tab></tabs></structure>");
        Files.writeString(new File(app, "home.json").toPath(), "{\"items\": [{\"title\": \"Sign in with Facebook\","
                + " \"actions\": [{\"handler\": \"authLogin\", \"authproviderid\": \"fb\"}]}]}");
        AppRun.serve(folder.getRoot());
        Robolectric.setupContentProvider(FacebookInitProvider.class); // as the system does at start
        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));

        // an error, such as no network, ends the login unauthorized
        answerLogin(main, "createErrorResult", "network", "No connection");
        // The session is fetched once and checked again after the second login, so the token
        // result must update this same object.
        AuthSession session = ApplicationInstance.getCurrentInstance().getAuthManager().getSession("fb");
        assertFalse(session.isActive());
        assertEquals(null, session.getHeaders());

        // Token string "fb-token" with two permissions; the remaining arguments are left null.
        AccessToken token = new AccessToken("fb-token", "app", "user", java.util.Arrays.asList("public_profile", "email"), null, null, null, null, null, null);
        answerLogin(main, "createTokenResult", token);
        // The header value is "Bearer " followed by the token string.
        assertEquals("Bearer fb-token", session.getHeaders().get(0).getValue());
    }
}
