package li.yapp.sdk.helper;

import android.graphics.PointF;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * LinearSnapHelper variant that snaps the child nearest to the start of the RecyclerView
 * and keeps fling targets inside the item range.
 *
 * RecyclerView will scroll to the position returned from findTargetSnapPosition(LayoutManager, int, int)
 * (if any), using time and distance defined in calculateScrollDistance(int, int) and
 * calculateTimeForScrolling(int)
 */
public class YLLinearSnapHelper extends LinearSnapHelper {

    private OrientationHelper verticalHelper;
    private OrientationHelper horizontalHelper;

    /**
     * Calculates the distance the target view has to move on each axis to be snapped.
     *
     * @param layoutManager
     * @param targetView
     * @return distances for both axes; 0 for an axis that cannot scroll.
     */
    @Override
    public int[] calculateDistanceToFinalSnap(
        RecyclerView.LayoutManager layoutManager,
        View targetView) {
        // Index 0 and index 1 are filled independently. An axis whose check is false gets 0, so
        // the scroll has no movement along it.
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToStart(layoutManager, targetView, getVerticalHelper(layoutManager));
        } else {
            out[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToStart(layoutManager, targetView, getHorizontalHelper(layoutManager));
        } else {
            out[1] = 0;
        }

        return out;
    }

    /**
     * @param layoutManager
     * @return View which we're snapping to, or null if the layout cannot scroll.
     */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // The vertical check runs before the horizontal one. If both hold, only the helper from getHorizontalHelper is
        // used to pick the snap view.
        if (layoutManager.canScrollVertically()) {
            return findCenterView(layoutManager, getHorizontalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findCenterView(layoutManager, getVerticalHelper(layoutManager));
        }
        return null;
    }

    /**
     * Calculates the distance to the final snap position.
     *
     * @param layoutManager LayoutManager of the RecyclerView.
     * @param targetView    View to calculate the distance to
     * @param helper        OrientationHelper to use for this axis.
     * @return the distance that targetView need to translate to.
     */
    private static int distanceToStart(RecyclerView.LayoutManager layoutManager, View targetView,
        OrientationHelper helper) {
        // The result is the helper's a() value minus a reference that is helper.getStartAfterPadding() only when n()
        // holds, otherwise 0. For example, a() = 120 with a reference of 40 gives 80.
        return helper.getDecoratedStart(targetView) - (layoutManager.getClipToPadding() ? helper.getStartAfterPadding() : 0);
    }

    /**
     * Finds the child closest to the snap reference position.
     *
     * @param layoutManager
     * @param helper
     * @return View which should be snapped to, or null if there are no children.
     */
    private static View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        // With no children there is nothing to snap to, so null is returned and
        // findTargetSnapPosition then gives NO_POSITION.
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }
        View closestChild = null;
        final int center;
        // This uses the same reference as distanceToStart, so the child chosen here is the one
        // that method later measures.
        if (layoutManager.getClipToPadding()) {
            center = helper.getStartAfterPadding();
        } else {
            center = 0;
        }
        // The strict < keeps the first child on a tie. Distances of 10 and 10 keep child 0.
        int absClosest = Integer.MAX_VALUE;
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int childCenter = helper.getDecoratedStart(child);
            int absDistance = Math.abs(childCenter - center);
            if (absDistance < absClosest) {
                absClosest = absDistance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    /**
     * Attempts to find the target snap position for the given fling velocity.
     *
     * @param layoutManager LayoutManager of the RecyclerView.
     * @param velocityX     Fling velocity on the horizontal axis.
     * @param velocityY     Fling velocity on the vertical axis.
     * @return The adapter position to snap to or RecyclerView.NO_POSITION if no snapping should happen.
     */
    @Override
    public int findTargetSnapPosition(
        RecyclerView.LayoutManager layoutManager,
        int velocityX, int velocityY) {

        // The fling direction comes from ScrollVectorProvider, so without it no target position
        // can be produced.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return RecyclerView.NO_POSITION;
        }
        final int itemCount = layoutManager.getItemCount();

        if (itemCount == 0) {
            return RecyclerView.NO_POSITION;
        }

        final View currentView = findSnapView(layoutManager);
        if (currentView == null) {
            return RecyclerView.NO_POSITION;
        }

        // A child without an adapter position stops snapping for this fling.
        final int currentPosition = layoutManager.getPosition(currentView);

        if (currentPosition == RecyclerView.NO_POSITION) {
            return RecyclerView.NO_POSITION;
        }
        // The scroll vector towards the last item gives the direction of increasing positions.
        RecyclerView.SmoothScroller.ScrollVectorProvider vectorProvider =
            (RecyclerView.SmoothScroller.ScrollVectorProvider) layoutManager;

        // A negative component on an axis means higher positions lie in the negative direction
        // there. The jump sign is flipped below so it counts positions, not pixels.
        PointF vectorForEnd = vectorProvider.computeScrollVectorForPosition(itemCount - 1);
        if (vectorForEnd == null) {
            return RecyclerView.NO_POSITION;
        }
        final int deltaJump;

        // damp the fling velocity
        velocityX = (int) (velocityX * 0.3f);
        // Scaling to 30% turns 4000 into 1200, truncated toward zero, which shortens the jump
        // estimated below.
        velocityY = (int) (velocityY * 0.3f);
        int deltaJumpX = 0;
        int deltaJumpY = 0;
        if (layoutManager.canScrollHorizontally()) {
            deltaJumpX = estimateNextPositionDiffForFling(layoutManager,
                getVerticalHelper(layoutManager), velocityX, 0);
            if (vectorForEnd.x < 0) {
                deltaJumpX = -deltaJumpX;
            }
        }

        if (layoutManager.canScrollVertically()) {
            deltaJumpY = estimateNextPositionDiffForFling(layoutManager,
                getHorizontalHelper(layoutManager), 0, velocityY);
            if (vectorForEnd.y < 0) {
                deltaJumpY = -deltaJumpY;
            }
        }
        // Only one axis's jump is used: the vertical one when the layout scrolls vertically, otherwise the
        // horizontal one.
        deltaJump = layoutManager.canScrollVertically() ? deltaJumpY : deltaJumpX;

        // A zero jump returns NO_POSITION rather than the current position.
        if (deltaJump == 0) {
            return RecyclerView.NO_POSITION;
        }

        int targetPos = currentPosition + deltaJump;
        if (targetPos < 0) {
            targetPos = 0;
        }
        if (targetPos >= itemCount) {
            targetPos = itemCount - 1;
        }
        return targetPos;
    }

    /**
     * Estimates how many positions a fling with the given velocity moves.
     *
     * @param layoutManager
     * @param helper
     * @param velocityX     Fling velocity on the horizontal axis.
     * @param velocityY     Fling velocity on the vertical axis.
     * @return The diff between the target scroll position and the current position.
     */
    private int estimateNextPositionDiffForFling(RecyclerView.LayoutManager layoutManager, OrientationHelper helper,
        int velocityX, int velocityY) {
        // Callers pass 0 for one velocity, so picking the larger-magnitude distance selects the
        // other axis.
        int[] distances = calculateScrollDistance(velocityX, velocityY);
        float distancePerChild = computeDistancePerChild(layoutManager, helper);
        // A non-positive per-child distance yields no jump rather than being divided by.
        if (distancePerChild <= 0) {
            return 0;
        }
        int distance =
            Math.abs(distances[0]) > Math.abs(distances[1]) ? distances[0] : distances[1];
        // Floor for positive and ceil for negative both round toward zero. 950 / 300 gives 3 and
        // -950 / 300 gives -3.
        return distance > 0
            ? (int) Math.floor(distance / distancePerChild)
            : (int) Math.ceil(distance / distancePerChild);
    }

    /**
     * Return the Horizontal Helper object
     *
     * @param layoutManager
     * @return OrientationHelper
     */
    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        // The helper is created once and cached, so later calls get it even if they pass a
        // different layout manager.
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    /**
     * Return the Vertical Helper
     *
     * @param layoutManager
     * @return OrientationHelper
     */
    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return verticalHelper;
    }

    /**
     * Computes an average pixel value to pass a single child.
     *
     * @param layoutManager
     * @param helper
     * @return distance The pixel value to scroll to a single child,
     * 1 if there are no children or no measurable span.
     */
    private static float computeDistancePerChild(RecyclerView.LayoutManager layoutManager,
        OrientationHelper helper) {
        View minPosView = null;
        View maxPosView = null;
        int minPos = Integer.MAX_VALUE;
        int maxPos = Integer.MIN_VALUE;
        int childCount = layoutManager.getChildCount();
        // Returning 1 rather than 0 keeps the division in estimateNextPositionDiffForFling
        // defined.
        if (childCount == 0) {
            return 1f;
        }
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            int pos = layoutManager.getPosition(child);
            // Children without an adapter position are left out of both the span and the position
            // count.
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }
            if (pos < minPos) {
                minPos = pos;
                minPosView = child;
            }
            if (pos > maxPos) {
                maxPos = pos;
                maxPosView = child;
            }
        }
        if (minPosView == null || maxPosView == null) {
            return 1f;
        }
        // Min and max of both ends are taken because the two views' decorated starts and ends need not
        // follow position order.
        int start = Math.min(helper.getDecoratedStart(minPosView), helper.getDecoratedStart(maxPosView));
        int end = Math.max(helper.getDecoratedEnd(minPosView), helper.getDecoratedEnd(maxPosView));
        int distance = end - start;
        if (distance == 0) {
            return 1f;
        }
        // Positions 4 to 7 spanning 0 to 800 pixels give 800 / 4 = 200 per child.
        return 1f * distance / (maxPos - minPos + 1);
    }
}
