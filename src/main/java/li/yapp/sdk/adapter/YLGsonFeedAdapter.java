/*
 * Abstract base adapter that holds a list of feed entries plus an activity and its layout
 * inflater. Subclasses supply getView. Count and item lookup both read the shared list that
 * setListItems installs.
 */
package li.yapp.sdk.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.model.gson.YLCommonEntry;

/**
 * 様々なFeedで使われるAdapterの共通クラス
 */
public abstract class YLGsonFeedAdapter<T extends YLCommonEntry> extends BaseAdapter {

    private static final String tag = YLGsonFeedAdapter.class.getSimpleName();

    protected List<T> listItems = new ArrayList<T>();
    protected Activity activity;
    protected LayoutInflater inflater;

    public YLGsonFeedAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is kept by reference and no notifyDataSetChanged is issued here, so the caller must
     * trigger any refresh.
     */
    public void setListItems(List<T> listItems) {
        this.listItems = listItems;
    }

    public List<T> getListItems() {
        return this.listItems;
    }

    @Override
    public int getCount() {
        return this.listItems.size();
    }

    @Override
    public T getItem(int position) {
        // A position at or past the list size yields null instead of an exception. A negative
        // position still reaches get.
        if(listItems.size() > position) return this.listItems.get(position);
        else return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

}
