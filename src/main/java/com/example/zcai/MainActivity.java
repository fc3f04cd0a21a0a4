/*
 * Hosts a website in a WebView and keeps it reachable by probing a comma-separated address list
 * stored in the "zcai" preferences. onCreate configures the view, loads the stored start URL, and
 * schedules an update-config fetch and a repeating version check. onResume, and every page whose
 * HTML lacks the marker text, start get_url_ok, which stores the first answering address as "Url";
 * a one-second poll in onResume then reloads the view. Preference keys such as "URL_arr", "Url",
 * "err" and "APP_v_x" are the state shared between background threads and UI callbacks.
 */
package com.example.zcai;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    /**
     * Single-Uri chooser callback. onActivityResult hands it one result, or Uri.EMPTY on cancel,
     * and then nulls it so it is answered at most once.
     */
    private ValueCallback<Uri> filePathCallback;
    /**
     * Empty string selects the picker branch in onActivityResult; any other value is the absolute
     * DCIM path given to the camera as EXTRA_OUTPUT, which is also the fallback result when the
     * camera returns no data.
     */
    private String cameraPhotoPath;


    WebView mWebView;

    /**
     * Duration in ms of the latest probe in get_url_ok. It is written on a background thread, read
     * by the onResume banner, and used as the pause before the next probe.
     */
    long  responseTime = 0;
    
    /**
     * Debounce flag for long presses; false during the 3 s after a handled press.
     */
    private boolean longPressReady = true;

    /**
     * "img" or "tex" after a long press on an image or an edit field; both context-menu methods
     * branch on it.
     */
    private String longPressType = "";
    /**
     * Clipboard text captured when an edit field is long-pressed; Paste sends this snapshot, not
     * the clipboard at the time of the tap.
     */
    private String clipboardText = "";

    /**
     * Last page whose HTML held the marker text. onResume reloads it through DelayExecution when
     * offline, or url_zcai if it is still empty.
     */
    static String reloadUrl = "";
    /**
     * Start page. onCreate replaces it with the "Url" preference and get_url_ok overwrites it;
     * saveCookies takes its host as the cookie domain.
     */
    static String url_zcai = "https://www.site.example?app=phone";
    /**
     * Static, so once the banner is tapped the onResume banner messages stay hidden for the rest
     * of the process.
     */
    static String bannerClosed = "";
    
    SharedPreferences preferences;
    /**
     * Fallback for the "URL_arr" preference, a comma-separated list of address prefixes used both
     * as the allow-list in shouldOverrideUrlLoading and as the probe order in get_url_ok.
     */
    static String URL_arr = "https://www.site.example";

    /**
     * Empty for page downloads and the absolute APK path for update downloads; the receiver uses
     * it to choose between installing and media-scanning.
     */
    String app_file="";
    /**
     * Id of the most recent enqueue. The receiver queries only this id, so a later download
     * replaces the one being tracked.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    
    /**
     * Application context set in onCreate; used for toasts, system services and registering the
     * download receiver.
     */
    private static Context context;
    private Button bannerButton;
    
    /**
     * Path of the last saved image; used for the media scan or the delayed delete after sharing.
     */
    String img_path ;

    /**
     * Bytes decoded from a long-pressed PNG data URL; bitmap below is built from them and handed
     * to the menu actions.
     */
    byte[] bitmapArray;
    Bitmap        bitmap;
    private ClipboardManager mClipboardManager;
    private ClipData         mClipData;
    /**
     * Target file of the pre-N save branch in shareImageToWechat.
     */
    File          file;
    /**
     * Name chosen by downloadBySystem; after success the receiver scans DCIM/ plus this name.
     */
    String        downloadFileName;

    /**
     * Multi-Uri callback saved by onShowFileChooser. onActivityResult answers it once, with one
     * Uri or an empty array, and then clears it.
     */
    public ValueCallback<Uri[]> filesPathCallback;





    /**
     * Order matters here: preferences and context are set before the listeners and the start load
     * that read them, and the clients are attached before the first loadUrl.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView =findViewById(R.id.text_WebView);
        bannerButton = findViewById(R.id.button_txet);

        // Enables script, DOM storage, script-opened windows, file access, zoom, multiple windows,
        // geolocation and wide viewport; text zoom is pinned at 100 percent.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
         webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setTextZoom(100);
        mWebView.setKeepScreenOn(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadWithOverviewMode(true);


        // Every read of the address list, start URL and update data below goes through this
        // private "zcai" file.
        preferences = getSharedPreferences("zcai", MODE_PRIVATE);
        context = getApplicationContext();

        // Asks for storage and camera permissions only while write access is not yet granted.
        judgePermission();



        //隐藏标题
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        //设置下载
        mWebView.setDownloadListener(( url,  userAgent,  contentDisposition,  mimetype,  contentLength) -> {
            Toast.makeText(context,"开始下载", Toast.LENGTH_LONG).show();
            app_file = "";
            downloadBySystem(url, contentDisposition, mimetype);
        });

        //设置不以默认浏览器打开网页
        mWebView.setWebViewClient(new WebViewClient() {
            //设置不用系统浏览器打开,直接显示在当前Webview
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // These two scheme prefixes are passed to the system as ACTION_VIEW for another
                // app to handle, never loaded in the WebView; without such an app a toast says so.
                if (url.startsWith("weixin://wap/pay?") || url.startsWith("weixin://dl/business/?")) {  //如果是跳转微信
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "未安装微信", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                // Every load this method performs itself carries a Referer from this map.
                Map<String,String> extraHeaders = new HashMap<>() ;

                //判断是否源网址
                if (!url.contains("wx.tenpay.com") ){
                    // Any URL that starts with none of the stored prefixes is swallowed: returning
                    // true means nothing loads. urlAllowed falls back to "no" on each miss and the
                    // loop breaks on the first hit.
                    String[] str_URL_arr = preferences.getString("URL_arr", URL_arr).split(",");
                    String urlAllowed = "ok";
                    for (String s : str_URL_arr) {
                        if ( url.startsWith(s) ) {urlAllowed = "ok";break;}
                        urlAllowed = "no" ;
                    }
                    if ( urlAllowed.equals("no") )    {
                        return true;
                    }else{
                        //得到历史记录的条数
                        WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
                        // Referer is the history entry before the current one; when the list is
                        // empty or no earlier item comes back, the target URL itself is used.
                        if (webBackForwardList.getSize() != 0) {
                            int i = webBackForwardList.getCurrentIndex();
                            WebHistoryItem item = webBackForwardList.getItemAtIndex(i - 1);
                            if (item != null) {
                                extraHeaders.put("Referer", item.getUrl());
                            } else{
                                extraHeaders.put("Referer", url);
                            }
                        }else{
                            extraHeaders.put("Referer", url);
                        }
                    }

                }else{
                    extraHeaders.put("Referer", preferences.getString("pay_url", "https://site.example"));
                }

                // The page is loaded here with the headers and true is returned, so the WebView
                // does not load the same URL a second time itself.
                view.loadUrl(url, extraHeaders);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {


                // Reads the whole rendered HTML after every page load. Without the marker text the
                // address list is probed again. With it, the URL is kept in reloadUrl as the page
                // to reload when the network comes back.
                mWebView.evaluateJavascript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", s -> {
                    if (!s.contains("13000000000重要不要删除")){
                        get_url_ok();
                    }else{
                        reloadUrl = url ;
                    }
                });

                super.onPageFinished(view, url);

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every TLS certificate error cancels the load; no prompt is shown and the page
                // stays unloaded.
                handler.cancel();
            }


        });

        mWebView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Stored so onActivityResult can answer it. Only the first accept type is
                // examined: an empty string opens the image/video picker, anything else the
                // camera-or-gallery chooser.
                filesPathCallback = filePathCallback;
                if ((fileChooserParams != null && fileChooserParams.getAcceptTypes() != null)) {
                    //选择的file类型
                    String type = fileChooserParams.getAcceptTypes()[0];

                    //根据type做自定义处理
                    openCustomServiceProcess(type);
                }

                return true;
            }
        });

        // The "Url" preference holds the address that get_url_ok last found working; without it
        // the default is used.
        url_zcai = preferences.getString("Url", url_zcai);
        mWebView.loadUrl(url_zcai);
        // Restores the cookies saved by saveCookies onto the start page's host.
        setCookies(url_zcai);

        // Fetches the update config 5 s after start, off the UI thread; it fills the preferences
        // read by the version check below.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                gethttpresult();
            }
        }, 5000);


        // LocalDate needs API 26. The check is skipped for the rest of a day on which the user
        // cancelled the update prompt, because that date is stored in "app_gxts_qx".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (  !LocalDate.now().toString().equals(preferences.getString("app_gxts_qx","")) ){
                Handler updateCheckHandler = new Handler(); //创建Handler对象
                updateCheckHandler.postDelayed(new Runnable() {
                    int count = 0;
                    @Override
                    public void run() {
                        // Runs at most 11 checks, 10 s apart. versionName "1-2-3" parses to 123; a
                        // stored APP_v_x of 124 shows the prompt and stops, 123 stops silently,
                        // and 0 (config not yet fetched) or a lower value schedules the next
                        // check.
                        count++;
                        if (count < 12) {
                            int app_v = Integer.parseInt(getVersion().replace("-",""));
                            int app_v_x = Integer.parseInt(preferences.getString("APP_v_x", "0"));
                            if ( app_v_x > 0 && app_v < app_v_x ) {
                                showUpdatePrompt();
                            }else if (app_v != app_v_x) {
                                updateCheckHandler.postDelayed(this, 10000); //每10秒获取app更新地址
                            }
                        }
                    }
                }, 10000); //延迟10秒
            }
        }


        // Long press is debounced: longPressReady stays false for 3 s after a press.
        mWebView.setOnLongClickListener(v -> {
            if (longPressReady){
                longPressReady = false;

                // Re-arms long presses 3 s later, whatever the menu outcome.
                new Handler().postDelayed( () -> longPressReady = true,  3000);

                WebView.HitTestResult result = mWebView.getHitTestResult();
                // Only PNG data URLs open the menu; the part after the first comma is the base64
                // payload decoded into bitmap. Other images are ignored.
                if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    longPressType = "img";
                    if (Objects.requireNonNull(result.getExtra()).startsWith("data:image/png;base64,")) {
                        bitmapArray = Base64.decode(Objects.requireNonNull(result.getExtra()).split(",")[1],Base64.DEFAULT);
                        bitmap =  BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                        // Registering just before opening shows the menu that onCreateContextMenu
                        // builds from longPressType.
                        registerForContextMenu(v);
                        openContextMenu(v);
                    }
                }

                if (result.getType() == WebView.HitTestResult.EDIT_TEXT_TYPE ) {
                    longPressType = "tex";
                    // Snapshots the first clipboard item's text; with no clip or no text,
                    // clipboardText keeps its previous value.
                    mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    mClipData = mClipboardManager.getPrimaryClip();
                    if (mClipData != null) {
                        ClipData.Item item = mClipData.getItemAt(0);
                        if (item !=  null && item.getText() != null ){
                            clipboardText = item.getText().toString();
                        }
                    }
                    registerForContextMenu(v);
                    openContextMenu(v);
                }
            }

            // The long press is always consumed, even during the 3 s lockout or on other hit
            // types, so the WebView's own long-press handling does not run.
            return true;
        });
        
        // Tapping the banner hides it and sets bannerClosed, which silences the onResume messages
        // from then on.
        bannerButton.setOnClickListener(v -> {
            bannerClosed = "关闭";
            bannerButton.setVisibility(View.GONE);
        });

    }



    /**
     * True only when an active network exists that has both internet and validated capability;
     * below API 23 the network stays null, so the result is false.
     */
    public static boolean isConnectedAvailableNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network = connManager.getActiveNetwork();
        }
        if (network == null) {
            return false;
        }
        NetworkCapabilities nc = connManager.getNetworkCapabilities(network);
        if (nc == null) {
            return false;
        }
        return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

    }



    //延时重新调用
    private void DelayExecution(String url) {
        Handler retryHandler = new Handler(); //创建Handler对象
        retryHandler.postDelayed(new Runnable() {
            int count = 0;
            @Override
            public void run() {
                count++;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if ( !isConnectedAvailableNetwork(context) ) {
                        bannerButton.setVisibility(View.VISIBLE);
                        if (count < 5) {
                            retryHandler.postDelayed(this, 5000); //延迟5秒
                            bannerButton.setText("网络未连接，重新请求第" + count + "次！");
                        } else {
                            bannerButton.setText("\n网络未连接,请检查网络.\n\n确保网络正常后重新打开【智彩电子图APP】！\n\n点击可关闭提示\n");
                        }
                    }else {
                        bannerButton.setVisibility(View.GONE);
                        mWebView.loadUrl(url);
                        setCookies(url);
                    }
                }
            }
        }, 1000); //延迟1秒
    }



    //选择文件调用函数
    private void openCustomServiceProcess(String type) {

        // cameraPhotoPath "" marks the picker branch for onActivityResult. Otherwise cameraPhotoPath
        // holds the camera output path.
        if (Objects.equals(type, "")) {
            cameraPhotoPath = "";
            Intent pickImage = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent pickVideo = new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // The chooser lists the video picker with the image picker added as an extra initial
            // intent, so both appear in one list.
            Intent chooserIntent = Intent.createChooser(pickVideo,"请选择");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Parcelable[]{pickImage});
            startActivityForResult(chooserIntent,0);
        } else{
            // The camera file is named IMG_ plus a yyyyMMdd_hhmmss timestamp in public DCIM, and
            // that path is kept for the result fallback.
            String time = DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)).toString();
            String photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/";
            String photoName = "IMG_"+time+".jpg";
            cameraPhotoPath = photoDir + photoName;
            Uri photoUri = Uri.fromFile(new File(photoDir + photoName));
            Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
            Intent pickImage = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Here the gallery is the main intent and the camera capture the extra one.
            Intent chooserIntent = Intent.createChooser(pickImage,"请选择");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Parcelable[]{takePhoto});
            startActivityForResult(chooserIntent,1);
        }
    }

    //长按网页菜单调用函数
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // longPressType picks the menu. Both menus reuse item ids 1 and 2, so onContextItemSelected
        // has to check longPressType as well.
        if ( Objects.equals(longPressType, "img")) {
            menu.add(0, 1, 0, "保存图片"); //groupId, itemId, order, title
            menu.add(0, 2, 0, "分享给微信好友");
            menu.add(0, 3, 0, "分享到微信朋友圈");
            menu.add(0, 4, 0, "关闭");
        }

        if ( Objects.equals(longPressType, "tex")) {
            menu.add(0, 1, 0, "复制"); //groupId, itemId, order, title
            menu.add(0, 2, 0, "粘贴");
        }
    }

    //长按网页菜单点击调用函数
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if ( Objects.equals(longPressType, "img")) {
            switch (item.getItemId()) {
                case 1:
                    Toast.makeText(context,"图片保存中...", Toast.LENGTH_LONG).show();
                    shareImageToWechat(bitmap,"","");
                    break;
                case 2:
                    shareImageToWechat(bitmap,"com.tencent.mm.ui.tools.ShareImgUI","分享");
                    break;
                case 3:
                    shareImageToWechat(bitmap,"com.tencent.mm.ui.tools.ShareToTimeLineUI","分享");
                    break;
            }
        }

        if ( Objects.equals(longPressType, "tex")) {
            switch (item.getItemId()) {
                case 1:
                    // Copy runs the page's java_js_copy function; the toast appears whatever that
                    // script does.
                    mWebView.loadUrl("javascript:java_js_copy()");
                    Toast.makeText(context,"复制成功", Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    //剪贴板文本作为JS字符串常量传入
                    mWebView.evaluateJavascript("java_js_paste(" + JSONObject.quote(clipboardText) + ")", null);
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }


   //保存图片到目录
    public void shareImageToWechat(Bitmap bitmap, String wechatClassName, String label) {
       try {

           //判断外部存储是否可用
           if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
               // Millisecond timestamp name, e.g. 1700000000000.jpg.
               String file_name = String.valueOf(Calendar.getInstance().getTimeInMillis());//以当前时间命名图片，防止重名
               ArrayList<Uri> imageUris = new ArrayList<>();
               Uri uri;
               if (getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                   File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                   if (!file.exists()) {
                       file.mkdirs();
                   }
                   MainActivity.this.file = new File(file, file_name + ".jpg");
                   FileOutputStream fos = new FileOutputStream(MainActivity.this.file);
                   bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);//将bitmap图片保存至path路径下
                   fos.flush();
                   fos.close();
                   uri = Uri.fromFile(this.file);//低于Android 7.0，可以使用真实路径
                   img_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + file_name + ".jpg";
               } else {
                   uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, file_name, null));
                   img_path = getRealPathFromURI(uri);
               }
               if ( Objects.equals(label, "分享") ){
                   imageUris.add(uri);
                   Intent intent = new Intent();
                   intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                   intent.setComponent(new ComponentName("com.tencent.mm", wechatClassName));//分享到微信
                   intent.setType("image/*");
                   intent.setAction(Intent.ACTION_SEND);
                   intent.putExtra(Intent.EXTRA_STREAM, uri);
                   startActivity(intent);
                   // The shared copy is deleted 10 s later, leaving the receiving app time to read
                   // it.
                   new Handler().postDelayed(() -> {
                       File sharedFile = new File(img_path);
                       sharedFile.delete();
                   }, 10 * 1000);
               }else {
                   MediaScannerConnection.scanFile(context, new String[]{img_path}, null, null);
                   Toast.makeText(context,"图片保存成功", Toast.LENGTH_SHORT).show();
               }
           } else {
               Toast.makeText(context, "没有储存空间", Toast.LENGTH_SHORT).show();//外部存储不可用时提示
           }
       } catch (Exception e) {
           e.printStackTrace();
           Toast.makeText(context,"图片保存失败", Toast.LENGTH_SHORT).show();
       }
    }

    /**
     * Looks up the DATA column for a media URI. Any failure, such as a null cursor or no row, is
     * swallowed and returns null.
     */
    public String getRealPathFromURI(Uri uri) {
        String filePath = null;
        Cursor cursor = null;
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
        } catch (Exception e) {

        }finally {
            if (cursor!=null){
                cursor.close();
            }
        }
        return filePath;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode== RESULT_OK){
            if (Objects.equals(cameraPhotoPath, "")) {
                String str_path = getPath(this,data.getData());
                Uri[] result ={str_path == null ? data.getData() : Uri.parse("file://"+str_path)};
                filesPathCallback.onReceiveValue(result);
                filesPathCallback = null;
            } else {
                // Scanning makes the new camera photo visible to gallery apps.
                MediaScannerConnection.scanFile(context, new String[]{cameraPhotoPath}, null, null);
                if(null != filePathCallback) {
                    Uri result = data == null ? null : data.getData();
                    if(result != null) {
                        //取得返回的Uri,基本上选择照片的时候返回的是以Uri形式，但是在拍照中有得机子呢Uri是空的，所以要特别注意
                        filePathCallback.onReceiveValue(result);
                    } else {
                        filePathCallback.onReceiveValue(Uri.EMPTY);
                    }
                    filePathCallback = null;
                }
                if(null != filesPathCallback) {
                    if(data != null){
                        Uri itemUri = data.getData();
                        if(itemUri != null){
                            Uri[] results = new Uri[]{itemUri};
                            filesPathCallback.onReceiveValue(results);
                        } else{
                            // 没有返回Uri时使用拍照保存的路径
                            Uri[] results ={Uri.parse("file://"+cameraPhotoPath)};
                            filesPathCallback.onReceiveValue(results);
                        }
                    } else{
                        // 返回的data为空时使用拍照保存的路径
                        Uri[] results ={Uri.parse("file://"+cameraPhotoPath)};
                        filesPathCallback.onReceiveValue(results);
                    }
                    filesPathCallback = null;
                }
            }
        } else{
            // 点击取消或其他，回传空值
            if(filePathCallback != null){
                filePathCallback.onReceiveValue(Uri.EMPTY);
                filePathCallback = null;
            }
            if(filesPathCallback != null){
                // An empty array on cancel completes the page's chooser with no file.
                filesPathCallback.onReceiveValue(new Uri[]{});
                filesPathCallback = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Content URIs are resolved through the "_data" column, file URIs give their path, and other
     * schemes or failed lookups give null.
     */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = { "_data" };
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }  else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    //设置网站Cookies
    public void setCookies(String url) {
        SharedPreferences cookiePreferences = getSharedPreferences("cookie", MODE_PRIVATE);
        String cookie = cookiePreferences.getString("cookies", "");
        if (!TextUtils.isEmpty(cookie)) {
            String[] cookies = cookie.split(";");
            for (String ck : cookies) {
                int k = ck.indexOf("=");
                String key = ck.substring(0, k);
                String value = ck.substring(k + 1);
                CookieManager.getInstance().setCookie(getDomain(url), key + "=" + value);
            }
        }
    }

    //退回至后台
    @Override
    protected void onStop() {
        super.onStop();
        // Saving on both start and stop keeps the stored cookies current with whatever the WebView
        // holds.
        saveCookies();
    }

    //返回前台
    @Override
    protected void onStart() {
        super.onStart();
        saveCookies();
    }
    
    //取得域名
    private String getDomain(String url) {
        String domain = url.replace("http://", "");
        domain = domain.replace("https://", "");
        if (domain.contains("/")) {
            return domain.substring(0, domain.indexOf('/'));
        } else {
            return domain;
        }
    }

    //保存cookie
    private void saveCookies() {
        // CookieManager returns the host's cookies as one "name=value; ..." string, the form
        // setCookies splits. A null result stored here is treated as removing the key, so
        // setCookies then finds nothing.
        String cookieStr = CookieManager.getInstance().getCookie(getDomain(url_zcai));
        SharedPreferences cookiePreferences = getSharedPreferences("cookie", MODE_PRIVATE);
        SharedPreferences.Editor cookieEditor = cookiePreferences.edit();
        cookieEditor.putString("cookies", cookieStr);
        // commit writes synchronously, so the value is on disk before the activity goes further
        // into the background.
        cookieEditor.commit();
    }
    
    /**
     * 获取htm网页返回结果
     */
    public void get_url_ok() {
        new Thread(() -> {
            URL url_r;
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            StringBuilder result = new StringBuilder();
            String [] str_URL_arr = preferences.getString("URL_arr", URL_arr).split(",");
            SharedPreferences.Editor editor = preferences.edit();
    
            for (int i = 0; i < str_URL_arr.length; i++) {
                responseTime = 0;
                String candidateUrl = str_URL_arr[i];
                try {
                    
                    url_r = new URL(candidateUrl);
                    conn = (HttpURLConnection) url_r.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    long startTime = System.currentTimeMillis();
                    // Only the time to the response code is measured; reading the body is not
                    // counted.
                    conn.getResponseCode();
                    long endTime = System.currentTimeMillis();
                    // responseTime is a field, so onResume can show this measured delay in its
                    // message.
                    responseTime = endTime - startTime;
    
                    //延时过高时停止检测
                    if (responseTime > 3000) {
                        editor.putString("err", "2");
                        editor.commit();
                        return;
                    } 
                    
                    InputStream in = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));
                    String line = reader.readLine(); //读取第一行
                    while (line != null) { //如果 line 为空说明读完了
                        result.append(line); //将读到的内容添加到 buffer 中
                        line = reader.readLine(); //读取下一行
                    }
                    
                    String body = result.toString();
                    if ( body.contains("13000000000重要不要删除") ){
                        // Shifts earlier entries back one slot: with [A, B, C] and C found at
                        // index 2, index 2 gets B, index 1 gets A, then index 0 gets C, giving [C,
                        // A, B].
                        int index = Arrays.asList(str_URL_arr).indexOf(candidateUrl);
                        while (index > 0) {
                            str_URL_arr[index] = str_URL_arr[index - 1];
                            index--;
                        }
                        str_URL_arr[0] = candidateUrl;
    
                        // Arrays.toString yields "[C, A, B]"; dropping spaces and brackets gives
                        // "C,A,B", the format split(",") reads back.
                        String str_URL_arr_ok = Arrays.toString(str_URL_arr).replace(" ", "").replace("[", "").replace("]", "");
    
                        // onResume's poll sees the changed "Url" value and loads it.
                        url_zcai = candidateUrl + "?app=phone";
    
                        editor.putString("URL_arr", str_URL_arr_ok);
                        editor.putString("Url", url_zcai);
                        editor.putString("err", "0");
                        editor.commit();
                        break;
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Waits as long as the last probe took before the next one. After an exception
                    // responseTime stays 0, so the next probe starts at once.
                    Thread.sleep(responseTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the versionName, or "0" when the lookup fails; the caller strips hyphens and parses
     * it as an int.
     */
    public String getVersion() {
      String version="0";
      try {
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
        version = pi.versionName ;
        return version;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return version;
    }

    /*****************************************
     * 回到前台时检查网络和线路
     ****************************************/
    @Override
    protected void onResume() {

        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ( !isConnectedAvailableNetwork(context) ) {
                if (Objects.equals(reloadUrl, "")) {
                    reloadUrl = url_zcai;
                }
                DelayExecution(reloadUrl);
            } else {

                get_url_ok();

                // Snapshot taken before the probe thread is likely to write, so any change counts
                // as a new working address.
                String startUrl = preferences.getString("Url", url_zcai);

                Handler pollHandler = new Handler();
                pollHandler.postDelayed(new Runnable() {
                    int count = 0;

                    @Override
                    public void run() {
                        count++;
                        String storedUrl = preferences.getString("Url", url_zcai);
                        String err = preferences.getString("err", "0");
                        if ( !Objects.equals(storedUrl, startUrl) ) {
                            bannerButton.setVisibility(View.GONE);
                            mWebView.loadUrl(storedUrl);
                            setCookies(storedUrl);
                        }
                        // Polling stops at the first change or after the 30th poll, about 30 s
                        // after resume.
                        if (count < 30 && Objects.equals(storedUrl, startUrl)) {
                            bannerButton.setVisibility(View.GONE);
                            pollHandler.postDelayed(this, 1000); //每秒检查一次
                        }
                        // bannerClosed is set when the user taps the banner away, which suppresses
                        // these messages from then on.
                        if (bannerClosed.equals("") && err.equals("1")){
                            bannerButton.setVisibility(View.VISIBLE);
                            bannerButton.setText("\n正在更换线路【智彩网】加载中...\n \n客服微信:13000000001\n\n点击可关闭提示\n");
                        }else if (bannerClosed.equals("") && err.equals("2")){
                            bannerButton.setVisibility(View.VISIBLE);
                            // responseTime is read live, so the banner shows the latest probe's
                            // delay.
                            bannerButton.setText("\n您的网络延时太高("+responseTime+"ms) ，请检查网络设置。\n\n点击可关闭提示\n");
                        }else{
                            bannerButton.setVisibility(View.GONE);
                        }
                    }
                }, 1000); //延迟1秒后开启

            }
        }else{

            bannerButton.setVisibility(View.VISIBLE);
            bannerButton.setText("设备安卓系统版本太低，有些功能无法正常使用！");

        }
    }


    /**
     * Returns the application context stored by onCreate; it is null before the first onCreate.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 获取更新配置
     */
    public void gethttpresult() {
        new Thread(() -> {
            URL url_r;
            HttpURLConnection conn = null;
            BufferedReader reader = null;

            for (int i = 0; i < 2; i++) {
                StringBuilder result = new StringBuilder();
                try {
                    String url_s = "https://update.site.example/update2025.txt";
                    if (i == 1) {
                        url_s = "https://update.site-mirror.example/update2025.txt";
                    }
                    
                    url_r = new URL(url_s);
                    conn = (HttpURLConnection) url_r.openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream in = conn.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in));

                    String line = reader.readLine(); //读取第一行
                    while (line != null) { //如果 line 为空说明读完了
                        result.append(line); //将读到的内容添加到 buffer 中
                        line = reader.readLine(); //读取下一行
                    }
                    
                    String body = result.toString();
                    if ( !body.contains("phoneapp") ){
                        continue;
                    }
                    
                    JSONObject json = new JSONObject(body);
                    String phoneapp = json.getString("phoneapp");
                    String pay_url = json.getString("pay_url");
                    String updateDetails = json.getString("app_gxxq");

                    String[] phoneappParts = phoneapp.split(",");
                    String apkUrl = phoneappParts[1];
                    String str_URL = json.getString("url");
                    String app_v_x = phoneappParts[0].replace("-","");

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("APP_gxxq", updateDetails);
                    editor.putString("APP_v_x", app_v_x);
                    editor.putString("APP_file", apkUrl);
                    editor.putString("pay_url", pay_url);
                    // The "url" field replaces the whole stored address list, so it must use the
                    // same comma-separated form.
                    editor.putString("URL_arr", str_URL);
                    editor.commit();

                    break;

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Page downloads go to public DCIM under a name guessed from the URL, header and type.
     */
    private void downloadBySystem(String url, String contentDisposition, String mimeType) {
        if (downloadManager == null){
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }
        // With no Content-Disposition, ".../pic.png" is guessed as "pic.png".
        downloadFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DCIM, downloadFileName);
        downloadId = downloadManager.enqueue(request);
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }



    /**
     * Saves the APK under app_name in this app's external Downloads directory. app_file is set
     * before enqueuing so the completion receiver installs the file instead of scanning it.
     */
    private void download_APP(String down_url, String app_name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(down_url));
        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }
        //设置下载后文件存放的位置
        File destinationFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), app_name);
        request.setDestinationUri(Uri.fromFile(destinationFile));
        app_file = destinationFile.getAbsolutePath();
        if (downloadManager == null){
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        downloadId = downloadManager.enqueue(request); //进入下载队列
        //注册下载广播
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * Looks up only the download in downloadId. Success installs when app_file holds the APK path
     * set by download_APP, otherwise it scans the DCIM file; success and failure both unregister
     * the receiver.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if(cursor.moveToFirst()){
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch(status){
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Toast.makeText(context,"下载中...", Toast.LENGTH_SHORT).show();
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        if ( app_file != ""){
                            installApp();
                        }else{
                            MediaScannerConnection.scanFile(context, new String[]{Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + downloadFileName}, null, null);
                        }
                        Toast.makeText(context.getApplicationContext(), "下载完成", Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(receiver);
                        break;

                    case DownloadManager.STATUS_FAILED:
                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        context.unregisterReceiver(receiver);
                        break;
                }
            }
            cursor.close();
        }
    };





    /**
     * 动态获取内存存储权限
     */
    protected void judgePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ,Manifest.permission.READ_EXTERNAL_STORAGE
                        ,Manifest.permission.WRITE_SETTINGS
                        ,Manifest.permission.CAMERA
                }, 100/*请求码，用于回调的识别*/);
            }
        }

    }

    //安装APK
    private void installApp() {
        File appFile = new File(app_file);
        if (!isSignedLikeThisApp(appFile)) {
            appFile.delete();
            Toast.makeText(context, "安装包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }
        setPermission(app_file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // getUriForFile throws IllegalArgumentException if this authority does not match a
        // FileProvider configured for the file's directory.
        String authority = "com.lxtwsww.weatherw.fileprovider";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uri = FileProvider.getUriForFile(context, authority, appFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            Uri uri = Uri.fromFile(appFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }

        context.startActivity(intent);//开始安装
    }

    //校验安装包与当前app的包名和签名一致
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || own.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName) && Arrays.equals(archive.signatures, own.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //给予app文件权限
    private void setPermission(String filePath) {
        String command = "chmod 644 " + filePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    //下载提示
    private void showDownloadNotice() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("app下载中:");
        builder.setMessage("请不要关闭app！！！");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog dialog = builder.create(); //创建对话框对象
        dialog.show();//显示对话框


    }

    //更新提示
    private void showUpdatePrompt() {



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("《智彩电子图》有新版本了:");
        builder.setMessage(preferences.getString("APP_gxxq", ""));
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {


                showDownloadNotice();

                download_APP(preferences.getString("APP_file",""),"智彩网.apk");
            }
        });
        // 创建“取消”按钮
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("app_gxts_qx", LocalDate.now().toString() );
                    editor.commit();
                }
            }
        });
        AlertDialog dialog = builder.create(); //创建对话框对象
        dialog.show();//显示对话框
    }



}
