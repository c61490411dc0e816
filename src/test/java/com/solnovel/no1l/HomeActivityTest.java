/*
 * Robolectric tests for HomeActivity that launch it and then drive its WebView's client callbacks
 * and its reg method directly. They check the intents the activity starts, the URL the WebView
 * ends on, the "cookies" entry in the "NoCache" preferences, and the alias held by the
 * JPushInterface stub. setUp registers MediaScan and resets the stub's static fields before each
 * test. openChooser opens an upload request and reports whatever the activity later hands the
 * page's callback through the received field.
 */
package com.solnovel.no1l;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import cn.jpush.android.api.JPushInterface;

import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The app's web_site string, which launch loads; in-site links are built by appending paths to
     * it.
     */
    private String site;

    /**
     * The last value the page's upload callback got: a single Uri on the openFileChooser path, a
     * Uri array on the onShowFileChooser path.
     */
    private Object received;

    /**
     * Robolectric has no media provider. Android asks it to scan a camera's file:// output before
     * the capture starts; this one answers with the file's own Uri, so the intent keeps it.
     */
    public static class MediaScan extends ContentProvider {
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * Returning true lets the provider count as started; the rest answer with nothing, since
         * these tests only go through call.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registered before any launch, so the provider already exists when the camera intent is
        // built.
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
        site = RuntimeEnvironment.getApplication().getString(R.string.web_site);
        // The stub keeps these in static fields, so each test is reset to no alias and a success
        // answer of 0.
        JPushInterface.alias = null;
        JPushInterface.nextAnswer = 0;
    }

    /**
     * The preferences file whose "cookies" entry the activity reads at launch and writes in reg.
     */
    private SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NoCache", Context.MODE_PRIVATE);
    }

    private HomeActivity launch() {
        // setup() runs the activity through creation to a resumed, visible state, so the WebView
        // has already loaded the site.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private WebView webview(HomeActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    @Test
    public void launchShowsSiteWithSavedCookies() {
        // commit() writes synchronously, so the entry is in place before onCreate reads it.
        saved().edit().putString("cookies", "a=1; b=2").commit();
        WebView webview = webview(launch());
        assertEquals(site, webview.getUrl());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(site));
    }

    @Test
    public void launchWithoutSavedCookiesStillLoads() {
        assertEquals(site, webview(launch()).getUrl());
    }

    @Test
    public void linksAreRouted() {
        HomeActivity activity = launch();
        WebView webview = webview(activity);
        // A tel: link returns true, meaning the WebView does not load it, and an ACTION_CALL with
        // the same Uri is started instead.
        assertTrue(webview.getWebViewClient().shouldOverrideUrlLoading(webview, "tel:10086"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());

        // The exbrowser=1 query sends this link to an ACTION_VIEW intent rather than the WebView.
        String outside = "http://example.com/?exbrowser=1";
        webview.getWebViewClient().shouldOverrideUrlLoading(webview, outside);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(outside), view.getData());

        // A link under the site stays in the WebView, and no activity is started.
        webview.getWebViewClient().shouldOverrideUrlLoading(webview, site + "book/1");
        assertEquals(site + "book/1", webview.getUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clearLinkEmptiesSavedCookiesAndLoads() {
        saved().edit().putString("cookies", "a=1").commit();
        WebView webview = webview(launch());
        String clear = site + "Index/Index?obj=clear_1";
        webview.getWebViewClient().shouldOverrideUrlLoading(webview, clear);
        // The entry is written as an empty string rather than removed, so the lookup returns ""
        // and not the null default.
        assertEquals("", saved().getString("cookies", null));
        assertEquals(clear, webview.getUrl());
    }

    private AlertDialog openChooser(HomeActivity activity, boolean arrays) {
        WebView webview = webview(activity);
        // onShowFileChooser must return true, which tells the WebView the activity will answer the
        // callback.
        if (arrays) {
            assertTrue(webview.getWebChromeClient().onShowFileChooser(webview, uris -> received = uris, null));
        } else {
            webview.getWebChromeClient().openFileChooser(uri -> received = uri, "image/*", "");
        }
        // Set after the chooser opens, so a later null or Uri can only come from the activity's
        // answer.
        received = "none";
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void cameraPhotoGoesToThePage() {
        HomeActivity activity = launch();
        AlertDialog dialog = openChooser(activity, false);
        assertEquals("上传图片", shadowOf(dialog).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"拍照", "选择相册"}, shadowOf(dialog).getItems());
        // Item 0 is the camera, item 1 the album; requests use codes 100 and 101 respectively.
        shadowOf(dialog).clickOnItem(0);

        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(100, capture.requestCode);
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File pic = new File(out.getPath());
        assertEquals(APKUtil.getDiskCacheDir(activity, "pic"), pic.getParentFile());
        // The photo goes to the "pic" cache folder under a name made of digits followed by .png.
        assertTrue(pic.getName().matches("\\d+\\.png"));
        // The camera result carries no data Intent, so the Uri the page gets must be the
        // EXTRA_OUTPUT one the activity picked itself.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(out, received);
    }

    @Test
    public void albumPickGoesToThePage() {
        HomeActivity activity = launch();
        shadowOf(openChooser(activity, true)).clickOnItem(1);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(101, pick.requestCode);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // On the array path, the picked Uri is wrapped in a one-element array.
        assertArrayEquals(new Uri[] {photo}, (Uri[]) received);
    }

    @Test
    public void cancellingHandsBackNull() {
        HomeActivity activity = launch();
        openChooser(activity, true).cancel();
        // Dialog cancellation is delivered through the main looper, so it has to be idled before
        // the callback's null can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received);

        shadowOf(openChooser(activity, false)).clickOnItem(0);
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled camera or album result also hands null to the page, for both callback
        // styles.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertNull(received);

        shadowOf(openChooser(activity, false)).clickOnItem(1);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(received);
    }

    @Test
    public void regKeepsCookiesAndSetsAliasOnTheSite() {
        HomeActivity activity = launch();
        CookieManager.getInstance().setCookie(site, "sid=7");
        activity.reg("abc");
        // reg copies the WebView's cookies for the site into the saved entry, then sets the alias.
        assertTrue(saved().getString("cookies", "").contains("sid=7"));
        assertEquals("abc", JPushInterface.alias);
    }

    @Test
    public void regDoesNothingOnAnotherSite() {
        HomeActivity activity = launch();
        // Each URL differs from the site, and on each of them reg saves no cookies and sets no
        // alias.
        for (String other : new String[] {"http://example.com/", "http://localhost:9090/", "https://localhost:8080/"}) {
            webview(activity).loadUrl(other);
            CookieManager.getInstance().setCookie(other, "sid=7");
            activity.reg("abc");
            assertNull(saved().getString("cookies", null));
            assertNull(JPushInterface.alias);
        }
    }

    @Test
    public void aliasIsSetAgainOn6002() {
        HomeActivity activity = launch();
        // The stub answers 6002 for one call only and leaves the alias unset, so the alias can
        // only be "abc" if the activity calls again after that answer.
        JPushInterface.nextAnswer = 6002;
        activity.reg("abc");
        assertEquals("abc", JPushInterface.alias);
    }
}
