/*
 * Loads the home feed from the tab's link each time the fragment resumes and installs a child
 * fragment chosen by the feed's categories. A category whose scheme URI fragment is
 * "!/home?animation" names the layout, and one with "!/home?style" gives a style number. The whole
 * feed is serialized back to JSON and passed as the child's "feed" argument. When the child is a
 * thumbnail grid placed directly here, taps come back to onThumbnailButtonClick, which routes the
 * tapped entry.
 */
package li.yapp.sdk.fragment.home;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.util.YLGsonUtil;

public class YLHomeFragment extends YLBaseFragment implements YLHomeThumbnailFragment.OnThumbnailButtonClickListener
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.fragment_home_base, container, false);
        return v;
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume sends a new request, so returning to the screen rebuilds the child
        // fragment.
        reloadData();
    }

	@Override
	public void reloadData()
	{
		setRequestObservable(new RequestObservable(this.tabbarLink._href,YLHomeJSON.class,
				new Consumer<YLHomeJSON>()
				{
					@Override
					public void accept(final YLHomeJSON json)
					{
						entries = json.feed.entry;
						Fragment fragment = null;
						int style = 0;
						// Categories with a null term are skipped; if no category names an
						// animation, fragment stays null and no child is replaced.
						for (YLCategory category : json.feed.category)
						{
							if(category._term != null)
							{
								String path = category._term;
								Uri uri = Uri.parse(category._scheme);
								String fragmentString = uri.getFragment();
								if("!/home?animation".equals(fragmentString))
								{
									// Unknown animation names fall back to the vertical fragment;
									// "circlefadein" and "circlefadeout" share one class and
									// differ only by the flag passed to newInstance.
									if (path.equals("horizontalstripe"))
									{
										fragment = new YLHomeHorizontalFragment();
									}
									else if (path.equals("fade"))
									{
										fragment = new YLHomeVerticalFragment();
									}
									else if (path.equals("flip"))
									{
										fragment = new YLHomeFlipFragment();
									}
									else if (path.equals("mosaic"))
									{
										fragment = new YLHomeMosaicFragment();
									}
									else if (path.equals("circlefadeout") || path.equals("circlefadein"))
									{
										fragment = YLHomeCircleFadeFragment.newInstance(path.equals("circlefadein"));
									}
									else
										fragment = new YLHomeVerticalFragment();
								}
								if("!/home?style".equals(fragmentString))
								{
									style = Integer.parseInt(path);
								}
							}
						}
						// 一覧表示オプションで
						// 横ストライプ or 縦フェード の場合に サムネイル表示fragmentに差し替える
						if ((style & 1) > 0 && (fragment instanceof YLHomeHorizontalFragment || fragment instanceof YLHomeVerticalFragment))
						{
							// Flip, mosaic and circle layouts are not swapped here;
							// YLHomeFlipFragment reads the style again from the feed it receives.
							fragment = new YLHomeThumbnailFragment();
						}
						
						if (fragment != null)
						{
							
							/// ホームに表示するfragmentに渡す
							Bundle bundle;
							// Existing arguments are kept, and the feed is added to them.
							if (fragment.getArguments() == null)
								bundle = new Bundle();
							else
								bundle = fragment.getArguments();
							
							bundle.putString("feed", YLGsonUtil.gson().toJson(json.feed));
							fragment.setArguments(bundle);
							
							FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragment_home_base_layout, fragment);
                            // The response arrives asynchronously, possibly after the state has
                            // been saved; this form of commit does not throw in that case.
                            transaction.commitAllowingStateLoss();
						}
					}
				},
				new Consumer<Throwable>()
				{
					@Override
					public void accept(Throwable throwable)
					{
						// Any request failure only shows a toast, and the current child stays in
						// place.
						Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
					}
				}));
	}

	/**
	 * Entries from the last successful response, indexed by thumbnail position.
	 */
	private List<YLHomeJSON.Entry> entries;

	@Override
	public void onThumbnailButtonClick(View v, int position)
	{
		// An entry is routed only when its first link has a non-empty href.
		YLHomeJSON.Entry entry = entries.get(position);
		if(entry.link != null)
		{
			YLLink link = entry.link.get(0);
			if (link._href != null && !link._href.isEmpty())
			{
				YLRouter.redirectToActivity(this,entry);
			}
		}
	}


}
