/*
 * Runs a chat tab and a members-only chat row against the React Native chat screen and its native
 * module. The test serves the sample instance with a Home list tab and a Chat tab. Home's Members
 * row opens a list tied to the "members" provider that holds a chat row. It checks the root view's
 * module name and props, opens the side menu through the module, and fires two failed requests.
 * The first, with no sign-in, becomes an AuthorizationError event. The second starts a login whose
 * callback posts AuthorizationChanged with the new bearer token, which later chats receive as a
 * prop. The helpers reach the React instance manager through the application.
 */
package com.lanmetra.thechurchapp.handlers.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.lanmetra.contentserver.ContentServer;
import com.lanmetra.thechurchapp.AppRun;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.table.ListScreens;
import com.lanmetra.thechurchapp.redeemerpresbyterian.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample app with a chat tab, and a chat row on a members' list: the chat's props, and its
 * native module's answers to the script.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Root of the content tree served for the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chatOpensWithItsPropsAndAnswersTheScript() throws Exception {
        File app = folder.newFolder("apps", "H6TBW5");
        Files.copy(new File(ContentServer.SAMPLE_CONTENT, "apps/H6TBW5/instance.json").toPath(), new File(app, "instance.json").toPath());
        Files.writeString(new File(app, "structure.xml").toPath(), "<structure><tabs>"
                + "<tab><name>Home</name><handler>list</handler><url>{{server}}/apps/H6TBW5/home.json</url></tab>"
                + "<tab><name>Chat</name><handler>chat</handler><url>{{server}}/chat</url></tab></tabs></structure>");
        Files.writeString(new File(app, "home.json").toPath(), "{\"items\": [{\"title\": \"Members\", \"actions\": [{\"handler\": \"list\","
                + " \"authproviderid\": \"members\", \"url\": \"{{server}}/apps/H6TBW5/members.json\"}]}]}");
        // The chat row itself needs no provider; the members' list above it carries
        // "authproviderid".
        Files.writeString(new File(app, "members.json").toPath(), "{\"items\": [{\"title\": \"Member chat\", \"actions\": [{\"handler\": \"chat\"}]}]}");
        AppRun.serve(folder.getRoot());
        Activity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));

        ListScreens.tap(main, "Chat");
        ChatActivity chat = AppRun.start(nextStarted());
        ReactRootView root = chat.findViewById(R.id.react_container);
        Bundle props = root.getAppProperties();
        assertEquals("Chat", root.getJSModuleName());
        assertEquals("H6TBW5", props.getString("appKey"));
        assertEquals("#1B4F8A", props.getString("brandColor"));
        assertEquals("production", props.getString("environment"));
        // No one has signed in yet, so the props carry no token.
        assertNull(props.getString("accessToken"));

        ChatNativeModule module = module();
        module.toggleAppMenu();
        DrawerLayout drawer = chat.findViewById(R.id.main_drawer_layout);
        // At most 50 steps of 20 ms, one second of looper time; if the drawer is still closed the
        // assertion below fails.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll(); // the drawer slides as it is drawn
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // the script's request is refused: with no provider to sign in with, the login fails at once
        List<Object[]> calls = manager().getCurrentReactContext().getJSCalls();
        JavaOnlyMap response = new JavaOnlyMap();
        // The status is a double, the number type a bridge map holds.
        response.put("status", 401.0);
        response.put("url", "https://chat.example.org/messages");
        module.authFailed(response);
        // The failed request starts an activity; starting it and idling the looper lets the
        // refusal reach the script.
        AppRun.start(nextStarted());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AuthorizationError", calls.get(0)[0]);

        // the members' chat: the login it asks for authorizes the script
        ListScreens.tapRow(main, "Members");
        Activity members = AppRun.start(nextStarted());
        ListScreens.tapRow(members, "Member chat");
        chat = AppRun.start(nextStarted());
        module.authFailed(response);
        // The login then opens a page holding a WebView.
        AppRun.start(nextStarted()); // the login
        Activity page = AppRun.start(nextStarted());
        WebView webView = ListScreens.views(page.getWindow().getDecorView(), WebView.class).get(0);
        // The callback address shares the login page's prefix, with "feeds/login.html" swapped for
        // "auth/callback".
        String callback = shadowOf(webView).getLastLoadedUrl().replace("feeds/login.html", "auth/callback");
        // Calling the page's WebViewClient directly stands in for the page redirecting with the
        // token in the query.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback + "?access_token=member");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("AuthorizationChanged", calls.get(1)[0]);
        assertEquals("Bearer member", ((JavaOnlyMap) calls.get(1)[1]).getString("token"));
        List<Object> token = new ArrayList<>();
        // The callback's first argument is the header value.
        module.getAccessToken(args -> token.add(args[0]));
        assertEquals("Bearer member", token.get(0));
        // A chat opened after sign-in receives the token as an initial prop.
        ListScreens.tapRow(members, "Member chat");
        chat = AppRun.start(nextStarted());
        assertEquals("Bearer member", ((ReactRootView) chat.findViewById(R.id.react_container)).getAppProperties().getString("accessToken"));
    }

    private static ReactInstanceManager manager() {
        return ((TheChurchApp) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    private static ChatNativeModule module() {
        // get() throws if no ChatNativeModule is registered, failing the test there.
        return (ChatNativeModule) manager().getNativeModules().stream().filter(m -> m instanceof ChatNativeModule).findFirst().get();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
