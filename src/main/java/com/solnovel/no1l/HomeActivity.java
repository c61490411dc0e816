/*
 * Hosts the configured site in a WebView and routes its links: tel: links start a call, links
 * containing exbrowser open in an external viewer, and all others load in place. When the page
 * asks for a file, the chosen callback is stored and a camera-or-gallery dialog opens; the pick
 * returns through onActivityResult to upload, which answers the stored callback. Page script calls
 * App.reg to save the current cookies to the NoCache preferences and set a push alias. onCreate
 * replays those saved cookies before the first load, and a clear_ URL empties them.
 */
package com.solnovel.no1l;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends AppCompatActivity {

    private WebView webview;
    /**
     * Callback from the single-Uri openFileChooser path; upload checks it before mValueCallback.
     */
    private ValueCallback<Uri> mUploadFile;
    /**
     * Callback from onShowFileChooser, which expects an array; a null value reports a cancel.
     */
    private ValueCallback<Uri[]> mValueCallback;
    /**
     * Camera output target, set when the camera option is picked and read back for request 100.
     */
    private File picFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDefaultTextEncodingName("GBK");
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setWebChromeClient(new WebChromeClient() {
            // Single-Uri chooser hook; it stores its callback and reuses the same dialog as
            // onShowFileChooser.
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                mUploadFile = uploadFile;
                createPhotoChooserDialog();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback,
                                             FileChooserParams fileChooserParams) {
                mValueCallback = valueCallback;
                createPhotoChooserDialog();
                // Returning true claims the request, so mValueCallback must later receive a value
                // through upload, including null on cancel.
                return true;
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onPageFinished(WebView view, String url) {


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel: links place a call directly through ACTION_CALL instead of loading in the
                // WebView.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                else if (url.contains("exbrowser")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }else {
                    if(url.startsWith(getString(R.string.web_site)+"Index/Index?obj=clear_"))
                    {
                        SharedPreferences.Editor sp = getSharedPreferences("NoCache", Context.MODE_PRIVATE).edit();
                        sp.putString("cookies", "");
                        sp.commit();
                    }
                    view.loadUrl(url);
                }
                // Every URL returns true, so the WebView never navigates by itself; the else
                // branch loads the URL explicitly.
                return true;
            }
        });

        // Makes reg callable from page script as App.reg.
        webview.addJavascriptInterface(this, "App");
        SharedPreferences sp = getSharedPreferences("NoCache", Context.MODE_PRIVATE);
        // Restores the cookies that reg saved, before the first load, so the session carries over
        // between launches.
        synCookies(this, getString(R.string.web_site), sp.getString("cookies", ""));
        webview.loadUrl(getString(R.string.web_site));


    }

    /**
     * Offers camera or gallery; each choice starts its own request code, and cancelling answers
     * the WebView with null.
     */
    private void createPhotoChooserDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.todo_img_upload_title))
                .setItems(new String[] {
                        getString(R.string.todo_img_upload_camera),
                        getString(R.string.todo_img_upload_choose) }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                // 拍照
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                File picDir = APKUtil.getDiskCacheDir(HomeActivity.this, "pic");
                                if (!picDir.exists()) {
                                    picDir.mkdirs();
                                }
                                // A timestamped name keeps each capture separate; onActivityResult
                                // reads the same picFile to build the Uri.
                                picFile = new File(picDir, System.currentTimeMillis() + ".png");
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picFile));
                                // Request codes 100 (camera) and 101 (gallery) are matched in
                                // onActivityResult.
                                startActivityForResult(intent, 100);
                                break;
                            }
                            case 1: {
                                // 选择相册
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("image/*");
                                startActivityForResult(intent, 101);
                                break;
                            }
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog without a choice still delivers null, so the page's file
                // input is released.
                upload(null);
            }
        }).create().show();
    }

    /**
     * Routes results for requests 100 and 101 to upload; a non-OK result, or a gallery result
     * without a Uri, passes null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                if (picFile != null) {
                    upload(Uri.fromFile(picFile));
                }
            }
            else {
                upload(null);
            }
        }
        else if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    upload(uri);
                    return;
                }
            }
            upload(null);
        }
    }

    /**
     * mUploadFile takes precedence; for the array callback a null uri becomes a null array rather
     * than an empty one.
     */
    private void upload(Uri uri) {
        if (mUploadFile != null) {
            mUploadFile.onReceiveValue(uri);
        }
        else if (mValueCallback != null) {
            mValueCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        }
    }

    @JavascriptInterface
    public void reg(final String alias){
        // Script-interface calls arrive off the UI thread, and webview.getUrl must run on it, so
        // the work is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = webview.getUrl();
                // Cookies are saved and the alias is set only when the current page shares the
                // site's scheme, host and port.
                if (!isSiteUrl(url)) {
                    return;
                }
                CookieSyncManager.createInstance(HomeActivity.this);
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(url);
                // An empty cookie string leaves the previously saved value in place.
                if (!TextUtils.isEmpty(cookies)) {
                    SharedPreferences.Editor sp = getSharedPreferences("NoCache", Context.MODE_PRIVATE).edit();
                    sp.putString("cookies", cookies);
                    sp.commit();
                }
                // The outcome is reported to aliasCallback, which may retry.
                JPushInterface.setAlias(getApplicationContext(),alias,aliasCallback);
            }
        });
    }

    private boolean isSiteUrl(String url) {
        String site = getString(R.string.web_site);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(site)) {
            return false;
        }
        Uri page = Uri.parse(url);
        Uri home = Uri.parse(site);
        return home.getScheme() != null && home.getScheme().equalsIgnoreCase(page.getScheme())
                && home.getHost() != null && home.getHost().equalsIgnoreCase(page.getHost())
                && home.getPort() == page.getPort();
    }

    /**
     * Retries registration using the alias and tags it receives: code 6002 retries immediately,
     * 6011 retries after 15 seconds, and other codes end the chain.
     */
    private TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int responseCode, final String alias, final Set<String> tags) {
            if (responseCode == 6002) {
                JPushInterface.setAliasAndTags(getApplicationContext(), alias, tags, aliasCallback);
            }
            else if (responseCode == 6011) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the task stops the Timer thread after its single run.
                        timer.cancel();
                        JPushInterface.setAliasAndTags(getApplicationContext(), alias, tags, aliasCallback);
                    }
                }, 15 * 1000);
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Splits the stored string on ';' and sets each part for url. For example, "a=1; b=2" gives
     * "a=1" and " b=2", keeping the leading space. An empty or null string first removes session
     * cookies, then sets one empty part, because "".split gives [""].
     */
    public void synCookies(Context context, String url, String cookie) {
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (TextUtils.isEmpty(cookie)) {
            cookie = "";
            cookieManager.removeSessionCookie();
        }
        String[] sp = cookie.split(";");
        for (String s : sp) {
            cookieManager.setCookie(url, s);
        }
        // Flushes the cookies to storage so they are present before loadUrl runs.
        CookieSyncManager.getInstance().sync();
    }
}
