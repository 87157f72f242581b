package li.yapp.sdk.fragment;

import li.yapp.sdk.fragment.webview.YLCustomDetailFragment;

/**
 * One legal text (legal?id=): its feed gives the page, as a custom page does.
 */
public class YLLegalDetailFragment extends YLCustomDetailFragment {
}
