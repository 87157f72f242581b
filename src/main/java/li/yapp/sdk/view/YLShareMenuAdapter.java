/*
 * Adapts a list of share items to list rows, where each row is a single text cell showing the
 * item's title with its icon drawn on the left.
 */
package li.yapp.sdk.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.model.YLShareItem;

public class YLShareMenuAdapter extends BaseAdapter {

	private ArrayList<YLShareItem> listItems;
	private LayoutInflater inflater;

	public YLShareMenuAdapter(Context context){
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Must be called before the adapter is attached, since getCount and getItem read this list
	 * directly. The list is kept by reference, not copied.
	 */
	public void setListItems(ArrayList<YLShareItem> listItems){
	    this.listItems = listItems;
	}

	@Override
	public YLShareItem getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	// TODO: Viewptホルダーパターンにする
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused, and only its text and icon are rewritten.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.cell_share_menu, parent, false);
		}

		YLShareItem entry = getItem(position);

		TextView title = (TextView)convertView.findViewById(R.id.share_menu_text);
		title.setText(entry.title);
		// The icon is a drawable resource id placed on the left; the zeros leave the other three
		// sides empty.
		title.setCompoundDrawablesWithIntrinsicBounds(entry.icon, 0, 0, 0);

		return convertView;

	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list changes.
		return position;
	}

}
