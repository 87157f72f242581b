/*
 * A detail screen that loads a YLPrJSON feed from tabbarLink._href into a RecyclerView and reloads
 * it on each resume. One RequestObservable2 is reused and rebound on every reload. If the feed
 * carries a non-empty icon, a new MyAdapterLink is built for each response and shows that icon on
 * every row. Otherwise the screen falls back to a YLBioFragment.MyAdapter that is kept across view
 * recreation. MyAdapterLink tags each bound cell with its position, so the click listener can find
 * the entry: text/html links open in an external viewer and other links go through YLRouter.
 */
package li.yapp.sdk.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.gson.YLEntry;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.model.gson.fragmented.YLPrJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable2;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.view.YLCustomView;
import li.yapp.sdk.view.YLImageView;

public class YLPrDetailFragment extends YLBaseFragment {

    private static final String TAG = YLPrDetailFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Created only when null in onCreateView, so it and its items outlive a recreated view.
     */
    private YLBioFragment.MyAdapter adapter;
    /**
     * Built once per fragment; each reloadData call binds it again with the current href and
     * callbacks.
     */
    RequestObservable2<YLPrJSON> prRequest = new RequestObservable2<>(YLPrJSON.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bio, container, false);
        YLCustomView.customFragmentView(this, view);

        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        if(adapter == null) {
            adapter = new YLBioFragment.MyAdapter(this);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(manager);
        // No adapter is attached here; one is attached only when the first response arrives in
        // reloadData.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    @Override
    public void reloadData() {
    	prRequest.bind(tabbarLink._href,
				response -> {
					// This runs on the feed before either adapter receives the entries.
					response.json.feed.generateEntryCategoryAppearance(getActivity());
					if (response.json.feed.icon != null && !response.json.feed.icon.isEmpty()) {
						// Unlike the fallback path, this branch replaces the adapter and its items
						// on every response, whether or not hasUpdate is set.
						MyAdapterLink adapterLink = new MyAdapterLink(YLPrDetailFragment.this, response.json.feed.icon);
						recyclerView.setAdapter(adapterLink);
						adapterLink.setListItems(response.json.feed.entry);
						adapterLink.notifyDataSetChanged();
					} else {
						// The fallback adapter is attached unless it is already set. Its items change
						// only when the response reports an update; otherwise the rows already
						// shown stay.
						if(recyclerView.getAdapter() != adapter){
							recyclerView.setAdapter(adapter);
						}
						if (response.hasUpdate) {
							adapter.setListItems(response.json.feed.entry);
							adapter.notifyDataSetChanged();
						}
					}

				},
				throwable -> Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show()
		);
		setRequestObservable(prRequest);
    }

	/**
	 * listItems is set only through setListItems, and getItemCount reads its size, so items must
	 * be set before the RecyclerView lays out; reloadData sets them right after setAdapter.
	 */
	public static class MyAdapterLink extends RecyclerView.Adapter<MyViewHolderLink> {
		private String iconUri;
		private List<YLBioJSON.Entry> listItems;
		private YLBaseFragment fragment;

		public MyAdapterLink(final YLBaseFragment fragment, String iconSrc) {
			this.fragment = fragment;
			setIconUriString(iconSrc);
		}

		public void setIconUriString(String src) {
			iconUri = src;
		}

		public void setListItems(List<YLBioJSON.Entry> items) {
			listItems = items;
		}

		@Override
		public MyViewHolderLink onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_pr, parent, false);
			// One listener is made per inflated view. It reads the position from the tag written
			// in onBindViewHolder, so after recycling it follows the row currently bound.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (int) v.getTag(R.string.tag_entry_index);
					YLEntry entry = listItems.get(position);
					// Only the first link counts; if it has an empty or missing href or type, the
					// tap does nothing.
					if (entry.link != null && !entry.link.isEmpty()) {
						YLLink link = entry.link.get(0);
						if (link._href != null && link._type != null && !link._href.isEmpty() && !link._type.isEmpty()) {
							Uri uri = Uri.parse(link._href);
							Intent intent;
							// Only the exact type "text/html" opens an ACTION_VIEW intent; every
							// other type passes the whole entry to YLRouter.
							if (link._type.equals("text/html")) {
								intent = new Intent(Intent.ACTION_VIEW, uri);
								fragment.getActivity().startActivity(intent);
							} else {
								YLRouter.redirectToActivity(fragment, entry);
							}
						}
					}
				}
			});
			return new MyViewHolderLink(v);
		}

		@Override
		public void onBindViewHolder(MyViewHolderLink holder, int position) {
			YLBioJSON.Entry item = listItems.get(position);
			FragmentActivity activity = fragment.getActivity();

			View v = holder.cellView;
			v.setTag(R.string.tag_entry_index, position);

			YLImageView contentImage = holder.contentImage;
			ImageView iconImage = holder.iconImage;
			TextView nameText = holder.titleText;
			TextView timeText = holder.timeText;
			TextView summaryText = holder.summaryText;

			if (item.title != null && !item.title.isEmpty()) {
				nameText.setText(item.title);
				nameText.setVisibility(View.VISIBLE);
			} else {
				nameText.setVisibility(View.GONE);
			}

			if (item.published != null) {
				try {
					// A published string whose zone part does not match the Z pattern throws
					// ParseException, which hides the time instead of failing the bind.
					SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					Date date = inputDateFormat.parse(item.published);

					// kk is the hour from 1 to 24 in Android's DateFormat, so midnight shows as
					// 24.
					timeText.setText((String) DateFormat.format("yyyy/MM/dd kk:mm", date));
					timeText.setVisibility(View.VISIBLE);
				} catch (ParseException ignore) {
					timeText.setVisibility(View.GONE);
				}
			} else {
				timeText.setVisibility(View.GONE);
			}

			// A non-empty adapter-wide icon takes precedence: every row shows that icon and hides
			// its own content image. reloadData builds this adapter only with a non-empty icon, so
			// this branch is the usual one.
			if (iconUri != null && !iconUri.equals("")) {
				iconImage.setVisibility(View.VISIBLE);
				contentImage.setVisibility(View.GONE);

				RequestOptions options = YLGlideSupport.getOptions(fragment.getContext(), iconUri);
				GlideApp.with(fragment)
						.load(iconUri)
						.transform(new RoundedCornersTransformation(RoundedCornersTransformation.CornerType.ALL))
						.apply(options)
						.into(iconImage);
			} else {
				iconImage.setVisibility(View.GONE);

				if (item.content != null && item.content._src != null && !item.content._src.isEmpty()) {
					contentImage.setVisibility(View.VISIBLE);
					RequestOptions options = YLGlideSupport.getOptions(fragment.getContext(), item.content._src);
					GlideApp.with(fragment)
							.load(item.content._src)
							.transform(new RoundedCornersTransformation(RoundedCornersTransformation.CornerType.ALL))
							.apply(options)
							.into(contentImage);
				} else {
					contentImage.setVisibility(View.GONE);
				}
			}

			final String summary = item.summary;
			if (summary != null && !summary.isEmpty()) {
				// Longer summaries are cut to 140 characters plus "...". For example, a
				// 200-character summary shows its first 140 characters followed by the dots, 143
				// characters in all.
				if (summary.length() > 140) {
					summaryText.setText(summary.substring(0, 140) + "...");
					summaryText.setVisibility(View.VISIBLE);
				} else {
					summaryText.setText(summary);
					summaryText.setVisibility(View.VISIBLE);
				}
			} else {
				summaryText.setVisibility(View.GONE);
			}

			// An image-only entry, with no title or summary, hides the time even when the time
			// parsed above succeeded.
			if ((item.title == null || item.title.isEmpty()) &&
					(item.summary == null || item.summary.isEmpty()) &&
					item.content != null && item.content._src != null && !item.content._src.isEmpty()) {
				timeText.setVisibility(View.GONE);
			}

			// Styling is applied last, after visibility and text are settled.
			YLCustomView.customListViewCell(activity, v);
			YLCustomView.customListViewCellText(activity, nameText);
			YLCustomView.customListViewCellAccesoryText(activity, timeText);
			YLCustomView.customListViewCellDetailText(activity, summaryText);
		}

		@Override
		public int getItemCount() {
			return listItems.size();
		}
	}

	/**
	 * Looks up the child views once per inflation so that binding does not search the view tree
	 * again; R.id.name holds the title and R.id.text the summary.
	 */
	public static final class MyViewHolderLink extends RecyclerView.ViewHolder {

		View cellView;
		YLImageView contentImage;
		ImageView iconImage;
		TextView titleText;
		TextView timeText;
		TextView summaryText;

		public MyViewHolderLink(View v) {
			super(v);
			cellView = v;
			contentImage = (YLImageView) cellView.findViewById(R.id.content);
			iconImage = (ImageView) cellView.findViewById(R.id.icon);
			titleText = (TextView) cellView.findViewById(R.id.name);
			timeText = (TextView) cellView.findViewById(R.id.time);
			summaryText = (TextView) cellView.findViewById(R.id.text);
		}
	}
}
