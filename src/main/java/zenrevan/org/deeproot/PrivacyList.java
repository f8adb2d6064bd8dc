/*
 * Feeds a RecyclerView from a JSON object whose keys are the row positions as strings ("0", "1",
 * ...). Each entry gives a type in "q", a title in "t" and, for non-title rows, a description in
 * "d". getItemViewType reads "q" so that onCreateViewHolder can pick one of three layouts.
 * onBindViewHolder then casts the holder back by that same type and fills its views, taking the
 * icon from a parallel list at the same position.
 */
package zenrevan.org.deeproot;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class PrivacyList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Keyed by position as a string, and getItemCount uses its key count, so keys must run from
     * "0" without gaps; a position with no entry throws on lookup, the exception is logged and the
     * row stays unfilled.
     */
    private JSONObject json;
    /**
     * Indexed by adapter position, title rows included, so it needs an entry at every non-title
     * position even though title rows never read theirs.
     */
    private ArrayList<Integer> icons;

    public PrivacyList(JSONObject json, ArrayList<Integer> icons) {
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

    public static class RatingItemViewAdapter extends RecyclerView.ViewHolder {
        public View view;
        public TextView title, desc;
        public ImageView icon;

        public RatingItemViewAdapter(View view) {
            super(view);
            this.view = view;
            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.desc);
            icon = view.findViewById(R.id.icon);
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
        // Type 1 is a section title and 2 a rating row; any other value, including the 0 fallback
        // from getItemViewType, gets the plain item layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(Main.activity).inflate(R.layout.settings_list_title, parent, false);
            return new PrivacyList.TitleViewAdapter(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(Main.activity).inflate(R.layout.privacy_list_rating, parent, false);
            return new PrivacyList.RatingItemViewAdapter(view);
        } else {
            View view = LayoutInflater.from(Main.activity).inflate(R.layout.privacy_list, parent, false);
            return new PrivacyList.ItemViewAdapter(view);
        }
    }

    public int getItemViewType(int position) {
        int type = 0;
        // A missing entry or "q" field is logged and leaves the type at 0, so the row falls back
        // to the plain item layout.
        try {
            type = json.getJSONObject(position+"").getInt("q");
        } catch (Exception e) {e.printStackTrace();}
        return type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder h, final int position) {
        try {
            final JSONObject item = json.getJSONObject(position+"");
            // The holder's type is the one it was created with, so each cast matches the class
            // built in onCreateViewHolder.
            if (h.getItemViewType() == 1) {
                final TitleViewAdapter holder = (TitleViewAdapter) h;
                holder.title.setText(item.getString("t"));
            } else if (h.getItemViewType() == 2) {
                final RatingItemViewAdapter holder = (RatingItemViewAdapter) h;
                holder.title.setText(item.getString("t"));
                holder.desc.setText(item.getString("d"));
                holder.icon.setImageResource(icons.get(position));
            } else {
                final ItemViewAdapter holder = (ItemViewAdapter) h;
                holder.title.setText(item.getString("t"));
                holder.desc.setText(item.getString("d"));
                holder.icon.setImageResource(icons.get(position));
            }
        } catch(Exception e) {e.printStackTrace();}
    }

    @Override
    public int getItemCount() {
        return json.length();
    }
}
