/*
 * Builds the tab switcher for the browser's shared WebView state in Main and wires its buttons:
 * the tabs button, the normal and incognito page toggles, new tab, and the fire (close-all)
 * button. Each time the switcher shows a list, a fresh TabsList adapter is built from
 * hWebView.webViews or hWebView.incognitos, and a swipe helper is attached that removes a tab from
 * the adapter's static list, from the root layout, from trackers and from hWebView's lists.
 * Incognito tabs are held in both webViews and incognitos, so the normal list is built by leaving
 * incognitos out. The rootLayout tag "Processing" blocks re-entry while the 200 ms open animation
 * is still running.
 */
package zenrevan.org.deeproot;

import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import zenrevan.org.deeproot.Handlers.Functions;
import zenrevan.org.deeproot.Handlers.SearchEditText;

import static android.content.Context.INPUT_METHOD_SERVICE;
import static zenrevan.org.deeproot.Main.activity;
import static zenrevan.org.deeproot.Main.hWebView;
import static zenrevan.org.deeproot.Main.sharedPref;
import static zenrevan.org.deeproot.Main.trackers;

public class TabsDialog {
    /**
     * Held statically so that each handler can detach the previous helper before attaching a new
     * one, which keeps one active swipe callback bound to the current adapter.
     */
    public static ItemTouchHelper itemTouchHelper;

    /**
     * Must run after Main.activity and hWebView are set, because every view lookup and list read
     * goes through them.
     */
    public static void init() {
        final RecyclerView list = activity.findViewById(R.id.tabsList);
        // Two-column grid of tab cards.
        list.setLayoutManager(new GridLayoutManager(activity.getApplicationContext(),2));
        list.setItemAnimator(new DefaultItemAnimator());
        Button tabs = activity.findViewById(R.id.tabs);

        tabs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final CoordinatorLayout rootLayout = activity.findViewById(R.id.rootLayout);
                // The tag acts as a busy flag: a second tap while the 200 ms reveal is running
                // would otherwise build a second adapter and helper.
                if (rootLayout.getTag() == null || !rootLayout.getTag().equals("Processing")) {
                    rootLayout.setTag("Processing");
                    ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                    // The page progress bar is hidden while the switcher covers the page.
                    progressBar.setVisibility(View.GONE);

                    RelativeLayout tabsView = activity.findViewById(R.id.tabsView);
                    tabsView.bringToFront();

                    ArrayList<WebView> tabList = new ArrayList<WebView>();
                    if (hWebView.incog) {
                        for (WebView w : hWebView.incognitos) {
                            tabList.add(w);
                        }
                    } else {
                        for (WebView w : hWebView.webViews) {
                            if (!hWebView.incognitos.contains(w)) {
                                tabList.add(w);
                            }
                        }
                    }
                    final TabsList adapter = new TabsList(tabList);
                    tabsView.setVisibility(View.VISIBLE);
                    tabsView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.bottom_to_top));
                    // The adapter is set and the page hidden only after the bottom_to_top
                    // animation has had 200 ms to run. Clearing the tag here ends the busy period
                    // started above.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            rootLayout.setVisibility(View.GONE);
                            hWebView.wv.setVisibility(View.GONE);
                            list.setAdapter(adapter);
                            rootLayout.setTag("");
                        }
                    }, 200);

                    // Detaching first keeps the old callback, which closes over an older adapter,
                    // from reacting to swipes.
                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    // No drag directions and swipes both ways, so cards can only be swiped away
                    // and never reordered; onMove always refuses.
                    ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                            // TabsList.wvs is the list of the adapter most recently built, which
                            // here is the one this callback captured.
                            final WebView swiped = TabsList.wvs.get(viewHolder.getAdapterPosition());
                            TabsList.wvs.remove(swiped);
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                            ((CoordinatorLayout) activity.findViewById(R.id.rootLayout)).removeView(swiped);
                            // trackers is removed by the tab's position in webViews, so this must
                            // run before webViews.remove below while that position still points at
                            // the swiped tab.
                            trackers.remove(hWebView.webViews.indexOf(swiped));

                            // Incognito state is checked per tab because this list can be opened
                            // in either mode.
                            if (hWebView.incognitos.contains(swiped)) {
                                hWebView.incognitos.remove(swiped);
                                hWebView.irecents.remove(swiped);
                            } else {
                                hWebView.recents.remove(swiped);
                            }
                            hWebView.webViews.remove(swiped);
                        }
                    };
                    itemTouchHelper = new ItemTouchHelper(callback);
                    itemTouchHelper.attachToRecyclerView(list);

                    // Drops focus from the search field and closes the soft keyboard so it does
                    // not sit over the switcher.
                    SearchEditText textSearch = activity.findViewById(R.id.search);
                    textSearch.clearFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                }
            }
        });

        final Button tabsPage = activity.findViewById(R.id.tabsPage);
        final Button incognitosPage = activity.findViewById(R.id.incognitoPage);

        // Switches to normal tabs only when incognito is active, so a second tap on the page
        // already shown does nothing. The two page icons are swapped to mark which one is
        // selected.
        tabsPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hWebView.incog) {
                    hWebView.incog = false;
                    tabsPage.setBackgroundResource(R.drawable.tabs_icon1);
                    incognitosPage.setBackgroundResource(R.drawable.incognito_icon);

                    // The old adapter is detached before the new list is built, and the current
                    // page is hidden in case it was visible behind the switcher.
                    list.setAdapter(null);
                    ArrayList<WebView> tabList = new ArrayList<WebView>();
                    hWebView.wv.setVisibility(View.GONE);
                    for (WebView w : hWebView.webViews) {
                        if (!hWebView.incognitos.contains(w)) {
                            tabList.add(w);
                        }
                    }
                    final TabsList adapter = new TabsList(tabList);
                    list.setAdapter(adapter);

                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    // This list holds only non-incognito tabs, so a swipe updates recents and
                    // never touches incognitos or irecents.
                    ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                            final WebView swiped = TabsList.wvs.get(viewHolder.getAdapterPosition());
                            TabsList.wvs.remove(swiped);
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                            ((CoordinatorLayout) activity.findViewById(R.id.rootLayout)).removeView(swiped);
                            // Position lookup comes before webViews.remove so the matching
                            // trackers entry is dropped.
                            trackers.remove(hWebView.webViews.indexOf(swiped));

                            hWebView.recents.remove(swiped);
                            hWebView.webViews.remove(swiped);
                        }
                    };
                    itemTouchHelper = new ItemTouchHelper(callback);
                    itemTouchHelper.attachToRecyclerView(list);
                }
            }
        });

        // Mirror of the normal-page toggle: it acts only when leaving normal mode and lists every
        // incognito tab.
        incognitosPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hWebView.incog) {
                    hWebView.incog = true;
                    tabsPage.setBackgroundResource(R.drawable.tabs_icon);
                    incognitosPage.setBackgroundResource(R.drawable.incognito_icon1);

                    list.setAdapter(null);
                    ArrayList<WebView> tabList = new ArrayList<WebView>();
                    hWebView.wv.setVisibility(View.GONE);
                    for (WebView w : hWebView.incognitos) {
                        tabList.add(w);
                    }
                    final TabsList adapter = new TabsList(tabList);
                    list.setAdapter(adapter);

                    if (itemTouchHelper != null) {
                        itemTouchHelper.attachToRecyclerView(null);
                    }
                    ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                        @Override
                        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                            return false;
                        }

                        // Every tab here is incognito, so a swipe clears it from incognitos,
                        // irecents and webViews, and from trackers by its webViews position taken
                        // before that removal.
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                            final WebView swiped = TabsList.wvs.get(viewHolder.getAdapterPosition());
                            TabsList.wvs.remove(swiped);
                            adapter.notifyItemRemoved(viewHolder.getAdapterPosition());

                            ((CoordinatorLayout) activity.findViewById(R.id.rootLayout)).removeView(swiped);
                            trackers.remove(hWebView.webViews.indexOf(swiped));

                            hWebView.incognitos.remove(swiped);
                            hWebView.irecents.remove(swiped);
                            hWebView.webViews.remove(swiped);
                        }
                    };
                    itemTouchHelper = new ItemTouchHelper(callback);
                    itemTouchHelper.attachToRecyclerView(list);

                }
            }
        });

        Button newTab = activity.findViewById(R.id.newTab);
        newTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoordinatorLayout rootLayout = activity.findViewById(R.id.rootLayout);
                // Ignores the tap while the switcher is still opening.
                if (rootLayout.getTag().equals("Processing")) {
                    return;
                }
                rootLayout.setVisibility(View.VISIBLE);
                if (hWebView.incog) {
                    Functions.makeToast("New Incognito");
                    // The new tab opens the saved homepage preference, falling back to DuckDuckGo,
                    // and is incognito exactly when the switcher is in incognito mode.
                    hWebView.createWebView(sharedPref.getString("homepage", "https://duckduckgo.com"), true);
                } else {
                    Functions.makeToast("New Tab");
                    hWebView.createWebView(sharedPref.getString("homepage", "https://duckduckgo.com"), false);
                }
                RelativeLayout tabsView = activity.findViewById(R.id.tabsView);
                tabsView.setVisibility(View.GONE);
                // Hiding the switcher and dropping its adapter returns the user to the page view.
                list.setAdapter(null);
            }
        });

        ImageButton fire = activity.findViewById(R.id.fire);
        fire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes every tab of the current mode only; the other mode's tabs remain.
                if (hWebView.incog) {
                    // Tabs are removed from webViews inside the loop, so each later indexOf is
                    // taken against the shrunk list, which trackers has shrunk along with.
                    for (int i = hWebView.incognitos.size() - 1; i > -1; i--) {
                        WebView tab = hWebView.incognitos.get(i);

                        ((CoordinatorLayout) activity.findViewById(R.id.rootLayout)).removeView(tab);
                        trackers.remove(hWebView.webViews.indexOf(tab));
                        hWebView.webViews.remove(tab);
                    }
                    hWebView.incognitos.clear();
                    hWebView.irecents.clear();
                } else {
                    // Runs backwards and does not change webViews inside the loop, so taking
                    // higher positions out of trackers first leaves the lower positions valid.
                    // Example: removing positions 3 then 1 leaves entry 0 in place.
                    for (int i = hWebView.webViews.size() - 1; i > -1; i--) {
                        WebView tab = hWebView.webViews.get(i);
                        if (!hWebView.incognitos.contains(tab)) {
                            ((CoordinatorLayout) activity.findViewById(R.id.rootLayout)).removeView(tab);
                            trackers.remove(hWebView.webViews.indexOf(tab));
                        }
                    }
                    // Rebuilding webViews from incognitos keeps only the incognito tabs, in
                    // incognitos order, in one step.
                    hWebView.webViews = new ArrayList<WebView>(hWebView.incognitos);
                    hWebView.recents.clear();
                }
                // Clears the list.
                list.setAdapter(null);
            }
        });
    }
}
