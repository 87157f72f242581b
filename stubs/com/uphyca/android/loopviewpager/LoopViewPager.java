/*
 * Stand-in for LoopViewPager (not served): a ViewPager that pages endlessly. Its adapter is
 * wrapped with a copy of the last page before the first and of the first after the last; settling
 * on a copy jumps to the page it copies; a page is destroyed only when no position shows it any
 * more. Positions given and reported are the adapter's own.
 */
package com.uphyca.android.loopviewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public class LoopViewPager extends ViewPager {
    /** Page events, by the adapter's own positions. */
    public interface OnPageChangeListener {
        /** A page was selected. */
        void onPageSelected(int position);

        /** The scroll state changed: 0 idle, 1 dragging, 2 settling. */
        void onPageScrollStateChanged(int state);

        /** The pages scrolled. */
        void onPageScrolled(int position, float offset);
    }

    private LoopAdapter loopAdapter;
    private OnPageChangeListener listener;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int previous = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (listener != null && loopAdapter != null) {
                    listener.onPageScrolled(loopAdapter.toReal(position), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (loopAdapter == null) {
                    return;
                }
                int real = loopAdapter.toReal(position);
                if (real != previous) {
                    previous = real;
                    if (listener != null) {
                        listener.onPageSelected(real);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (loopAdapter != null && state == SCROLL_STATE_IDLE) {
                    int position = LoopViewPager.super.getCurrentItem();
                    int count = loopAdapter.real.getCount();
                    // Unlike the library, which also makes this jump from onPageScrolled once the
                    // scroll offset has rested at zero, this stub jumps off a copy only when the
                    // scroll state turns idle.
                    if (count > 1 && (position == 0 || position == count + 1)) {
                        LoopViewPager.super.setCurrentItem(loopAdapter.toReal(position) + 1, false);
                    }
                }
                if (listener != null) {
                    listener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        loopAdapter = adapter == null ? null : new LoopAdapter(adapter);
        super.setAdapter(loopAdapter);
        if (loopAdapter != null && adapter.getCount() > 1) {
            super.setCurrentItem(1, false);
        }
    }

    @Override
    public PagerAdapter getAdapter() {
        return loopAdapter == null ? null : loopAdapter.real;
    }

    @Override
    public int getCurrentItem() {
        return loopAdapter == null ? super.getCurrentItem() : loopAdapter.toReal(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(loopAdapter == null || loopAdapter.real.getCount() <= 1 ? item : item + 1, smoothScroll);
    }

    /**
     * Takes this class's own listener, whose onPageScrolled gets no pixel offset; the library's
     * method takes a ViewPager.OnPageChangeListener instead.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    private static final class LoopAdapter extends PagerAdapter {
        final PagerAdapter real;
        /** How many of the pager's positions show each real page. */
        private final SparseIntArray shown = new SparseIntArray();

        LoopAdapter(PagerAdapter real) {
            this.real = real;
            real.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        int toReal(int position) {
            int count = real.getCount();
            if (count <= 1) {
                return position;
            }
            return ((position - 1) % count + count) % count;
        }

        @Override
        public int getCount() {
            int count = real.getCount();
            // An adapter of zero or one page is passed through without the two copies, unlike the
            // library's wrapper, which always reports the real count plus two.
            return count <= 1 ? count : count + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            shown.put(toReal(position), shown.get(toReal(position)) + 1);
            return real.instantiateItem(container, toReal(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            shown.put(toReal(position), shown.get(toReal(position)) - 1);
            if (shown.get(toReal(position)) <= 0) {
                real.destroyItem(container, toReal(position), object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return real.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            real.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            real.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            real.setPrimaryItem(container, toReal(position), object);
        }

        @Override
        public Parcelable saveState() {
            return real.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            real.restoreState(state, loader);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return real.getPageTitle(toReal(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return real.getItemPosition(object);
        }
    }
}
