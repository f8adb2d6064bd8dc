/*
 * Routes the browser-side callbacks from the app's web views into the shared UI of Main.activity.
 * Only the foreground tab (Main.hWebView.wv) may drive the progress bar, URL bar, alert dialogs
 * and full-screen video; other views are refused or cancelled. For full-screen video,
 * onShowCustomView hides the root layout, moves the view into customViewContainer and stores it in
 * static fields, and onHideCustomView undoes that and clears them, which is what inCustomView
 * reports. Favicons go to the cache directory under host-derived names, new windows open as tabs,
 * and the file chooser passes its callback to Main for the activity result.
 */
package zenrevan.org.deeproot.Handlers;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import zenrevan.org.deeproot.Main;
import zenrevan.org.deeproot.R;

public class webChromeClient extends WebChromeClient {
    /**
     * Static, so every instance shares it and at most one custom view is shown app-wide; non-null
     * exactly while full screen is active.
     */
    public static View customView;
    /**
     * Runs at construction, so Main.activity must already have its content view set with
     * customViewContainer, or this field is null.
     */
    private FrameLayout customViewContainer = Main.activity.findViewById(R.id.customViewContainer);

    private WebView webView;

    @SuppressWarnings("unused")
    public webChromeClient(WebView hwebView) {
        webView = hwebView;
    }

    /**
     * Stored by onShowCustomView and called by onHideCustomView to tell the page its video left
     * full screen.
     */
    static WebChromeClient.CustomViewCallback customViewCallback;

    View videoProgressView;
    
    public static boolean inCustomView() {
        return (customView != null);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The orientation this overload is given is ignored; onShowCustomView(View,
        // CustomViewCallback) sets the sensor orientation itself.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Background tabs are refused at once, so only the visible tab can take over the screen.
        if (webView == Main.hWebView.wv) {
            // A second request while a view is already shown is refused, and the first view stays.
            if (customView != null) {
                callback.onCustomViewHidden();

                return;
            }

            customView = view;
            Main.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Main.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            LinearLayout parentCustomview = Main.activity.findViewById(R.id.parentCustomView);
            parentCustomview.setVisibility(View.VISIBLE);
            CoordinatorLayout webViewLayout = Main.activity.findViewById(R.id.rootLayout);
            webViewLayout.setVisibility(View.GONE);

            customViewContainer.addView(view);
            customViewCallback = callback;
            // Lets the video rotate with the device; onHideCustomView sets it back to
            // SCREEN_ORIENTATION_USER.
            Main.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated lazily once per instance and reused for later video loads.
        if (videoProgressView == null) {
            LayoutInflater inflater = LayoutInflater.from(Main.activity);
            videoProgressView = inflater.inflate(R.layout.video_progress, null);
        }

        return videoProgressView;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        // Guards against a hide with no prior show, where customViewCallback could still be null.
        if (customView == null) {
            return;
        }

        Main.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Main.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        Main.activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        CoordinatorLayout webViewLayout = Main.activity.findViewById(R.id.rootLayout);
        webViewLayout.setVisibility(View.VISIBLE);

        LinearLayout parentCustomView = Main.activity.findViewById(R.id.parentCustomView);
        parentCustomView.setVisibility(View.GONE);
        customViewContainer.removeView(customView);
        customViewCallback.onCustomViewHidden();

        Main.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // Cleared last, so inCustomView stays true until the normal layout is back.
        customView = null;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        RelativeLayout tabsView = Main.activity.findViewById(R.id.tabsView);

        // Background tabs, and any tab while tabsView is on screen, leave the shared progress bar
        // and URL bar alone.
        if(view == Main.hWebView.wv && tabsView.getVisibility() != View.VISIBLE) {

            ProgressBar progressBar = Main.activity.findViewById(R.id.progressBar);
            progressBar.setProgress(newProgress);

            // 100 means loading finished: the bar is hidden and the URL bar synced, unless the
            // user is typing in it.
            if (newProgress == 100) {
                SearchEditText urlBar = Main.activity.findViewById(R.id.search);
                if(!urlBar.hasFocus()) {

                    urlBar.setText(view.getUrl());
                }

                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        // Incognito views never write favicons to disk.
        if(!Main.hWebView.incognitos.contains(view))
            try {
                File path = new File(Main.activity.getCacheDir(), ".DeepRoot");
                //noinspection ResultOfMethodCallIgnored
                path.mkdirs();
                FileOutputStream out = new FileOutputStream(path + "/"+ new URL(view.getUrl()).getHost().replaceAll("[^a-zA-Z0-9\\d\\s:]", "") + ".png");
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
        if(view== Main.hWebView.wv) {
            // The alert is confirmed before the dialog appears, so the page's script resumes at
            // once and the dialog only shows the message.
            result.confirm();

            final Dialog  alert = new Dialog(Main.activity);
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alert.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
            alert.setContentView(R.layout.activity_alert);

            Window window = alert.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Clears the dim flag so the page stays undimmed behind the dialog.
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);

            TextView text = alert.findViewById(R.id.text);
            text.setText(message);
            alert.show();
        }else
            result.cancel();

        // Returning true in both branches stops WebView from showing its own dialog.
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The hit-test extra (normally the link under the last touch) becomes the new tab's URL,
        // and the incognito state of the opener is inherited.
        WebView.HitTestResult result = view.getHitTestResult();
        Main.hWebView.createWebView(result.getExtra(), Main.hWebView.incognitos.contains(view));
        // Relies on createWebView leaving the new view in Main.hWebView.wv; handing it over
        // through the transport lets WebView attach the pending window to that tab.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(Main.hWebView.wv);
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Any MIME type is allowed and fileChooserParams is not used.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // The callback is kept in Main.fpathCallback so the result for request code 0 can be
        // handed back to the page.
        Main.fpathCallback = filePathCallback;
        Main.activity.startActivityForResult(intent, 0);

        return true;
    }
}
