package li.yapp.sdk.fragment;

import android.os.Handler;

class YLScrollMenuFragment$3 implements Runnable {
    final YLScrollMenuFragment this$0;

    YLScrollMenuFragment$3(YLScrollMenuFragment ylscrollmenufragment) {
        this.this$0 = ylscrollmenufragment;
    }

    @Override
    public void run() {
        // Waits 200 ms on a new Handler before running the next step.
        new Handler().postDelayed(new YLScrollMenuFragment$3$1(this), 200L);
    }
}
