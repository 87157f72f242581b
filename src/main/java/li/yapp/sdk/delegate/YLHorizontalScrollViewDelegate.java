package li.yapp.sdk.delegate;

/**
 * Told by YLHorizontalScrollView which page it has come to rest on.
 */
public interface YLHorizontalScrollViewDelegate {
    void onHorizontalScrollPageChanged(int page);
}
