/*
 * Animation that moves a view by interpolating its left and top margins between start and goal
 * values on each frame. The negated values go into the right and bottom margins. reverse builds a
 * copy that runs the other way with the same duration.
 */
package li.yapp.sdk.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Viewの位置(margin)をアニメーションして変化させる
 */
public class MarginAnimation extends Animation {
    View view;                  // 位置を動かしたいviewを指定
    int fromLeft, fromTop;      // アニメスタート位置（left,topのmargin）
    int toLeft, toTop;          // アニメゴール位置

    /**
     *
     * @param view          アニメーション対象のView
     * @param fromLeft      アニメスタート位置（左のmargin）
     * @param toLeft        アニメゴール位置（左のmargin）
     * @param fromTop       アニメスタート位置（上のmargin）
     * @param toTop         アニメゴール位置（上のmargin）
     */
    public MarginAnimation(View view, int fromLeft, int toLeft, int fromTop, int toTop) {
        this.view = view;
        this.fromLeft = fromLeft;
        this.toLeft = toLeft;
        this.fromTop = fromTop;
        this.toTop = toTop;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // This is linear interpolation. For example, fromLeft 0 and toLeft 200 at interpolatedTime
        // 0.25 give 50; the int cast truncates toward zero.
        int left = (int)(fromLeft + (toLeft - fromLeft) * interpolatedTime);
        int top  = (int)(fromTop + (toTop - fromTop) * interpolatedTime);

        // The view's layout params must be MarginLayoutParams, or this cast fails.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        // Setting right and bottom to the negatives keeps left plus right and top plus bottom at
        // zero while the view moves.
        params.setMargins(left, top, -left, -top);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the animation framework that the view's bounds change during the
        // run.
        return true ;
    }

    /**
     * スタート・ゴール位置を逆にしたアニメーションを生成して返す
     */
    public MarginAnimation reverse() {
        // Only the duration is copied. The interpolator, fill settings and listeners are not
        // carried over to the reversed animation.
        MarginAnimation reverseAnim = new MarginAnimation(view, toLeft, fromLeft, toTop, fromTop);
        reverseAnim.setDuration(getDuration());
        return reverseAnim;
    }
}
