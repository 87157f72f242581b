/*
 * Hosts one of two child fragments built from the same "feed" argument, a thumbnail grid and the
 * flip pager, and swaps between them through the child fragment manager. The style number in the
 * feed picks which one is shown first. After that, tapping a thumbnail or pinching out opens the
 * flip pager, and pinching in on the pager returns to the thumbnails. Both children are kept in
 * fields, so switching back reuses the same instance, including any pending page index set on the
 * flip fragment.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.util.YLGsonUtil;

/**
 * 下記の2つのfragmentをパターン設定でswitchする。
 * 
 * YLHomeThumbnailFragment
 *   サムネイル表示のfragment。
 *   ピンチアウトでYLHomeFlipAnimationFragmentに切り替える。
 * 
 * YLHomeFlipAnimationFragment
 *   フリップ効果表示のfragment。
 *   YLHomeThumbnailFragmentで任意の画像をタップ時に当該画像を開いて表示する。
 *   ピンチイン時にYLHomeThumbnailFragmentに切り替える。
 *
 */
public class YLHomeFlipFragment extends YLBaseFragment implements OnScaleGestureListener.OnPinchInListener, YLHomeThumbnailFragment.OnThumbnailButtonClickListener, YLHomeThumbnailFragment.ParentViewGetter
{
	
	/**
	 * Feed entries; their count shifts thumbnail positions into the middle copy of the flip pager.
	 */
	private List<YLHomeJSON.Entry> entries;
	private int style;
	private YLHomeFlipAnimationFragment flipAnimationFragment;
	private YLHomeThumbnailFragment thumbnailFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		if (args != null)
		{
			final String feedJsonString = args.getString("feed");
			YLHomeJSON.Feed feed = YLGsonUtil.gson().fromJson(feedJsonString, YLHomeJSON.Feed.class);
			if (feed.entry != null)
			{
				entries = feed.entry;
			}
			if(feed.category != null)
			{
				for(YLCategory category: feed.category)
				{
					String path = category._term;
					// The term of a category whose scheme ends in "home?style" is the style
					// number; a non-numeric term makes parseInt throw NumberFormatException.
					if(category._scheme.endsWith("home?style"))
					{
						style = Integer.parseInt(path);
					}
				}
			}
		}

		View v = inflater.inflate(R.layout.fragment_home_flip, container, false);
		// フリップ効果表示用fragment
		flipAnimationFragment = new YLHomeFlipAnimationFragment();
		flipAnimationFragment.setArguments(args);
		// サムネイル表示用fragment
		thumbnailFragment = new YLHomeThumbnailFragment();
		thumbnailFragment.setArguments(args);
		// Bit 1 of style shows the thumbnails first; the default of 0 shows the flip pager.
		if ((style & 1) > 0)
		{
			// 一覧表示
			setFragment(thumbnailFragment);
		}
		else
		{
			// フリップ効果表示
			setFragment(flipAnimationFragment);			
		}
		return v;
	}
	
	private Fragment currentFragment;
	/**
	 * fragmentを切り替える。
	 */
	public void setFragment(Fragment fragment)
	{
		// The replace is skipped when the fragment is already current, so repeated pinches or taps
		// commit no extra transactions.
		if (currentFragment != fragment)
		{
			currentFragment = fragment;
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.base, currentFragment);
			transaction.commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onThumbnailButtonClick(View v, int position)
	{
		// Adding the entry count lands on the same entry in the middle copy of the tripled pager:
		// with 4 entries, thumbnail 2 becomes page 6.
		position += entries.size();
		flipAnimationFragment.setItemIndexOnResume(position);
		setFragment(flipAnimationFragment);
	}

	/**
	 * ピンチイン時にサムネイル表示に切り替える。
	 */
	@Override
	public void onPinchIn()
	{
		setFragment(thumbnailFragment);
	}
	
	@Override
	public ViewGroup getParentView()
	{
		// Each call builds a new wrapper for the thumbnail fragment to use as its parent; pinching
		// out on it switches to the flip pager.
		MyGestureDetectView view = new MyGestureDetectView(getActivity());
		ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(fp);
		view.getGestureListener().setOnPinchOutListener(new OnScaleGestureListener.OnPinchOutListener()
		{
			
			@Override
			public void onPinchOut()
			{
				setFragment(flipAnimationFragment);
			}
		});

		return view;
	}

	/**
	 * ピンチイン・ピンチアウトをリスナを設定できるようにしたview。
	 */
	public static class MyGestureDetectView extends RelativeLayout
	{
	    private ScaleGestureDetector scaleDetector;
	    private OnScaleGestureListener gestureListener = new OnScaleGestureListener();
	 
	    public MyGestureDetectView(Context context) {
	        super(context);
	        scaleDetector = new ScaleGestureDetector(context, gestureListener);
	    }
	 
	    public OnScaleGestureListener getGestureListener() {
	        return gestureListener;
	    }
	 
	    /**
	     * Every intercepted touch is shown to the scale detector, but the return value still comes
	     * from RelativeLayout, so children keep receiving the events.
	     */
	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {
	        scaleDetector.onTouchEvent(ev);
	        return super.onInterceptTouchEvent(ev);
	    }
	}
}
