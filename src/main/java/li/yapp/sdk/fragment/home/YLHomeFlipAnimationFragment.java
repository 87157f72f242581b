/*
 * Shows the home feed's entries as full-screen pages in a JazzyViewPager with a vertical flip
 * transition, made to feel endless by holding three copies of the entries and jumping back into
 * the middle copy when scrolling settles in an outer one. Touches pass through a
 * TouchEventChanger, which transposes coordinates so vertical swipes page the pager and which
 * reports pinch-in to a listening parent fragment. The "feed" argument is parsed in onCreateView
 * and handed to the adapter in onActivityCreated. The first resume plays a scripted drag as a
 * hint, then briefly fades the instruction image in and out.
 */
package li.yapp.sdk.fragment.home;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;

import java.util.ArrayList;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLHomeJSON;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLImageUtil;

public class YLHomeFlipAnimationFragment extends YLBaseFragment 
{
	
	private JazzyViewPager viewPager;
	private AnimationAdapter animationAdapter;
	
	private ImageView infoImageView;
	private String instructionImageUrl;
	
	/**
	 * Page index to select on the next resume, or -1 for none; each resume consumes it and resets
	 * it to -1.
	 */
	private int itemIndexOnResume = -1;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.fragment_home_flip_animation, container, false);
		// This wrapper is the view returned below, so every touch meant for the pager is
		// transposed before the pager sees it.
		touchEventChanger = new TouchEventChanger(getActivity());
		ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		touchEventChanger.setLayoutParams(fp);
		
		infoImageView = (ImageView)v.findViewById(R.id.infoImageView);
		// Stays hidden until the first-resume hint fades it in.
		infoImageView.setVisibility(View.GONE);
		
		animationAdapter = new AnimationAdapter(getActivity());
		viewPager = (JazzyViewPager)v.findViewById(R.id.view_pager);
		viewPager.setFadeEnabled(true);
		viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.FlipVertical);
		viewPager.setAdapter(animationAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			
			@Override
			public void onPageSelected(int position) 
			{
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
			}

			// Once scrolling stops, a page in the first third jumps to the last page of the middle
			// third, and a page in the last third jumps to the first page of the middle third.
			// With 4 entries (12 pages), page 3 becomes 7 and page 8 becomes 4, each showing the
			// same entry as before, so the user never reaches either end.
			@Override
			public void onPageScrollStateChanged(int state)
			{
				int currentItem;
				currentItem = viewPager.getCurrentItem();
				
				if (state == ViewPager.SCROLL_STATE_IDLE)
				{
					int newItem = currentItem;
					
					int count = animationAdapter.getCount();
					// With no entries, count is 0, so page 0 falls into the second branch as 0 and
					// no jump happens.
					if (currentItem < count / 3)
						newItem = count / 3 * 2 - 1;
					else if (currentItem >= count / 3 * 2)
						newItem = count / 3;
					
					if (newItem != currentItem)
					{
						// Only one jump is kept pending; an older one is cancelled so a stale
						// target cannot run after a newer idle state.
						if (pendingRunnable != null)
						{
							handler.removeCallbacks(pendingRunnable);
							pendingRunnable = null;
						}
						
						final int finalNewItem = newItem;
						pendingRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								viewPager.setCurrentItem(finalNewItem,false);
							}
						};
						// The jump is posted to run after this callback returns, and it passes
						// false so the pager switches without a scroll animation.
						handler.post(pendingRunnable);
					}
				}
			}
			
			// Handler and pending jump shared by successive idle callbacks of this listener.
			private Handler handler = new Handler();
			private Runnable pendingRunnable;
			
		});
		
		Bundle args = getArguments();
		if (args != null)
		{
			String feedJsonString = args.getString("feed");
			feed = YLGsonUtil.gson().fromJson(feedJsonString, YLHomeJSON.Feed.class);
			// A category whose scheme URI has the fragment "!/instruction?pinch-close" supplies
			// the instruction image URL in its term; if several match, the last one wins.
			if(feed.category != null) 
			{
				for(YLCategory category: feed.category) 
				{
					String path = category._term;
					Uri uri = Uri.parse(category._scheme);
					String fragment = uri.getFragment();
					if ("!/instruction?pinch-close".equals(fragment))
						instructionImageUrl = path;
				}
			}
		}
		
		if (instructionImageUrl != null)
			YLImageUtil.setImageWithUri(getActivity(), infoImageView, instructionImageUrl);
		
		// Pinch-in is reported only when the parent fragment implements the listener, as
		// YLHomeFlipFragment does to switch back to thumbnails.
		if (getParentFragment() instanceof OnScaleGestureListener.OnPinchInListener)
		{
			OnScaleGestureListener.OnPinchInListener pinchInListener;
			pinchInListener = (OnScaleGestureListener.OnPinchInListener)getParentFragment();
			touchEventChanger.getGestureListener().setOnPinchInListener(pinchInListener);
		}
		
		touchEventChanger.addView(v);
		return touchEventChanger;
	}
	
	/**
	 * Takes an index into the tripled page list; YLHomeFlipFragment passes a thumbnail position
	 * already shifted into the middle third.
	 */
	public void setItemIndexOnResume(int index)
	{
		itemIndexOnResume = index;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Relies on feed having been parsed in onCreateView; the adapter triples the list here.
		animationAdapter.setEntries(feed.entry);
		animationAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		infoImageView.setVisibility(View.GONE);
		
		// The hint plays only once per fragment instance; later resumes only apply a pending
		// index.
		if (hintStarted)
		{
			if (itemIndexOnResume >= 0)
			{
				viewPager.setCurrentItem(itemIndexOnResume,false);
				itemIndexOnResume = -1;
			}
			return;
		}
		
		// The first resume starts one page past the start of the middle third, or one past a
		// pending index; with 4 entries and none pending, that is page 5.
		int resumeIndex = animationAdapter.getCount() / 3;
		if (itemIndexOnResume >= 0)
		{
			resumeIndex = itemIndexOnResume;
			itemIndexOnResume = -1;
		}
		viewPager.setCurrentItem(resumeIndex+1,false);
		
		hintStarted = true;
		// After one second, a synthetic drag is dispatched through the wrapper as if by a finger.
		new Handler().postDelayed(new Runnable()
		{
			
			@Override
			public void run()
			{
				final long startTime = SystemClock.uptimeMillis();
				// Three content widths, measured in the y units the script sends before
				// transposition.
				final int totalDistance = (viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight()) * 3;
				
				// Events go to the wrapper, so they are transposed like real touches; an
				// IllegalArgumentException from dispatch is ignored so the script carries on.
				MotionEvent ev = MotionEvent.obtain(startTime, startTime, MotionEvent.ACTION_DOWN, 10, 10, 0);
				try
				{
					touchEventChanger.dispatchTouchEvent(ev);
				}
				catch (IllegalArgumentException e)
				{
				}
				
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					private int step = 1;
					
					@Override
					public void run()
					{
						// The finger's offset is step squared, sent every 10 ms, so the drag
						// accelerates: 1, 4, 9 and so on, until the remaining distance is 10 or
						// less. For a 300-pixel pager with no padding, totalDistance is 900; steps
						// 1 to 29 send moves, and step 30 (900 - 900 = 0) sends the release.
						float distance = (float)totalDistance - (float)Math.pow(step, 2.0f);
						++step;
						
						if (distance > 10.0f)
						{
							MotionEvent ev;
							ev = MotionEvent.obtain(startTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, totalDistance - distance, 0);
							try
							{
								touchEventChanger.dispatchTouchEvent(ev);
							}
							catch (IllegalArgumentException e)
							{
							}
							
							// Reschedules this same runnable, so its step count carries over.
							handler.postDelayed(this, 10);
						}
						else
						{
							MotionEvent ev;
							// The release ends the synthetic gesture at the same point as the down
							// event.
							ev = MotionEvent.obtain(startTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0);
							try
							{
								touchEventChanger.dispatchTouchEvent(ev);
							}
							catch (IllegalArgumentException e)
							{
							}
							
							// アイコンフェードイン
							final View v = infoImageView;
							// The instruction image fades in over 300 ms, stays for 1.5 s, then
							// fades out over 300 ms.
							v.setVisibility(View.VISIBLE);
							AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
							alpha.setDuration(300);
							v.startAnimation(alpha);
							
							handler.postDelayed(new Runnable()
							{
								
								@Override
								public void run()
								{
									final View v = infoImageView;
									AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
									alpha.setDuration(300);
									alpha.setAnimationListener(new Animation.AnimationListener()
									{
										
										@Override
										public void onAnimationStart(Animation animation)
										{
										}
										
										@Override
										public void onAnimationRepeat(Animation animation)
										{
										}
										
										@Override
										public void onAnimationEnd(Animation animation)
										{
											// The view is hidden only after the fade-out finishes,
											// so it does not vanish mid-animation.
											v.setVisibility(View.GONE);
										}
									});
									v.startAnimation(alpha);
								}
							}, 1500);
						}						
					}
				}, 10);
				
			}
		}, 1000);
	}
	
	/**
	 * Parsed from the "feed" argument; stays null when the fragment has no arguments.
	 */
	private YLHomeJSON.Feed feed;
	private TouchEventChanger touchEventChanger;
	/**
	 * Set on the first resume so the hint plays only once.
	 */
	private boolean hintStarted = false;
	/**
	 * Pager adapter over the entry list repeated three times; page p shows entry p modulo the
	 * entry count.
	 */
	private class AnimationAdapter extends PagerAdapter
	{

		public AnimationAdapter(Context context) 
		{
			this.context = context;
			entries = new ArrayList<YLHomeJSON.Entry>();
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setEntries(List<YLHomeJSON.Entry> entries) 
		{
			// Builds a new list each time and only reads the given one; 4 entries give 12 pages in
			// the order 0-3, 0-3, 0-3.
			this.entries = new ArrayList<YLHomeJSON.Entry>();
			
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < entries.size(); j++)
				{
					this.entries.add(entries.get(j));
				}
			}
		}

		@Override
		public int getCount() 
		{
			return this.entries.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) 
		{
			ViewPager pager = (ViewPager)container;
			
			// Each page is inflated fresh and destroyItem removes it, so page views are not
			// recycled.
			View view = (View)inflater.inflate(R.layout.pager_home_flip_animation, pager, false);
			ImageView imageView = (ImageView)view.findViewById(R.id.image_view);
			
			final YLHomeJSON.Entry entry = entries.get(position);
			YLGlideSupport
					.with(context)
					.centerCrop(imageView, entry.getContentImageUrl(), entry.getContentImageSize(context));

			// A page gets a click listener that routes its entry only when the entry's first link
			// has a non-empty href.
			if(entry.link != null && !entry.link.isEmpty())
			{
				YLLink link = entry.link.get(0);
				if (link._href != null && !link._href.isEmpty())
				{
					imageView.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							YLRouter.redirectToActivity(getActivity(),getRequestCacheObservable(),entry);
						}
					});
				}
			}

			pager.addView(view, 0);
			
			// JazzyViewPagerにこの位置のページviewを登録する
			viewPager.setObjectForPosition(view, position);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			// The page view itself serves as the item key returned by instantiateItem.
			return view == ((View) object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager)container).removeView((View)object);
		}
	    
		Context context;
		List<YLHomeJSON.Entry> entries;
		
	    private LayoutInflater inflater;
	}
	
	/**
	 * タッチ座標の縦横を入れ替えてから子viewへ渡すview。
	 */
	private class TouchEventChanger extends YLHomeFlipFragment.MyGestureDetectView
	{
	
		public TouchEventChanger(Context context)
		{
			super(context);
		}
		
		/**
		 * Height over width, measured on the first event and then kept; 0 means not yet measured.
		 */
		private float aspectRatio = 0;
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			if (aspectRatio == 0)
			{
				aspectRatio = (float)getHeight() / (float)getWidth();
			}
			
			// Only down, move and up events are remapped; other actions pass unchanged. Each point
			// keeps its fractional position with the axes swapped: for a 400 by 800 view (ratio
			// 2), (100, 600) becomes (300, 200), 75 percent across and 25 percent down.
			switch (ev.getAction() & MotionEvent.ACTION_MASK)
	        {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_MOVE:
	                // 縦横入れ替え
	                ev.setLocation(ev.getY() / aspectRatio, ev.getX() * aspectRatio);
	                
					break;
	        }
			
			// The RelativeLayout dispatch calls onInterceptTouchEvent, which feeds the scale
			// detector, so pinch detection sees the transposed coordinates.
			return super.dispatchTouchEvent(ev);
		}
		
	}
	
}
