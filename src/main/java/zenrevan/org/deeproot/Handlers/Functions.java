/*
 * Shows short custom toasts and grades how private the page in a tab is. findRating reads the
 * tab's URL, scores it on a background thread and posts the result to the rating button, setting
 * both its image and its tag to the chosen grade drawable. The score draws on the shared trackers
 * list (looked up by the tab's index in hWebView.webViews), the shared sslerror collection, the
 * host's suffix and the bundled practices resource.
 */
package zenrevan.org.deeproot.Handlers;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Pattern;

import zenrevan.org.deeproot.R;

import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.hWebView;
import static zenrevan.org.deeproot.Main.sslerror;
import static zenrevan.org.deeproot.Main.trackers;

public class Functions {
    /**
     * Inflates activity_toast against the toast_root view of the shared activity and puts the text
     * in its text view, so it depends on Main.activity being set.
     */
    public static void makeToast(String text) {
        Toast toast = new Toast(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.activity_toast, activity.findViewById(R.id.toast_root));

        TextView textToast = layout.findViewById(R.id.text);
        textToast.setText(text);

        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    public static void findRating(WebView webView) {
        // The URL is read before the thread starts, because WebView methods belong on the UI
        // thread; the worker only uses this copy.
        final String url = webView.getUrl();
        Thread threadRating = new Thread(new Runnable() {
            // Kept as a field of the Runnable, not a local, so the posted UI Runnables can read
            // the score the worker computed.
            private int rating;

            @Override
            public void run() {
                final ImageButton ratingButton = activity.findViewById(R.id.rating);
                try {
                    if (url == null || url.equals("about:blank"))
                        ratingButton.post(new Runnable() {
                            public void run() {
                                ratingButton.setImageResource(R.drawable.rating_dash);
                                ratingButton.setTag(R.drawable.rating_dash);
                            }
                        });
                    else {
                        if (trackers.get(hWebView.webViews.indexOf(webView)).equals(""))
                            rating = 5;
                        else if (trackers.get(hWebView.webViews.indexOf(webView)).split("\n").length > 2)
                            rating = 3;
                        else
                            rating = 5 - (trackers.get(hWebView.webViews.indexOf(webView)).split("\n").length);
                        // Plain HTTP costs two points, so an empty tracker list over http gives 3.
                        if (url.startsWith("http://"))
                            rating -= 2;

                        URL startDomain = new URL(url);
                        String sslErrorURL = "https://" + startDomain.getHost();
                        // A host already listed with an SSL error on its https origin drops to 0;
                        // later bonuses and penalties still apply on top.
                        if (sslerror.contains(sslErrorURL)) {
                            rating = 0;
                        }

                        // hidden-service addresses get a bonus
                        Pattern hiddenOnion = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)onion([:/?#].*|))");
                        Pattern hiddenI2p = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)i2p([:/?#].*|))");
                        Pattern hiddenShadow = Pattern.compile("(^((http([s]|):\\/\\/)|)(([a-zA-Z0-9]+)\\.)(([a-zA-Z0-9]+)\\.|)shadow([:/?#].*|))");
                        if (hiddenOnion.matcher(url).matches() || hiddenI2p.matcher(url).matches() || hiddenShadow.matcher(url).matches())
                            rating += 2;

                        //check third-party get request practices
                        URL domainName = new URL(url);
                        String domain = domainName.getHost().split("\\.")[domainName.getHost().split("\\.").length - 2] + "." + domainName.getHost().split("\\.")[domainName.getHost().split("\\.").length - 1];

                        Scanner practices = new Scanner(activity.getResources().openRawResource(R.raw.practices));
                        // Only the first practices line that contains a space followed by the
                        // domain counts, so this costs at most one point.
                        while (practices.hasNextLine()) {
                            if (practices.nextLine().contains(" " + domain)) {
                                rating--;
                                break;
                            }
                        }
                        practices.close();

                        ratingButton.post(new Runnable() {
                            public void run() {
                                // Grades: 5 or more is A (an onion over https with no trackers
                                // reaches 7), 4 is B, 3 is C, 2 is D, and anything lower,
                                // including negatives, is F.
                                if (rating >= 5) {
                                    ratingButton.setImageResource(R.drawable.rating_a);
                                    ratingButton.setTag(R.drawable.rating_a);
                                } else if (rating == 4) {
                                    ratingButton.setImageResource(R.drawable.rating_b);
                                    ratingButton.setTag(R.drawable.rating_b);
                                } else if (rating == 3) {
                                    ratingButton.setImageResource(R.drawable.rating_c);
                                    ratingButton.setTag(R.drawable.rating_c);
                                } else if (rating == 2) {
                                    ratingButton.setImageResource(R.drawable.rating_d);
                                    ratingButton.setTag(R.drawable.rating_d);
                                } else {
                                    ratingButton.setImageResource(R.drawable.rating_f);
                                    ratingButton.setTag(R.drawable.rating_f);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ratingButton.post(new Runnable() {
                        public void run() {
                            ratingButton.setImageResource(R.drawable.rating_dash);
                            ratingButton.setTag(R.drawable.rating_dash);
                        }
                    });
                    e.printStackTrace();
                }
            }
        });
        threadRating.start();
    }
}
