/*
 * Handles page loading and network requests for every tab of the browser. Main.trackers holds one
 * string per tab, at the same index as Main.hWebView.webViews: onPageStarted resets it and
 * shouldInterceptRequest appends each host found in the raw trackers list, answering those
 * requests with a stub page. The same interception serves the internal addresses error:, search:
 * and dr:updates, swaps onion and i2p links for notice pages depending on Main.proxy, and when
 * Main.proxy is 2 fetches pages through OkHttp. onPageFinished syncs the URL bar and appends
 * non-incognito visits to the history JSON in shared preferences. Links with market:, intent: and
 * tel: go to other apps, and two kinds of SSL error ask the user, remembering accepted hosts in
 * Main.sslproceed.
 */
package zenrevan.org.deeproot.Handlers;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import zenrevan.org.deeproot.Main;
import zenrevan.org.deeproot.R;

public class webViewClient extends WebViewClient {

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        try {
            view.loadUrl("error:"+failingUrl);
        }catch (OutOfMemoryError o) {
            o.printStackTrace();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        try {
           // Resets this tab's tracker list for the new page; synchronized because
           // shouldInterceptRequest appends to it off the UI thread. A view not in webViews gives
           // index -1, and the thrown exception is ignored.
           synchronized (Main.trackers) { Main.trackers.set(Main.hWebView.webViews.indexOf(view),""); }
        }catch (Exception ignored) {}
        if(view== Main.hWebView.wv) {

            SearchEditText urlBar = Main.activity.findViewById(R.id.search);

            // "search:" is the internal start page, so the URL bar is left empty rather than
            // showing that address.
            if (url.equals("search:")) {
                urlBar.setText("");
            } else {
                if (urlBar != null && !urlBar.hasFocus()) {
                    urlBar.setText(url);
                }
            }
        }

        // Clears child views of the foreground tab, whichever view started loading.
        Main.hWebView.wv.removeAllViews();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if(view== Main.hWebView.wv) {
            final SearchEditText urlBar = Main.activity.findViewById(R.id.search);

            if (url.equals("search:")) {
                urlBar.setText("");

                // The bar is focused first; the soft keyboard is toggled 200 ms later on the UI
                // thread.
                urlBar.requestFocus();

                urlBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) Main.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null)imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }, 200);

            } else {
                if (urlBar != null && !urlBar.hasFocus()) {
                    urlBar.setText(url);
                }
            }

            // Refreshes the tracker rating display for the foreground tab.
            Functions.findRating(Main.hWebView.wv);

        // History is only kept for the foreground tab, and never for incognito views.
        if(!Main.hWebView.incognitos.contains(view))
            try {
                // Blank, data:text and internal search pages are not recorded.
                if(!url.equals("about:blank") && !url.startsWith("data:text") && !url.startsWith("search:"))
                    try {
                        JSONObject history = new JSONObject(Main.sharedPref.getString("history","{}"));
                        JSONObject entry = new JSONObject();
                        // Leading whitespace is trimmed from the title; a null title throws and
                        // the entry is skipped.
                        entry.put("title", Main.hWebView.wv.getTitle().replaceAll("^\\s+", ""));
                        entry.put("url", Main.hWebView.wv.getUrl());
                        // Same host-to-file-name rule as onReceivedIcon, so the entry points at
                        // the saved favicon.
                        entry.put("icon", new URL(Main.hWebView.wv.getUrl()).getHost().replaceAll("[^a-zA-Z0-9\\d\\s:]", "") + ".png");
                        // Keyed by the current time in milliseconds; the whole history object is
                        // parsed and rewritten on each load, and two visits in the same
                        // millisecond share one key, the later replacing the earlier.
                        history.put(""+new Date().getTime(),entry);
                        Main.ePref.putString("history",history.toString());
                        Main.ePref.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Both schemes are first tried as a plain ACTION_VIEW intent on the raw URI; intent: URLs
        // then also go through the parsing below.
        if (url.startsWith("market:") || url.startsWith("intent:")){
            Uri uri = Uri.parse(url);

            PackageManager pm = Main.activity.getPackageManager();
            Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
            if (marketIntent.resolveActivity(pm) != null) {
                Main.activity.startActivity(marketIntent);
            }
            if(url.toLowerCase().startsWith("intent:")){
                try {
                    Intent appIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // With the browsable category and no component or selector, the intent
                    // resolves only through its action, data and categories.
                    appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    appIntent.setComponent(null);
                    appIntent.setSelector(null);
                    if (appIntent.resolveActivity(Main.activity.getPackageManager()) != null)
                        Main.activity.startActivity(appIntent);
                    else {
                        // If no app handles the intent, the page's fallback URL is loaded in this
                        // view when given, and an app-store page for the intent's package is also
                        // opened when both exist.
                        String fallbackUrl = appIntent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                        }
                        Intent appStore = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + appIntent.getPackage()));
                        if (appIntent.getPackage() != null && appStore.resolveActivity(pm) != null)
                            Main.activity.startActivity(appStore);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            // True tells WebView the URL was handled, so it does not try to load it.
            return true;
        }
        else if (url.startsWith("tel:")){
            // ACTION_DIAL opens the dialer with the number filled in; the number is not called.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            Main.activity.startActivity(intent);
            return true;
        }
        // False lets WebView load every other URL itself.
        return false;
    }


    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // Only untrusted and not-yet-valid certificates offer a choice; every other SSL error is
        // cancelled.
        if(error.getPrimaryError() == SslError.SSL_UNTRUSTED  || error.getPrimaryError() == SslError.SSL_NOTYETVALID) {
                try {
                    final URL url = new URL(error.getUrl());

                    if(!Main.sslerror.contains("https://"+url.getHost()))Main.sslerror.add("https://"+url.getHost());
                    // An origin the user accepted before proceeds without asking again.
                    if(Main.sslproceed.contains("https://"+url.getHost()))
                        handler.proceed();
                    else {
                        final Dialog sslError = new Dialog(Main.activity);
                        sslError.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        sslError.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                        sslError.setContentView(R.layout.activity_sslerror);

                        Window window = sslError.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                        window.setAttributes(wlp);

                        sslError.show();
                        sslError.setCanceledOnTouchOutside(true);

                        sslError.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sslError.dismiss();
                                handler.cancel();
                            }
                        });
                        sslError.findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sslError.dismiss();
                                // Remembers the origin so later errors for it skip the dialog.
                                Main.sslproceed.add("https://" + url.getHost());
                                handler.proceed();
                            }
                        });
                    }
                } catch (Exception e) {
                    // A URL that cannot be parsed, or any other failure, cancels the load.
                    handler.cancel();
                    e.printStackTrace();
                }
                // Runs whether the handler proceeded or the dialog is still open.
                Functions.findRating(view);
        } else {
            handler.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        // Only views tracked by Main.hWebView are filtered; others load normally.
        if (Main.hWebView.webViews.contains(view)) {
            try {

                // The raw list is read again for each request; a line matches when it contains a
                // space followed by the request host, so host "ads.example.com" matches any line
                // holding " ads.example.com".
                Scanner scanner = new Scanner(Main.activity.getResources().openRawResource(R.raw.trackers) );
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();

                    if(line.contains(" " + request.getUrl().getHost())) {
                        scanner.close();
                        synchronized (Main.trackers) {
                            // Each host is added once per tab as "• host\n"; the rating update is
                            // posted because this runs off the UI thread.
                            if(!(Main.trackers.get(Main.hWebView.webViews.indexOf(view)).contains("• " + request.getUrl().getHost() + "\n"))){
                                Main.trackers.set(Main.hWebView.webViews.indexOf(view),Main.trackers.get(Main.hWebView.webViews.indexOf(view)) + "• "+ request.getUrl().getHost() + "\n");
                                if (Main.hWebView.wv == view)
                                    Main.hWebView.wv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Functions.findRating(Main.hWebView.wv);
                                        }
                                    });
                            }
                        }

                        try {
                            byte bytes[] = ("blank").getBytes("UTF-8");
                            // The blocked request gets a stub HTML body instead of going to the
                            // network.
                            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(bytes));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                }
                scanner.close();


                Pattern onion = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)onion([:/?#].*|))");
                Pattern i2p= Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)i2p([:/?#].*|))");

                 // Internal addresses are checked before onion, i2p and the OkHttp route, so they
                 // are served in every proxy mode.
                 if (request.getUrl().toString().startsWith("error:")) {
                    try {
                        byte bytes[] = (WebPages.error(request.getUrl().toString().replaceFirst("error:", ""))).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (request.getUrl().toString().startsWith("search:")) {
                    try {
                        byte bytes[] = (WebPages.search()).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if(request.getUrl().toString().equals("dr:updates")) {
                     try {
                         InputStream inputStream = Main.activity.getResources().openRawResource(R.raw.updates);
                         byte[] result = convertStreamToByteArray(inputStream);
                         inputStream.close();
                         return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(result));
                     } catch (Exception e) {
                         e.printStackTrace();
                         return null;
                     }
                 }
                else if(Main.proxy != 2 &&  onion.matcher(request.getUrl().toString()).matches()) {
                    try {
                        byte bytes[] = (WebPages.torLink(request.getUrl().toString())).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if(Main.proxy != 10 &&  i2p.matcher(request.getUrl().toString()).matches()) {
                    try {
                        byte bytes[] = (WebPages.i2pLink(request.getUrl().toString())).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }else if(Main.proxy == 2 && !request.getUrl().toString().startsWith("file://")) {
                     return handleRequestViaOkHttp(request.getUrl().toString());
                 }

                // A null response from super lets WebView load the request itself.
                return super.shouldInterceptRequest(view, request);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return super.shouldInterceptRequest(view, request);

    }

    /**
     * The older String overload repeats the same rules; the string is parsed into a URL first for
     * its host, so anything java.net.URL rejects goes straight to the catch and default loading.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(@NonNull WebView view, @NonNull String url) {

        if (Main.hWebView.webViews.contains(view)) {
            try {

                URL murl = new URL(url);

                    Scanner scanner = new Scanner(Main.activity.getResources().openRawResource(R.raw.trackers) );
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();

                        if(line.contains(" " + murl.getHost())) {
                            scanner.close();
                            synchronized (Main.trackers) {
                                if(!(Main.trackers.get(Main.hWebView.webViews.indexOf(view)).contains("• " + murl.getHost() + "\n"))){
                                    Main.trackers.set(Main.hWebView.webViews.indexOf(view),Main.trackers.get(Main.hWebView.webViews.indexOf(view)) + "• "+ murl.getHost() + "\n");
                                    if (Main.hWebView.wv == view)
                                        Main.hWebView.wv.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Functions.findRating(Main.hWebView.wv);
                                            }
                                        });
                                }
                            }

                            try {
                                byte bytes[] = ("blank").getBytes("UTF-8");
                                return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(bytes));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                    }
                    scanner.close();


                Pattern onion = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)onion([:/?#].*|))");
                Pattern i2p= Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)i2p([:/?#].*|))");

                 if (url.startsWith("error:")) {
                    try {
                        byte bytes[] = (WebPages.error(url.replaceFirst("error:", ""))).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (url.startsWith("search:")) {
                    try {
                        byte bytes[] = (WebPages.search()).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if(url.equals("dr:updates")) {
                     try {
                         InputStream inputStream = Main.activity.getResources().openRawResource(R.raw.updates);
                         byte[] result = convertStreamToByteArray(inputStream);
                         inputStream.close();
                         return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(result));
                     } catch (Exception e) {
                         e.printStackTrace();
                         return null;
                     }
                 }
                else if(Main.proxy != 2 &&  onion.matcher(url).matches()) {
                    try {
                        byte bytes[] = (WebPages.torLink(url)).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if(Main.proxy != 10 &&  i2p.matcher(url).matches()) {
                    try {
                        byte bytes[] = (WebPages.i2pLink(url)).getBytes("UTF-8");
                        return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }else if(Main.proxy == 2 && !url.startsWith("file://")) {
                     return handleRequestViaOkHttp(url);
                 }

                return super.shouldInterceptRequest(view, url);
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return super.shouldInterceptRequest(view, url);

    }

    @NonNull
    private WebResourceResponse handleRequestViaOkHttp(@NonNull String urlStr) {
        try {
            // Builds a GET with a fixed User-Agent header.
            Request request = new Request.Builder().url(urlStr).addHeader("User-Agent", "Mozilla/5.0 (Android 6.0; Mobile; rv:60.0) Gecko/20100101 Firefox/60.0").build();
            Response response = StrongBuild.okHttpClient.newCall(request).execute();
            // The MIME type is the Content-Type before its first ';', so "text/html;
            // charset=ISO-8859-1" becomes "text/html"; a missing header gives "", and the encoding
            // is always reported as UTF-8. WebView reads the body stream itself.
            return new WebResourceResponse(response.header("Content-Type", "").split(";")[0], "UTF-8", response.body().byteStream());
        } catch (Exception e) {
            e.printStackTrace();
            // A failed fetch shows the error page for that URL; null is returned only if building
            // that page fails too.
            try {
                byte bytes[] = (WebPages.error(urlStr)).getBytes("UTF-8");
                return new WebResourceResponse("text/html","UTF-8",new ByteArrayInputStream(bytes));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies the stream in 10240-byte chunks until read returns 0 or -1; closing the stream is
     * left to the caller.
     */
    public byte[] convertStreamToByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[10240];
        for (int i = is.read(buffer, 0, buffer.length); i > 0; i = is.read(buffer, 0, buffer.length)) {
            baos.write(buffer, 0, i);
        }
        baos.flush();
        return baos.toByteArray();
    }

}
