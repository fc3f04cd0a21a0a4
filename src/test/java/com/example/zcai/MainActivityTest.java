/*
 * Runs MainActivity through Robolectric, one test per job, and checks what it loads, shows, stores
 * and starts. Before each test, newProcess resets the activity's static fields and mounts storage.
 * The test then builds the activity with start() or an ActivityController and drives the WebView's
 * shadow clients, listeners and dialogs by hand. Main-looper work runs only when idle advances the
 * clock, and the activity's own background thread is polled with await. Tests that need network
 * answers call online and keep a StubServer open around the activity, and the "zcai" preferences
 * are the state shared between the activity and the tests.
 */
package com.example.zcai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** Each job of MainActivity, run through the activity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * start() loads this address when no Url is stored, so the tests compare last-loaded addresses
     * against it.
     */
    private static final String HOME = "https://www.site.example?app=phone";
    /**
     * Fed to the JavaScript callback of onPageFinished, this body makes the activity record the
     * page in reloadUrl. Any other body starts an address probe instead, as
     * pageCheckKeepsMarkedPageAndProbesOtherwise shows.
     */
    private static final String MARKED = "<html><body>13000000000重要不要删除</body></html>";
    /**
     * Long presses on a data: image get the image menu, while an http address gets none, as
     * imageByAddressAndRepeatedPressGetNoMenu shows.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void newProcess() {
        // Each test is a new start of the app, so the static fields begin as the class gives them.
        MainActivity.url_zcai = HOME;
        MainActivity.reloadUrl = "";
        MainActivity.bannerClosed = "";
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("zcai", Context.MODE_PRIVATE);
        // Downloads, camera files and saved images all go to external storage, so every test
        // begins with it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * setup() takes the activity through create, start and resume. Each call builds a new activity
     * on the same application, so preferences and static fields carry over between calls within
     * one test, which updatePromptShowsAndCancelSilencesItForToday relies on.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(Activity a) {
        return a.findViewById(R.id.text_WebView);
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf(webView(a));
    }

    private static Button banner(Activity a) {
        return a.findViewById(R.id.button_txet);
    }

    private static String bannerText(Activity a) {
        return banner(a).getText().toString();
    }

    /**
     * Robolectric's main looper is paused, so posted and delayed work runs only here, as the clock
     * moves ms forward. idle(0) runs only what is already due, such as work posted by a click.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for the app's own background thread to reach the state. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Three hundred tries of 50 ms give the background thread about 15 s before the final
        // assertion fails the test.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String pref(String key) {
        return prefs.getString(key, null);
    }

    /** The phone reports a validated internet connection. */
    static void online(Application app) {
        // Both INTERNET and VALIDATED are set on the active network. Tests that skip this call
        // start offline and see the retry banner.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * The hit-test result is set first because the long-click listener reads it to choose a menu.
     * The listener is then called directly, as a press would call it.
     */
    private static void longPress(MainActivity a, int type, String extra) {
        web(a).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        web(a).getOnLongClickListener().onLongClick(webView(a));
    }

    private static ListView menu() {
        return ShadowAlertDialog.getLatestAlertDialog().getListView();
    }

    /**
     * Titles are matched exactly, and an unknown title fails the test. idle(0) then runs whatever
     * the click posted.
     */
    private static void choose(String title) {
        ListView items = menu();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(items).performItemClick(i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    // Job 1
    @Test
    public void startLoadsStartPageHidesBarsAndAsksPermissions() {
        MainActivity a = start();
        assertEquals(HOME, web(a).getLastLoadedUrl());
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.GONE, banner(a).getVisibility());
        // containsAll passes even when the activity also asks for other permissions.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));

        // commit writes synchronously, so the next activity reads the stored Url, and that Url
        // wins over HOME.
        prefs.edit().putString("Url", "https://old.site.example?app=phone").commit();
        assertEquals("https://old.site.example?app=phone", web(start()).getLastLoadedUrl());
    }

    // Job 2
    @Test
    public void linkRules() {
        // URL_arr lists the site's own hosts, and pay_url is the Referer that the later assertions
        // expect for payment pages.
        prefs.edit().putString("URL_arr", "https://old.site.example,https://www.site.example")
                .putString("pay_url", "https://www.site.example/pay").commit();
        MainActivity a = start();
        WebView view = webView(a);
        WebViewClient client = web(a).getWebViewClient();

        // A weixin: link is sent to another app as ACTION_VIEW and consumed, so the view loads
        // nothing.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        Intent wx = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wx.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", wx.getDataString());

        // A host that is not in URL_arr is consumed without loading, so the last load stays HOME.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/x"));
        assertEquals(HOME, web(a).getLastLoadedUrl());

        // A listed host is loaded in the view, with its own address sent as the Referer.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.site.example/list"));
        assertEquals("https://www.site.example/list", web(a).getLastLoadedUrl());
        assertEquals("https://www.site.example/list", web(a).getLastAdditionalHttpHeaders().get("Referer"));

        // History is pushed by hand because nothing was really loaded. With list then item in it,
        // a link to another listed host carries list as the Referer, not the current item.
        web(a).pushEntryToHistory("https://www.site.example/list");
        web(a).pushEntryToHistory("https://www.site.example/item");
        client.shouldOverrideUrlLoading(view, "https://old.site.example/next");
        assertEquals("https://www.site.example/list", web(a).getLastAdditionalHttpHeaders().get("Referer"));

        // A wx.tenpay.com address is loaded with pay_url as its Referer.
        client.shouldOverrideUrlLoading(view, "https://wx.tenpay.com/pay?id=1");
        assertEquals("https://wx.tenpay.com/pay?id=1", web(a).getLastLoadedUrl());
        assertEquals("https://www.site.example/pay", web(a).getLastAdditionalHttpHeaders().get("Referer"));

        // No app takes the link.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/business/?t=1"));
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
    }

    // Job 3
    @Test
    public void pageCheckKeepsMarkedPageAndProbesOtherwise() throws Exception {
        prefs.edit().putString("URL_arr", "https://old.site.example,https://www.site.example").commit();
        try (StubServer server = new StubServer(StubServer.FILES)) {
            MainActivity a = start();
            WebViewClient client = web(a).getWebViewClient();
            // onPageFinished reads the page source through evaluateJavascript, and the test
            // answers through the captured callback.
            client.onPageFinished(webView(a), "https://www.site.example/list");
            web(a).getLastEvaluatedJavascriptCallback().onReceiveValue(MARKED);
            assertEquals("https://www.site.example/list", MainActivity.reloadUrl);

            client.onPageFinished(webView(a), "https://old.site.example/");
            web(a).getLastEvaluatedJavascriptCallback().onReceiveValue("<html><body>parked</body></html>");
            await(() -> "https://www.site.example,https://old.site.example".equals(pref("URL_arr")));
            assertEquals("https://www.site.example/list", MainActivity.reloadUrl);
        }
    }

    // Jobs 4 and 12 (online)
    @Test
    public void foregroundProbesAddressesAndLoadsTheFirstWithMarker() throws Exception {
        prefs.edit().putString("URL_arr", "https://old.site.example,https://old.site.example/gone,https://www.site.example")
                .putString("Url", "https://old.site.example?app=phone").commit();
        online(app);
        try (StubServer server = new StubServer(StubServer.FILES)) {
            MainActivity a = start();
            // Url switches to HOME once the probe finds the first address that answers. The /gone
            // address sinks to the end of URL_arr, and err is stored as "0".
            await(() -> HOME.equals(pref("Url")));
            assertEquals("https://www.site.example,https://old.site.example,https://old.site.example/gone", pref("URL_arr"));
            assertEquals("0", pref("err"));
            // The view still shows the stored Url until the looper runs; the loaded address
            // changes to HOME only after idle(1000).
            assertEquals("https://old.site.example?app=phone", web(a).getLastLoadedUrl());
            idle(1000);
            assertEquals(HOME, web(a).getLastLoadedUrl());
            assertEquals(View.GONE, banner(a).getVisibility());
        }
    }

    // Jobs 4 and 12: a probe slower than 3 s
    @Test
    public void slowProbeStopsAndBannerShowsLatencyUntilTapped() throws Exception {
        // A plain HTTP server on a free local port holds every answer for 3.3 s, past the 3 s
        // probe limit.
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(3300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        String list = "http://slow.site.example:" + slow.getAddress().getPort() + ",https://www.site.example";
        prefs.edit().putString("URL_arr", list).commit();
        online(app);
        try (StubServer server = new StubServer(StubServer.FILES)) {
            MainActivity a = start();
            // err becomes "2" for the slow probe. Neither URL_arr nor Url changes, and the banner
            // reports the latency as four or more digits of milliseconds.
            await(() -> "2".equals(pref("err")));
            idle(1000);
            assertEquals(View.VISIBLE, banner(a).getVisibility());
            assertTrue(bannerText(a).matches("(?s).*您的网络延时太高\\(\\d{4,}ms\\).*"));
            assertEquals(list, pref("URL_arr"));
            assertNull(pref("Url"));

            // Tapping the banner hides it.
            banner(a).performClick();
            idle(1000);
            assertEquals(View.GONE, banner(a).getVisibility());
        } finally {
            // Runs even when an assertion fails, so the port is freed; stop(0) does not wait for
            // open exchanges.
            slow.stop(0);
        }
    }

    // Job 12 (offline)
    @Test
    public void offlineBannerCountsRetriesThenAsksToCheckNetwork() {
        MainActivity a = start();
        // Offline with no network, the banner shows the first retry after 1 s and the second 5 s
        // later. By 21 s it asks the user to check the network.
        idle(1000);
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        assertEquals("网络未连接，重新请求第1次！", bannerText(a));
        idle(5000);
        assertEquals("网络未连接，重新请求第2次！", bannerText(a));
        idle(15000);
        assertTrue(bannerText(a).contains("网络未连接,请检查网络."));
    }

    // Job 12 (network back)
    @Test
    public void offlineReloadsLastGoodPageWhenNetworkReturns() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // The marked page makes list the last good page.
        web(a).getWebViewClient().onPageFinished(webView(a), "https://www.site.example/list");
        web(a).getLastEvaluatedJavascriptCallback().onReceiveValue(MARKED);
        // Resuming checks the network again. While offline the banner shows, and within 5 s of
        // online() it hides and list is reloaded.
        controller.pause().stop();
        controller.restart().resume();
        idle(1000);
        assertEquals(View.VISIBLE, banner(a).getVisibility());
        online(app);
        idle(5000);
        assertEquals(View.GONE, banner(a).getVisibility());
        assertEquals("https://www.site.example/list", web(a).getLastLoadedUrl());
    }

    /** Starts the app against servers answering from files and waits for its update fetch. */
    private void fetchUpdate(Path files) throws Exception {
        // The fetch is awaited only after five seconds of main-looper time have run. The server
        // closes once APP_file is stored.
        try (StubServer server = new StubServer(files)) {
            start();
            idle(5000);
            await(() -> pref("APP_file") != null);
        }
    }

    // Job 5
    @Test
    public void updateConfigurationIsStored() throws Exception {
        // The expected values are those in StubServer.FILES for the update host. URL_arr and
        // pay_url come from the same answer.
        fetchUpdate(StubServer.FILES);
        assertEquals("20261201", pref("APP_v_x"));
        assertEquals("https://update.site.example/zcai-2026-12-01.apk", pref("APP_file"));
        assertEquals("1. 新增线路自动切换\n2. 修复图片保存", pref("APP_gxxq"));
        assertEquals("https://www.site.example/pay", pref("pay_url"));
        assertEquals("https://old.site.example,https://www.site.example", pref("URL_arr"));
    }

    // Job 5: a primary file without the expected keys
    @Test
    public void updateConfigurationFallsBackToMirror() throws Exception {
        Path root = Files.createTempDirectory("stubs");
        Files.createDirectories(root.resolve("update.site.example"));
        // The primary host answers, but without the keys the activity reads, so APP_file is taken
        // from the mirror's copy of the default file.
        Files.writeString(root.resolve("update.site.example/update2025.txt"), "{\"phoneapp\": \"2026-12-01,x\"}");
        Path mirror = Files.createDirectories(root.resolve("update.site-mirror.example"));
        Files.copy(StubServer.FILES.resolve("update.site-mirror.example/update2025.txt"), mirror.resolve("update2025.txt"));
        fetchUpdate(root);
        assertEquals("https://update.site-mirror.example/zcai-2026-12-01.apk", pref("APP_file"));
    }

    // Job 6
    @Test
    public void updatePromptShowsAndCancelSilencesItForToday() throws Exception {
        try (StubServer server = new StubServer(StubServer.FILES)) {
            start();
            idle(5000);
            // The prompt shows only after a further five seconds of looper time.
            await(() -> pref("APP_v_x") != null);
            idle(5000);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            assertEquals("《智彩电子图》有新版本了:", shadowOf(prompt).getTitle().toString());
            assertEquals("1. 新增线路自动切换\n2. 修复图片保存", shadowOf(prompt).getMessage().toString());

            // Cancel stores today's date in app_gxts_qx. A second start on the same day shows no
            // new dialog within 30 s, so the latest dialog is still the first prompt.
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(0);
            assertEquals(LocalDate.now().toString(), pref("app_gxts_qx"));
            start();
            idle(30000);
            assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    // Job 6: no newer version
    @Test
    public void equalVersionShowsNoPrompt() {
        // With no StubServer the fetch gets no answer, so this stored version decides, and it
        // brings no prompt.
        prefs.edit().putString("APP_v_x", "20250115").commit();
        start();
        idle(30000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Job 6's 更新, then the download manager reports the APK downloaded. */
    private File downloadUpdate(Signature[] signatures) throws Exception {
        // A stored newer version brings the prompt within ten seconds. Its positive button starts
        // the download and shows a progress dialog.
        prefs.edit().putString("APP_v_x", "20261201").putString("APP_gxxq", "新版")
                .putString("APP_file", "https://update.site.example/zcai.apk").commit();
        start();
        idle(10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("app下载中:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Request 0 is the APK, saved under a fixed name in the app's external Downloads
        // directory.
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://update.site.example/zcai.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "智彩网.apk"), apk);
        // Two bytes are written so that the file exists when the activity checks it.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        // The installed app gets one signature, and the archive gets the given ones. Clearing
        // started activities leaves only what the completion broadcast starts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        shadowOf(app).clearNextStartedActivities();
        // Signature checking runs only when this completion broadcast arrives.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle(0);
        return apk;
    }

    // Job 7
    @Test
    public void updateSignedLikeTheAppIsInstalled() throws Exception {
        File apk = downloadUpdate(new Signature[] {new Signature("0102")});
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the app's FileProvider authority, with the file name
        // URI-encoded and read permission granted; the file is kept.
        assertEquals("content://com.lxtwsww.weatherw.fileprovider/downloads/" + Uri.encode("智彩网.apk"), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(apk.exists());
    }

    // Job 7: another signer
    @Test
    public void updateSignedOtherwiseIsDeleted() throws Exception {
        // When the signatures differ, nothing is started, the file is deleted and a toast reports
        // it.
        File apk = downloadUpdate(new Signature[] {new Signature("0304")});
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(apk.exists());
        assertTrue(ShadowToast.showedToast("安装包校验失败"));
    }

    // Job 8
    @Test
    public void pageDownloadsGoToDcimAndReportTheResult() {
        MainActivity a = start();
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // When the first download fails, a toast reports it and the completion receiver
        // unregisters, so the next onDownloadStart must register it again.
        web(a).getDownloadListener().onDownloadStart("https://www.site.example/files/lost.pdf", "", "", "application/pdf", 10);
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(complete);
        idle(0);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getReceiversForIntent(complete).isEmpty());

        // The file name comes from the last path segment, and the file goes to the public DCIM
        // directory. On success the file is handed to the media scanner and a toast reports it.
        web(a).getDownloadListener().onDownloadStart("https://www.site.example/files/chart.pdf", "", "", "application/pdf", 10);
        DownloadManager.Request ok = downloads.getRequest(1);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertEquals(new File(dcim, "chart.pdf").getPath(), shadowOf(ok).getDestination().getPath());
        shadowOf(ok).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(complete);
        idle(0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(dcim.getAbsolutePath() + "/chart.pdf"));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Gives a single accept type in open mode; the other fields are null or false.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public String[] getAcceptTypes() { return new String[] {type}; }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** What the page's file input receives. */
    private static final class Answer implements ValueCallback<Uri[]> {
        /**
         * Stays null until the activity answers, so an empty array shows a real answer rather than
         * no call.
         */
        Uri[] value;
        @Override public void onReceiveValue(Uri[] value) { this.value = value; }
    }

    /** The page's file input asks for a type; returns the chooser that the activity starts. */
    private static ShadowActivity.IntentForResult showFileChooser(MainActivity a, Answer answer, String type) {
        web(a).getWebChromeClient().onShowFileChooser(webView(a), answer, accepting(type));
        return shadowOf(a).getNextStartedActivityForResult();
    }

    // Job 9: no accept type
    @Test
    public void uploadPicksImageOrVideoAndCancelAnswersEmpty() {
        MainActivity a = start();
        Answer answer = new Answer();
        ShadowActivity.IntentForResult chooser = showFileChooser(a, answer, "");
        // An empty accept type uses request code 0. The chooser's main intent picks video, with
        // image picking as its first extra choice.
        assertEquals(0, chooser.requestCode);
        Intent video = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent image = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video.getData());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image.getData());
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/a.jpg")));
        assertArrayEquals(new Uri[] {Uri.parse("file:///sdcard/DCIM/a.jpg")}, answer.value);

        // A provider that gives no file path: the page gets the picked Uri itself.
        Answer picked = new Answer();
        Uri document = Uri.parse("content://documents.example/image/7");
        // For a content Uri with no file path, the page gets the picked Uri as it is.
        shadowOf(a).receiveResult(showFileChooser(a, picked, "").intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[] {document}, picked.value);

        Answer cancelled = new Answer();
        shadowOf(a).receiveResult(showFileChooser(a, cancelled, "").intent, Activity.RESULT_CANCELED, null);
        // Cancel answers with an empty array, not null.
        assertArrayEquals(new Uri[0], cancelled.value);
    }

    // Job 9: another accept type offers the camera
    @Test
    public void uploadFromCameraGivesTheCameraFile() {
        MainActivity a = start();
        Answer answer = new Answer();
        ShadowActivity.IntentForResult chooser = showFileChooser(a, answer, "image/*");
        // Any other accept type uses request code 1, with camera capture as the first extra
        // choice.
        assertEquals(1, chooser.requestCode);
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The camera file lies in DCIM, named IMG_ followed by an eight-digit date, an underscore
        // and a six-digit time.
        assertTrue(output.getPath().matches(dcim.getAbsolutePath() + "/IMG_\\d{8}_\\d{6}\\.jpg"));
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {Uri.parse("file://" + output.getPath())}, answer.value);
    }

    // Job 10
    @Test
    public void imageMenuSavesAndSharesToWeChat() {
        MainActivity a = start();
        longPress(a, WebView.HitTestResult.IMAGE_TYPE, PNG);
        // A data: image gets a four-item menu. Saving inserts into MediaStore images, writes the
        // file at img_path and scans it.
        assertEquals(4, menu().getCount());
        choose("保存图片");
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(a.img_path));
        assertTrue(new File(a.img_path).exists());

        // A press within 3 s of the last one gets no menu, so the clock moves on first.
        idle(3000);
        longPress(a, WebView.HitTestResult.IMAGE_TYPE, PNG);
        choose("分享给微信好友");
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), send.getComponent());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
        // The shared copy lives at img_path and is deleted within ten seconds.
        File copy = new File(a.img_path);
        assertTrue(copy.exists());
        idle(10000);
        assertFalse(copy.exists());

        longPress(a, WebView.HitTestResult.IMAGE_TYPE, PNG);
        choose("分享到微信朋友圈");
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 10: images by address, and presses within 3 s
    @Test
    public void imageByAddressAndRepeatedPressGetNoMenu() {
        MainActivity a = start();
        longPress(a, WebView.HitTestResult.IMAGE_TYPE, "https://www.site.example/chart.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The 3 s window starts at the first press even though it showed no menu. A press at 2 s
        // is ignored, and one at 3 s gets the menu.
        idle(2000);
        longPress(a, WebView.HitTestResult.IMAGE_TYPE, PNG);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(1000);
        longPress(a, WebView.HitTestResult.IMAGE_TYPE, PNG);
        assertEquals(4, menu().getCount());
    }

    // Job 11
    @Test
    public void fieldMenuCopiesAndPastesClipboardAsJsString() {
        MainActivity a = start();
        // The text holds double quotes, a newline and single quotes, to test escaping.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "第\"1\"期\n'a'"));
        longPress(a, WebView.HitTestResult.EDIT_TEXT_TYPE, null);
        assertEquals(2, menu().getCount());
        choose("复制");
        // Copy runs the page's java_js_copy through a javascript: address.
        assertEquals("javascript:java_js_copy()", web(a).getLastLoadedUrl());

        idle(3000);
        longPress(a, WebView.HitTestResult.EDIT_TEXT_TYPE, null);
        choose("粘贴");
        // Paste passes the clipboard as a double-quoted string literal. Double quotes and the
        // newline are escaped, and single quotes are left as they are.
        assertEquals("java_js_paste(\"第\\\"1\\\"期\\n'a'\")", web(a).getLastEvaluatedJavascript());
    }

    // Job 13
    @Test
    public void cookiesAreKeptAcrossStarts() {
        CookieManager cookies = CookieManager.getInstance();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        cookies.setCookie("https://www.site.example", "sid=42");
        controller.pause().stop();
        // Stopping the activity saves the cookie string under "cookies" in the "cookie"
        // preferences.
        assertEquals("sid=42", app.getSharedPreferences("cookie", Context.MODE_PRIVATE).getString("cookies", null));

        cookies.removeAllCookies(null);
        start();
        // After the cookies are cleared, a new start writes the saved string back into
        // CookieManager.
        assertEquals("sid=42", cookies.getCookie("https://www.site.example"));
    }

    // Job 14
    @Test
    public void certificateErrorCancelsTheLoad() {
        MainActivity a = start();
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        // The SslError is null, so the activity cancels without reading it; cancel is the only
        // call the handler records.
        web(a).getWebViewClient().onReceivedSslError(webView(a), handler, null);
        assertTrue(cancelled[0]);
    }
}
