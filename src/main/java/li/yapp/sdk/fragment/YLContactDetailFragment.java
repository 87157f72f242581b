package li.yapp.sdk.fragment;

import li.yapp.sdk.fragment.webview.YLCustomDetailFragment;

/**
 * One contact (contact?id=): its feed gives the page, as a custom page does; its tel: and mailto:
 * links go through the router.
 */
public class YLContactDetailFragment extends YLCustomDetailFragment {
}
