/*
 * Shows search results as rows of a single layout, where each result is a JSONObject with optional
 * "title" and "url" fields. Tapping a row clears focus from the search bar, hides the soft
 * keyboard and loads that result's url in the web view held by Main.hWebView.
 */
package zenrevan.org.deeproot;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import zenrevan.org.deeproot.Handlers.SearchEditText;

public class ResultsList extends RecyclerView.Adapter<ResultsList.RecyclerViewAdapter> {
    private ArrayList<JSONObject> json;

    public ResultsList(ArrayList<JSONObject> json) {
        this.json = json;
    }

    public static class RecyclerViewAdapter extends RecyclerView.ViewHolder {
        public View view;
        public TextView title, link;

        public RecyclerViewAdapter(View view) {
            super(view);
            this.view = view;
            title = view.findViewById(R.id.title);
            link = view.findViewById(R.id.link);
        }
    }

    @Override
    public RecyclerViewAdapter onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(Main.activity).inflate(R.layout.results_list_item, parent, false);
        return new RecyclerViewAdapter(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerViewAdapter holder, final int position) {
        try {
            // A missing field is blanked, so a recycled row keeps none of the previous result's
            // text.
            if (json.get(position).has("title")) { holder.title.setText(json.get(position).get("title").toString()); } else { holder.title.setText(""); }
            if (json.get(position).has("url")) { holder.link.setText(json.get(position).get("url").toString()); } else { holder.link.setText(""); }

            // The listener is replaced on each bind, so a recycled row always opens the result for
            // its current position.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchEditText searchBar = Main.activity.findViewById(R.id.search);
                    searchBar.clearFocus();
                    try {
                        InputMethodManager imm = (InputMethodManager)Main.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden using the window token of the activity's root
                        // view, so it does not depend on which view held focus.
                        imm.hideSoftInputFromWindow(Main.activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
                        // If the result has no "url", get throws, the exception is logged and the
                        // tap loads nothing, although the keyboard has already been hidden by
                        // then.
                        Main.hWebView.wv.loadUrl(json.get(position).get("url").toString());
                    } catch (Exception e) {e.printStackTrace();}
                }
            });
        } catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        return json.size();
    }
}
