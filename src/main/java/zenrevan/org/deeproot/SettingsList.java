/*
 * Builds the settings screen from a JSON object keyed by row position. It uses the same
 * "q"/"t"/"d" entry shape and three-way view-type dispatch as the privacy list, with an icon list
 * read by position. Behaviour is tied to fixed positions rather than to the JSON contents.
 * Position 4, when its entry has type 2, is a JavaScript switch. On plain-item rows, positions 1,
 * 2, 3, 6, 7 and 9 get click actions: clearing history, clearing cache and cookies, editing a
 * custom proxy, opening a fixed web page, opening the app's store listing and sending a bug
 * report. Preferences are read from Main.sharedPref and written through Main.ePref, and web view
 * changes are applied to every view in Main.hWebView.webViews.
 */
package zenrevan.org.deeproot;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import zenrevan.org.deeproot.Handlers.Functions;
import zenrevan.org.deeproot.Handlers.SearchEditText;

public class SettingsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Keys "0" up to length()-1 are expected; a position without an entry gets view type 0 and an
     * unfilled row.
     */
    private JSONObject json;
    /**
     * Read with icons.get(position) for non-title rows, so its indices follow adapter positions,
     * title rows included.
     */
    private ArrayList<Integer> icons;

    public SettingsList(JSONObject json, ArrayList<Integer> icons) {
        this.json = json;
        this.icons = icons;
    }

    public static class ItemViewAdapter extends RecyclerView.ViewHolder {
        public View view;
        public TextView title, desc;
        public ImageView icon;

        public ItemViewAdapter(View view) {
            super(view);
            this.view = view;
            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.desc);
            icon = view.findViewById(R.id.icon);
        }
    }

    public static class SwitchItemViewAdapter extends RecyclerView.ViewHolder {
        public View view;
        public TextView title, desc;
        public ImageView icon;
        public Switch toggle;

        public SwitchItemViewAdapter(View view) {
            super(view);
            this.view = view;
            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.desc);
            icon = view.findViewById(R.id.icon);
            toggle = view.findViewById(R.id.toggle);
        }
    }


    public static class TitleViewAdapter extends RecyclerView.ViewHolder {
        public View view;
        public TextView title;

        public TitleViewAdapter(View view) {
            super(view);
            this.view = view;
            title = view.findViewById(R.id.title);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Type 2 inflates the switch layout; the switch itself is only made visible and wired up
        // later, for position 4.
        if (viewType == 1) {
            View view = LayoutInflater.from(Main.activity).inflate(R.layout.settings_list_title, parent, false);
            return new SettingsList.TitleViewAdapter(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(Main.activity).inflate(R.layout.settings_list_switch, parent, false);
            return new SettingsList.SwitchItemViewAdapter(view);
        } else {
            View view = LayoutInflater.from(Main.activity).inflate(R.layout.settings_list, parent, false);
            return new SettingsList.ItemViewAdapter(view);
        }
    }

    public int getItemViewType(int position) {
        int type = 0;
        try {
            // Falls back to 0, the plain item type, when the entry or its "q" field is missing.
            type = json.getJSONObject(position+"").getInt("q");
        } catch (Exception e) {e.printStackTrace();}
        return type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
        try {
            final JSONObject item = json.getJSONObject(position+"");
            if (h.getItemViewType() == 1) {
                final TitleViewAdapter holder = (TitleViewAdapter) h;
                holder.title.setText(item.getString("t"));
            } else if (h.getItemViewType() == 2) {
                // Type 2 rows bind like plain items, with the switch left at the layout's own
                // visibility unless this is position 4.
                final SwitchItemViewAdapter holder = (SwitchItemViewAdapter) h;
                holder.title.setText(item.getString("t"));
                holder.desc.setText(item.getString("d"));
                holder.icon.setImageResource(icons.get(position));
                // The JavaScript switch is recognised by its position alone, so moving its entry
                // in the JSON requires changing this number.
                if (position == 4) {

                    // Only a stored false is pushed to the switch here; when the preference is
                    // true or unset (default true), the switch keeps the checked state it already
                    // has.
                    if (!Main.sharedPref.getBoolean("javascript", true)) {holder.toggle.setChecked(false);}
                    holder.toggle.setVisibility(View.VISIBLE);
                    // Each change writes the preference asynchronously with apply and immediately
                    // applies the setting to every web view in the shared list.
                    holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Main.ePref.putBoolean("javascript", isChecked);
                            Main.ePref.apply();
                            for (WebView webView : Main.hWebView.webViews) {
                                webView.getSettings().setJavaScriptEnabled(isChecked);
                            }
                        }
                    });
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping anywhere on the row flips the switch, which in turn runs the
                            // change listener above.
                            holder.toggle.setChecked(!holder.toggle.isChecked());
                        }
                    });
                }
            } else {
                final ItemViewAdapter holder = (ItemViewAdapter) h;
                holder.title.setText(item.getString("t"));
                holder.desc.setText(item.getString("d"));
                holder.icon.setImageResource(icons.get(position));
                // A recycled row may carry another position's action.
                holder.view.setOnClickListener(null);

                // Each action below is chosen by fixed position; a position with no branch keeps
                // the cleared listener and does nothing on tap.
                if (position == 1) {
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // WebView calls are posted to the UI thread, while the stored history
                            // is reset to an empty JSON object straight away.
                            Main.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (WebView webView : Main.hWebView.webViews) {
                                        webView.clearHistory();
                                    }
                                }
                            });
                            Main.ePref.putString("history", "{}");
                            Main.ePref.apply();
                            Functions.makeToast("Cleared History.");
                        }
                    });
                } else if (position == 2) {
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Main.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (WebView webView : Main.hWebView.webViews) {
                                        // Passing true removes the disk cache files as well as the
                                        // in-memory cache.
                                        webView.clearCache(true);
                                    }
                                }
                            });
                            // On API 22 (LOLLIPOP_MR1) and above, cookies are removed with
                            // removeAllCookies and flushed to storage. Below that, the deprecated
                            // removal calls are wrapped in a CookieSyncManager start, stop and
                            // sync so that the change is synced to storage.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                CookieManager.getInstance().removeAllCookies(null);
                                CookieManager.getInstance().flush();
                            } else {
                                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(Main.activity);
                                cookieSyncMngr.startSync();
                                CookieManager cookieManager = CookieManager.getInstance();
                                cookieManager.removeAllCookie();
                                cookieManager.removeSessionCookie();
                                cookieSyncMngr.stopSync();
                                cookieSyncMngr.sync();
                            }
                            Functions.makeToast("Cleared Cache");
                        }
                    });
                } else if (position == 3) {
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A fresh dialog is built on each tap and prefilled from the stored
                            // proxy settings, with an empty field for any value never saved.
                            final Dialog d = new Dialog(Main.activity);
                            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            d.getWindow().setBackgroundDrawableResource(R.drawable.transparent);
                            d.setContentView(R.layout.activity_custom_proxy);

                            Window window = d.getWindow();
                            WindowManager.LayoutParams wlp = window.getAttributes();
                            window.setAttributes(wlp);

                            d.show();
                            d.setCanceledOnTouchOutside(true);
                            final SearchEditText host = d.findViewById(R.id.host);
                            host.setText(Main.sharedPref.getString("cProxyHost", ""));
                            final SearchEditText port = d.findViewById(R.id.port);
                            port .setText(Main.sharedPref.getString("cProxyPort", ""));
                            final SearchEditText socksPort = d.findViewById(R.id.socksPort);
                            socksPort.setText(Main.sharedPref.getString("cProxySPort", ""));
                            Button cancel = d.findViewById(R.id.cancel);
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d.dismiss();
                                }
                            });
                            Button save = d.findViewById(R.id.save);
                            // Host, port and SOCKS port are saved as typed strings using commit,
                            // which writes synchronously before the toast appears; cancelling or
                            // tapping outside the dialog discards the edits.
                            save.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Main.ePref.putString("cProxyHost", host.getText().toString());
                                    Main.ePref.putString("cProxyPort", port.getText().toString());
                                    Main.ePref.putString("cProxySPort", socksPort.getText().toString());
                                    Main.ePref.commit();
                                    Functions.makeToast("Saved proxy!");
                                    d.dismiss();
                                }
                            });
                        }
                    });
                } else if (position == 6) {
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String paypalme = "https://www.paypal.me/example";
                            final CoordinatorLayout rootLayout = Main.activity.findViewById(R.id.rootLayout);
                            final LinearLayout hbView = Main.activity.findViewById(R.id.hbView);
                            // The root layout's tag acts as a busy flag: while it reads
                            // "Processing" further taps are ignored, which stops a second web view
                            // from being created during the 200 ms transition.
                            if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                                // A web view is created for the fixed page, the current one in
                                // Main.hWebView is shown, and the hbView panel is brought to the
                                // front and animated out.
                                Main.hWebView.createWebView(paypalme, false);
                                rootLayout.setTag("Processing");
                                rootLayout.setVisibility(View.VISIBLE);
                                Main.hWebView.wv.setVisibility(View.VISIBLE);
                                hbView.bringToFront();
                                hbView.startAnimation(AnimationUtils.loadAnimation(Main.activity, R.anim.top_to_unknown));

                                // After 200 ms the hbView panel is hidden, hbList loses its
                                // adapter, and the tag is reset to "" so that the next tap is
                                // accepted again.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hbView.setVisibility(View.GONE);
                                        RecyclerView hbList = Main.activity.findViewById(R.id.hbList);
                                        hbList.setAdapter(null);
                                        rootLayout.setTag("");
                                    }
                                }, 200);
                            }
                        }
                    });
                } else if (position == 7) {
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The market: URI opens the store app's page for this package; if no
                            // activity can handle it, the ActivityNotFoundException falls back to
                            // the store's web page for the same package.
                            Uri uri = Uri.parse("market://details?id=" + Main.activity.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            // These flags keep the store screen out of this app's back stack and
                            // open it as a separate task and document.
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            try {
                                Main.activity.startActivity(goToMarket);
                            } catch (ActivityNotFoundException e) {
                                Main.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + Main.activity.getPackageName())));
                            }
                        }
                    });
                } else if (position == 9) {
                    holder.view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stays empty if the package lookup fails, so the report still opens,
                            // with a blank version.
                            String versionName = "";
                            try {
                                versionName = Main.activity.getPackageManager().getPackageInfo(Main.activity.getPackageName(), 0).versionName;
                            } catch (Exception e) {e.printStackTrace();}
                            // Sends plain text through the system chooser so the user picks a mail
                            // app; the leading blank lines leave room above the device details for
                            // the user's own description.
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugs@mail.example" });
                            intent.putExtra(Intent.EXTRA_SUBJECT, "DeepRoot - Bug/Error Report");
                            intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n\nPhone Model: " + Build.MODEL + "\nPhone SDK: " + Build.VERSION.SDK_INT + "\nApp Version: " + versionName);
                            Main.activity.startActivity(Intent.createChooser(intent, "Send mail..."));
                        }
                    });
                }
            }
        } catch(Exception e) {e.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        // The row count is the number of top-level JSON entries, and the icon list must reach
        // every non-title position below this count for those rows to bind.
        return json.length();
    }
}
