/*
 * Shows a free layout feed as a dialog list. newInstance stores the feed as JSON in the arguments,
 * and onCreateView parses it back and hands its entries to YLBioFragment's adapter. The fragment
 * is on the default EventBus from onCreate to onDestroy and closes on a YLFreeLayoutClickEvent.
 * Both that path and a cancel go through reportClose, which posts the close event at most once.
 */
package li.yapp.sdk.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.event.YLCloseFreeLayoutDialogEvent;
import li.yapp.sdk.event.YLFreeLayoutClickEvent;
import li.yapp.sdk.model.gson.fragmented.YLBioJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.util.YLGsonUtil;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A free layout (the answer of a callback action) shown as a dialog. A tap in it closes it: on a
 * link as done, on a free area as cancelled, as does leaving it; either way
 * YLCloseFreeLayoutDialogEvent tells how.
 */
public class YLFreeLayoutDialogFragment extends DialogFragment {
    @Inject
    OkHttpClient okHttpClient;
    @Inject
    RequestCacheObservable requestCacheObservable;

    /**
     * Set by the first report, so a second close, whether a click or a cancel, posts nothing more.
     */
    private boolean closeReported;

    public static YLFreeLayoutDialogFragment newInstance(YLBioJSON.Feed feed) {
        YLFreeLayoutDialogFragment fragment = new YLFreeLayoutDialogFragment();
        Bundle args = new Bundle();
        args.putString("feed", YLGsonUtil.gson().toJson(feed));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YLApplication.getApplicationComponent(getActivity()).inject(this);
        // Registered here and unregistered in onDestroy, so any YLFreeLayoutClickEvent posted to
        // the default bus in between closes this dialog.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bio, container, false);
        // The arguments must come from newInstance. Without them getArguments() is null and this
        // line throws.
        YLBioJSON.Feed feed = YLGsonUtil.gson().fromJson(getArguments().getString("feed"), YLBioJSON.Feed.class);
        // Prepares each entry's category appearance before the adapter gets the entries.
        feed.generateEntryCategoryAppearance(getActivity());
        YLBioFragment.MyAdapter adapter = new YLBioFragment.MyAdapter(getActivity(), requestCacheObservable);
        adapter.setListItems(feed.entry);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(YLFreeLayoutClickEvent event) {
        // Reports first, then dismisses. Allowing state loss lets the dismissal happen even after
        // the activity has saved its state.
        reportClose(event.isCancelled());
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or other cancel of the dialog counts as cancelled.
        reportClose(true);
    }

    private void reportClose(boolean cancelled) {
        // For example, a click with cancelled=false followed by a cancel posts only the false
        // event.
        if (!closeReported) {
            closeReported = true;
            EventBus.getDefault().post(new YLCloseFreeLayoutDialogEvent(cancelled));
        }
    }
}
