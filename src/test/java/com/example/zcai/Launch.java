/*
 * Builds MainActivity under Robolectric with a validated network and mounted external storage,
 * then runs its main looper for five seconds. It next waits in real time for the activity's
 * background update fetch to store APP_v_x, and runs the looper six more seconds. Finally it
 * prints the WebView's last loaded address, the banner text if visible, the latest dialog's title
 * and message if it is showing, and three stored preferences.
 */
package com.example.zcai;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/**
 * Starts the app as a phone would, against the stand-in servers of stubs/, and prints what a
 * person would see after its first ten seconds. Not a test: the README's start command runs it,
 * `mvn test` does not.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("zcai", Context.MODE_PRIVATE);
        // The network must be reported before the activity is built; without it the activity
        // starts offline and shows its retry banner instead, as
        // MainActivityTest.offlineBannerCountsRetriesThenAsksToCheckNetwork shows.
        MainActivityTest.online(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (StubServer server = new StubServer(StubServer.FILES)) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // One hundred tries of 100 ms cap this wait at about ten seconds, and the loop stops
            // early once the key is stored. If the fetch never answers, the run goes on and
            // APP_v_x prints as empty.
            for (int i = 0; i < 100 && prefs.getString("APP_v_x", null) == null; i++) {
                Thread.sleep(100);
            }
            // Main-looper work posted after the fetch, such as the update prompt, runs only when
            // the clock advances. In MainActivityTest that prompt appears within five seconds, so
            // six are enough.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

            System.out.println("page:    " + shadowOf((WebView) a.findViewById(R.id.text_WebView)).getLastLoadedUrl());
            Button banner = a.findViewById(R.id.button_txet);
            if (banner.getVisibility() == View.VISIBLE) {
                System.out.println("banner:  " + banner.getText());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog:  " + shadowOf(dialog).getTitle());
                // Each line after the first is indented to sit under the label, so that multi-line
                // release notes stay aligned.
                System.out.println("         " + shadowOf(dialog).getMessage().toString().replace("\n", "\n         "));
            }
            for (String key : new String[] {"URL_arr", "Url", "APP_v_x"}) {
                // A key that was never stored prints as empty, because the default is "".
                System.out.println(key + ": " + prefs.getString(key, ""));
            }
        }
    }
}
