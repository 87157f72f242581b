/*
 * Sets the view it was given to GONE when the animation ends; start and repeat do nothing, and the
 * stored adapter is never read.
 */
package li.yapp.sdk.fragment;

import android.view.View;
import android.view.animation.Animation;

class YLPhotoAssetAnimationListener implements Animation.AnimationListener {
  final YLPhotoAssetFragment.MyAdapter adapter;
  final View view;

  YLPhotoAssetAnimationListener(YLPhotoAssetFragment.MyAdapter adapter, View view) {
    this.adapter = adapter;
    this.view    = view;
  }

  @Override
  public void onAnimationStart(Animation animation) {

  }

  @Override
  public void onAnimationEnd(Animation animation) {
    view.setVisibility(View.GONE);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }
}
