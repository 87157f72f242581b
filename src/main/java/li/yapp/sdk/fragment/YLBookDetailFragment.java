/*
 * Shows one book from the feed at tabbarLink. onActivityCreated starts the request, and its
 * success fills the title and summary from the feed and the authors and cover from the feed's
 * first entry. A failed request prints the stack trace and shows the no-data toast. The read
 * button routes a fake entry built from the same link.
 */
package li.yapp.sdk.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.RequestOptions;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.fragmented.YLBookDetailJSON;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.view.YLCustomView;

/**
 * A shelf of one book: its cover, title, authors and description, and a button that opens it in
 * the reader.
 */
public class YLBookDetailFragment extends YLBaseFragment {
    /**
     * The inflated layout is kept so the request callback can find its views after onCreateView
     * has returned.
     */
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_book_detail, container, false);
        YLCustomView.customFragmentView(this, root);
        Button readButton = root.findViewById(R.id.button);
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YLRouter.redirectToActivity(YLBookDetailFragment.this, YLCommonEntry.makeFakeEntry(tabbarLink));
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here, after onCreateView has set root, because the callback writes into
        // root's views.
        reloadData();
    }

    @Override
    public void reloadData() {
        setRequestObservable(new RequestObservable<>(tabbarLink._href, YLBookDetailJSON.class,
                json -> {
                    // The response can arrive after the fragment has left its activity. Nothing is
                    // drawn then, since the authors text needs getActivity().
                    if (getActivity() == null) {
                        return;
                    }
                    ((TextView) root.findViewById(R.id.title)).setText(json.feed.title);
                    ((TextView) root.findViewById(R.id.summary)).setText(json.feed.subtitle);
                    // With no entries, the subtitle and cover keep whatever the layout shows.
                    if (!json.feed.entry.isEmpty()) {
                        YLBookDetailJSON.Entry cover = json.feed.entry.get(0);
                        ((TextView) root.findViewById(R.id.subtitle)).setText(cover.authorsWithComma(getActivity()));
                        // fitCenter scales the whole cover into the image view without cropping
                        // it.
                        GlideApp.with(this).load(cover.content._src).apply(new RequestOptions().fitCenter())
                                .into((ImageView) root.findViewById(R.id.image_view));
                    }
                },
                error -> {
                    error.printStackTrace();
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }));
    }
}
