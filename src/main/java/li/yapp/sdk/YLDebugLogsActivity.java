/*
 * A developer tools screen opens on a menu fragment listing the classes in FRAGMENT_CLASSES.
 * Tapping an entry creates that fragment by reflection and swaps it into the content container on
 * the back stack. The tools view logcat, list stored and server notifications, pick an app by
 * code, toggle cache-only requests, edit the default SharedPreferences, switch the API endpoint,
 * and fire a local notification broadcast. Fragments that extend RequestCacheFragment share the
 * application's injected RequestCacheObservable. Several tools finish the activity first and then
 * act, either by launching YLSplashActivity or by posting a delayed notification or broadcast.
 */
package li.yapp.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.gson.YLCommonEntry;
import li.yapp.sdk.model.gson.fragmented.YLAppEnterpriseJSON;
import li.yapp.sdk.model.gson.fragmented.YLAppJSON;
import li.yapp.sdk.model.gson.fragmented.YLNotificationJSON;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.rx.request.RequestObservable;
import li.yapp.sdk.service.YLBeaconService;
import li.yapp.sdk.util.YLAPIUtil;
import li.yapp.sdk.util.YLDebugUtil;
import li.yapp.sdk.util.YLGsonUtil;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * utility class for development
 */
public class YLDebugLogsActivity extends FragmentActivity {
    private static final String LOG_TAG = YLDebugLogsActivity.class.getSimpleName();

    /**
     * The menu's order comes from this array, and MainFragment maps list position i straight to
     * FRAGMENT_CLASSES[i]. Reordering it changes both the labels and what each row opens. Each
     * entry must be a Fragment subclass with a public no-argument constructor, because it is built
     * with newInstance().
     */
    static Class[] FRAGMENT_CLASSES = {
            EnterpriseListFragment.class,
            SwitchServerFragment.class,
            LogcatFragment.class,
            NotificationLogFragment.class,
            NotificationFragment.class,
            RequestCacheManagerFragment.class,
            DefaultManagerFragment.class,

            BroadcastFragment.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is placed on every creation, including recreation with a non-null
        // savedInstanceState, because the replace is not guarded by it.
        setContentView(R.layout.activity_debug_logs);
        Fragment fragment = new MainFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    /**
     * A plain pair that KeyValueAdapter shows as one row; the value may be an empty string, as in
     * BroadcastFragment's single row.
     */
    public static class KeyValue {
        public String key;
        public String value;
    }

    /**
     * A list-backed adapter whose clear() and add() only change the list. Callers must call
     * notifyDataSetChanged() afterwards for the ListView to redraw.
     */
    public static class KeyValueAdapter extends BaseAdapter {

        List<KeyValue> keyValues = new ArrayList<>();

        private LayoutInflater inflater;

        public KeyValueAdapter(Context context) {
            this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            keyValues.clear();
        }

        public void add(String key, String value) {
            KeyValue keyValue = new KeyValue();
            keyValue.key = key;
            keyValue.value = value;
            keyValues.add(keyValue);
        }

        public int getCount() {
            return keyValues.size();
        }

        public KeyValue getItem(int i) {
            return keyValues.get(i);
        }

        /**
         * Every row reports id 0, so the adapter offers no usable item ids and callers work by
         * position.
         */
        public long getItemId(int i) {
            return 0;
        }

        /**
         * The recycled view is reused when given and cell_debug_key_value is inflated only when it
         * is null. Both texts are rebound on every call so a recycled row never shows stale data.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.cell_debug_key_value, viewGroup, false);
            }
            TextView keyTextView = view.findViewById(R.id.key);
            TextView valuewTextView = view.findViewById(R.id.value);

            KeyValue keyValue = getItem(i);
            keyTextView.setText(keyValue.key);
            valuewTextView.setText(keyValue.value);

            return view;
        }
    }

    /**
     * The regex is anchored at the end, so only a trailing "Fragment" is removed: LogcatFragment
     * becomes "Logcat" and RequestCacheManagerFragment becomes "RequestCacheManager". A name
     * without that suffix is returned unchanged.
     */
    public static String parseFragmentName(Class clazz) {
        return clazz.getSimpleName().replaceAll("Fragment$", "");
    }

    public static class MainFragment extends Fragment {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.debug_list, container, false);

            List<String> list = new ArrayList<>();
            // Labels are built in array order so that the clicked position indexes the same class
            // in FRAGMENT_CLASSES.
            for (int i = 0; i < FRAGMENT_CLASSES.length; i++) {
                list.add(parseFragmentName(FRAGMENT_CLASSES[i]));
            }
            String[] items = list.toArray(new String[list.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_cell_line, R.id.textView, items);
            ListView listView = root.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Class clazz = FRAGMENT_CLASSES[i];
                    try {
                        // Reflection needs the public implicit constructor of the nested static
                        // class. If construction fails, the stack trace is printed and the menu
                        // stays as it is.
                        Fragment fragment = (Fragment) clazz.newInstance();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        // Adding to the back stack makes Back return to the menu instead of
                        // closing the activity.
                        fragmentTransaction.replace(R.id.content, fragment)
                                .addToBackStack(null).commit();
                    } catch (Fragment.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    }

                }
            });
            return root;
        }
    }

    /**
     * Base for tools that need the shared request cache. requestCache is usable only after
     * onCreate has run.
     */
    public static class RequestCacheFragment extends Fragment {
        @Inject
        RequestCacheObservable requestCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The first inject fills the requestCache field and the second injects into that same
            // object. The order matters, because swapping the calls would pass the still-unset
            // field.
            super.onCreate(savedInstanceState);
            ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(this);
            ((YLApplication)getActivity().getApplication()).getApplicationComponent().inject(requestCache);
        }
    }

    /**
     * Shared list screen for key/value tools. Subclasses call super.onCreateView first, because
     * adapter and listView are only assigned there.
     */
    public static class BaseKeyValueFragment extends RequestCacheFragment {

        KeyValueAdapter adapter;

        ListView listView;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.debug_list, container, false);

            adapter = new KeyValueAdapter(getActivity());
            listView = root.findViewById(R.id.listView);
            listView.setAdapter(adapter);

            return root;
        }
    }


    /**
     * A background thread reads the output of a logcat process into a bounded list. A main-thread
     * Handler polls that list each second and shows a reversed snapshot, so the newest line is on
     * top.
     */
    public static class LogcatFragment extends Fragment {
        Handler handler;

        ArrayAdapter<String> adapter;

        Thread readerThread;

        /**
         * Guarded by synchronizing on the list itself, while logBreak uses the separate lock
         * object; the two are never held together.
         */
        private List<String> lines = new ArrayList<>();

        private Object lock = new Object();

        private boolean logBreak = false;

        /**
         * The reader checks this flag only between lines, so a readLine() that is blocked waiting
         * for output delays the stop until the next line arrives.
         */
        public void setLogBreak() {
            synchronized (lock) {
                logBreak = true;
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.debug_list, container, false);

            adapter = new ArrayAdapter<String>(getActivity(), R.layout.cell_debug_logcat_line);
            ListView listView = root.findViewById(R.id.listView);
            listView.setAdapter(adapter);

            // Created on the main thread in onCreateView, so the polling runnable runs where
            // touching the adapter is allowed.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    adapter.clear();

                    ArrayList<String> value;
                    // The copy is taken under the list's monitor so the reader thread can keep
                    // appending while the adapter is rebuilt outside the lock.
                    synchronized (lines) {
                        value = new ArrayList<>(lines);
                    }
                    Collections.reverse(value);

                    for (String line : value) {
                        adapter.add(line);
                    }
                    adapter.notifyDataSetChanged();

                    // The runnable reschedules itself and keeps running until onDestroyView
                    // removes all callbacks.
                    handler.postDelayed(this, 1000);
                }
            }, 1000);

            return root;
        }

        public void onResume() {
            super.onResume();

            // At most one reader is started per fragment; the thread clears readerThread in its
            // finally block, so a later onResume starts a fresh one. lines is not cleared, so
            // earlier output stays visible after pause and resume.
            if (readerThread == null) {
                readerThread = new Thread(new Runnable() {
                    public void run() {
                        synchronized (lock) {
                            // Resets the flag left set by the previous onPause, otherwise a new
                            // reader would stop on its first check.
                            logBreak = false;
                        }
                        BufferedReader reader = null;
                        try {
                            // "-v time" prefixes each line with its timestamp and "*:V" includes
                            // every tag at verbose level and above.
                            Process process = Runtime.getRuntime().exec(new String[]{"logcat",  "-v", "time", "*:V"});
                            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                            while (true) {
                                synchronized (lock) {
                                    if (logBreak) {
                                        break;
                                    }
                                }
                                String line = reader.readLine();
                                // A null line means the process output has ended, which ends the
                                // loop.
                                if (line == null) {
                                    break;
                                }
                                // Empty lines are dropped after a 2 ms sleep instead of being
                                // stored.
                                if (line.length() == 0) {
                                    try {
                                        Thread.sleep(2);
                                    } catch (InterruptedException e) {
                                    }
                                    continue;
                                }
                                synchronized (lines) {
                                    // The list is capped at 30000 lines by dropping the oldest
                                    // before each add, so the snapshot never exceeds that size. On
                                    // an ArrayList, each remove(0) shifts every remaining element.
                                    if (lines.size() >= 30000) {
                                        lines.remove(0);
                                    }
                                    lines.add(line);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Cleared on every exit path, whether the stream ended, the flag was
                            // set or an IOException occurred, so onResume can tell that no reader
                            // is running.
                            readerThread = null;
                        }

                    }
                });
                readerThread.start();
            }
        }

        @Override
        public void onDestroyView() {
            // A null token removes every pending runnable on this handler, which ends the
            // once-per-second refresh loop.
            handler.removeCallbacksAndMessages(null);
            super.onDestroyView();
        }

        public void onPause() {
            // Asks the reader to stop and then blocks the main thread for up to 10 seconds while
            // waiting for the thread to end.
            setLogBreak();

            try {
                // Copied to a local variable because the reader thread may set readerThread to
                // null at any moment in its finally block.
                Thread thread = readerThread;
                if (thread != null) {
                    thread.join(10000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            super.onPause();
        }
    }

    /**
     * Builds its rows from default SharedPreferences entries whose keys start with
     * "YLLastNotificationTime-" followed by "id:title". The value is a string of epoch
     * milliseconds. Rows are sorted newest first, after a first row showing whether the beacon
     * service is running.
     */
    public static class NotificationLogFragment extends Fragment {
        class NotificationData {
            long timestamp;
            String title;
            String id;
        }
        KeyValueAdapter adapter;
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.debug_list, container, false);

            adapter = new KeyValueAdapter(getActivity());
            ListView listView = root.findViewById(R.id.listView);
            listView.setAdapter(adapter);

            Map<String, ?> map = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();
            List<NotificationData> datas = new ArrayList<>();
            for(Map.Entry<String,?> entry : map.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("YLLastNotificationTime-")) {
                    // 23 is the length of "YLLastNotificationTime-", so only the "id:title" part
                    // remains.
                    key = key.substring(23);
                    String[] strs = key.split(":");
                    // Only keys with at least one colon are used. For "42:Sale: today" the id is
                    // "42" and the title is "Sale: today", since the title is cut from the key
                    // rather than taken from the split. "42:" splits to one element and is
                    // skipped.
                    if (strs.length > 1) {
                        String id = strs[0];
                        String title = key.substring(id.length() + 1);

                        // The stored value must be a String holding a long; any other stored type
                        // fails the cast, and a non-numeric string fails parsing.
                        long timestamp = Long.parseLong((String)entry.getValue());
                        NotificationData data = new NotificationData();
                        data.timestamp = timestamp;
                        data.title = title;
                        data.id = id;
                        datas.add(data);
                    }
                }
            }
            Collections.sort(datas, new Comparator() {
                public int compare(Object o, Object o2) {
                    NotificationData entry = (NotificationData)o;
                    NotificationData entry2 = (NotificationData)o2;

                    // Multiplying the comparison by -1 sorts by descending timestamp, so the
                    // latest notification is listed first.
                    return Long.valueOf(entry.timestamp).compareTo(Long.valueOf(entry2.timestamp)) * -1;
                }
            });

            if(YLApplication.isMyServiceRunning(getActivity(), YLBeaconService.class)){
                adapter.add("BeaconService", "Up");
            } else {
                adapter.add("BeaconService", "Down");
            }
            for (NotificationData data : datas) {
                // The value column shows the title and then the timestamp as a Date in its default
                // string form on a second line.
                adapter.add(data.id, data.title + "\n" + new Date(data.timestamp));
            }

            adapter.notifyDataSetChanged();
            return root;
        }
    }

    /**
     * Lists notifications fetched from "api/notification" on each resume. Tapping one finishes the
     * activity, and two seconds later YLNotifier is asked to show the notification with that id,
     * using the shared request cache.
     */
    public static class NotificationFragment extends BaseKeyValueFragment {

        Disposable request;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = super.onCreateView(inflater, container, savedInstanceState);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final KeyValue selected = adapter.getItem(i);

                    // Captured before finish() so the delayed runnable still holds a context after
                    // this fragment is detached.
                    final Activity activity = getActivity();

                    // Posted on a new main-thread Handler, so it runs 2000 ms after the tap even
                    // though the activity is finishing.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            YLNotifier.getInstance(activity).notifyMessageOnDebug(selected.key, requestCache);
                        }
                    }, 2000);

                    activity.finish();
                }
            });

            return root;
        }

        @Override
        public void onPause() {
            if (request != null) {
                request.dispose();
            }
            super.onPause();
        }

        @Override
        public void onResume() {
            super.onResume();

            String url = YLAPIUtil.getAbsoluteUrl(getActivity(), "api/notification");

            // The old request is disposed only if one exists and has not been disposed already, so
            // each resume keeps at most one live request.
            boolean disposed = (request != null) && (request.isDisposed());
            if (!disposed && request != null) {
                request.dispose();
            }
            request = new RequestObservable<>(url, YLNotificationJSON.class,
                    new Consumer() {
                        public final void accept(final Object obj) {
                            YLNotificationJSON json = (YLNotificationJSON)obj;
                            List<YLNotificationJSON.Entry> items = json.feed.entry;

                            // The feed list is reversed in place before display. The adapter is
                            // cleared first, so repeated resumes do not duplicate rows.
                            Collections.reverse(items);

                            adapter.clear();

                            for (YLNotificationJSON.Entry entry : items) {
                                adapter.add(entry.id, entry.title);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }, new Consumer() {
                public final void accept(final Object obj) {
                    // On failure only a toast is shown; the error object is not inspected and the
                    // previous rows stay.
                    Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                }
            }).request(getActivity(), requestCache);
        }
    }

    /**
     * Fetches an enterprise app list, shows it under any entries from a locally saved app.json,
     * and filters it as the user types. Tapping a row restarts YLSplashActivity with that entry's
     * id, or with the typed text, as the "code" extra.
     */
    public static class EnterpriseListFragment extends RequestCacheFragment {

        MyAdapter adapter;

        /**
         * Mirrors the text field; it is used as the code when the tapped row is the extra row that
         * has no entry.
         */
        String filterText = "";

        Disposable request;

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.debug_list, container, false);

            adapter= new MyAdapter(getActivity());

            ListView listView = root.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    YLAppJSON.Entry entry = adapter.getItem(i);
                    // MyAdapter returns null for the extra last row it adds when the filter text
                    // is 8 characters long. Typing "abcd1234" with no matches gives one row whose
                    // tap sends "abcd1234" itself as the code.
                    String id = (entry != null) ? entry.id : filterText;

                    Activity activity = getActivity();
                    Intent intent = new Intent(activity, YLSplashActivity.class);
                    intent.putExtra("code", id);
                    // NEW_TASK with CLEAR_TOP starts the splash screen over the existing stack
                    // before this activity finishes.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            LinearLayout layout = root.findViewById(R.id.header);
            // The filter field is created in code and placed in the list header as a single line
            // that closes with a Done action.
            EditText editText = new EditText(getActivity());
            editText.setSingleLine();
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            layout.addView(editText);

            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                // Every keystroke refilters the full item list and redraws, with no delay between
                // key presses.
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    filterText = charSequence.toString();
                    adapter.filterWith(filterText);
                    adapter.notifyDataSetChanged();
                }

                public void afterTextChanged(Editable editable) {
                }
            });

            return root;
        }

        @Override
        public void onPause() {
            if (request != null) {
                request.dispose();
            }
            super.onPause();
        }

        public void onResume() {
            super.onResume();

            String url = YLAPIUtil.getAbsoluteUrl(getActivity(), "api/app/enterprise");

            boolean disposed = (request != null) && (request.isDisposed());
            if (!disposed && request != null) {
                request.dispose();
            }

            // A GET request that carries a Basic Authorization header built from a username and an
            // empty password.
            Request.Builder builder = new Request.Builder().url(url)
                    .header("Authorization", Credentials.basic("YOUR_API_KEY", ""))
                    .method("GET", (RequestBody) null);

            RequestObservable<YLAppEnterpriseJSON> observable = new RequestObservable<>(builder, YLAppEnterpriseJSON.class,
                    new Consumer() {
                        public final void accept(final Object obj) {
                            YLAppEnterpriseJSON json = (YLAppEnterpriseJSON) obj;
                            adapter.clear();

                            // entries saved locally are listed first
                            String content = YLDebugUtil.getContentToInternalStorage(getActivity(), "app.json");
                            // Local entries are added only when app.json has non-empty content; it
                            // is parsed as YLAppJSON and each entry is appended before the server
                            // list.
                            if (content != null && !content.isEmpty()) {
                                for (YLAppJSON.Entry entry : YLGsonUtil.gson().fromJson(content, YLAppJSON.class).feed.entry) {
                                    adapter.add(entry);
                                }
                            }

                            // newest first
                            List entries = json.feed.entry;
                            // Compares the updated field in reverse order, sorting the response's
                            // own list in place.
                            Collections.sort(entries, new Comparator() {
                                public int compare(Object o, Object o2) {
                                    YLAppJSON.Entry entry = (YLAppJSON.Entry) o;
                                    YLAppJSON.Entry entry2 = (YLAppJSON.Entry) o2;

                                    return entry.updated.compareTo(entry2.updated) * -1;
                                }
                            });
                            // This add overload resets filteredItems to every item, so any filter
                            // the user typed before the response arrived has to be applied again.
                            adapter.add(entries);

                            // Reapplies the current text so a late response respects what is
                            // already in the field.
                            if (filterText != null && !filterText.isEmpty()) {
                                adapter.filterWith(filterText);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }, new Consumer() {
                        public final void accept(final Object obj) {
                            ((Throwable) obj).printStackTrace();
                        }
                    });
            // Kept so onPause and the next onResume can dispose of it.
            request = observable.request(getActivity(), requestCache);
        }


        /**
         * items holds every entry, while filteredItems holds what is shown. The count and
         * positions come from filteredItems, plus one trailing null row when the filter text is 8
         * characters long.
         */
        public static class MyAdapter extends JsonEntryAapter<YLAppJSON.Entry> {

            /**
             * A separate copy from the fragment's field; it is set only through filterWith.
             */
            String filterText = "";

            protected List<YLAppJSON.Entry> filteredItems = new ArrayList<>();

            public MyAdapter(Context context) {
                super(context);
            }

            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = inflater.inflate(R.layout.cell_debug_image_value, viewGroup, false);
                }

                YLAppJSON.Entry entry = getItem(i);
                ImageView imageView = view.findViewById(R.id.imageView);
                TextView textView = view.findViewById(R.id.textView);

                if (entry != null) {
                    // INVISIBLE rather than GONE keeps the image's space, so text stays aligned
                    // whether or not an entry has a bitmap.
                    Bitmap bitmap = entry.getBitmapContent();
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                    textView.setText(entry.id + " / " + entry.title + " / " + entry.summary);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                    // The row without an entry shows the typed text in quotes as the code that a
                    // tap will open.
                    textView.setText("'" + filterText + "' で開く");
                }
                return view;
            }

            /**
             * Matches case-insensitively against title, summary and id joined without separators.
             * An empty text matches every entry, and a match may span two fields: title "ab" plus
             * summary "cd" matches "bc". Collections2.filter returns a lazy view, and addAll
             * copies the matches at that moment.
             */
            public void filterWith(String text) {

                filterText = text;

                synchronized (this) {
                    filteredItems.clear();

                    Collection<YLAppJSON.Entry> collection = Collections2.filter(items, new Predicate<YLAppJSON.Entry>() {
                        public boolean apply(YLAppJSON.Entry entry) {
                            String key = text.toLowerCase();
                            String target = (entry.title + entry.summary + entry.id).toLowerCase();
                            return target.contains(key);
                        }
                    });

                    filteredItems.addAll(collection);
                }
            }

            /**
             * Both add overloads rebuild filteredItems from the full list, so adding clears any
             * filter in effect.
             */
            public void add(List<YLAppJSON.Entry> items) {
                super.add(items);
                filteredItems.clear();
                filteredItems.addAll(this.items);
            }

            public void add(YLAppJSON.Entry item) {
                super.add(item);
                filteredItems.clear();
                filteredItems.addAll(items);
            }

            /**
             * If nothing is shown and the text is not 8 characters long, filteredItems is refilled
             * with all items first. A position equal to the filtered size is the extra code row,
             * and it yields null.
             */
            public YLAppJSON.Entry getItem(int i) {
                if (filteredItems.isEmpty() && !isCodeLengthMatched()) {
                    filteredItems.addAll(items);
                }
                return (i == filteredItems.size()) ? null : filteredItems.get(i);
            }

            /**
             * Example: 3 matches with "abcd1234" typed gives 4 rows, and position 3 is the null
             * code row.
             */
            public int getCount() {
                int base = filteredItems.size();
                return base + (isCodeLengthMatched() ? 1 : 0);
            }

            /**
             * Text of exactly 8 characters is what turns on the extra "open with this code" row.
             */
            private boolean isCodeLengthMatched() {
                return (filterText.length() == 8);
            }
        }
    }

    /**
     * Persists a cache-only switch in default SharedPreferences and shows how many files the
     * request cache asset directory holds. skipRealRequest combines that switch with the preview
     * mode check.
     */
    public static class RequestCacheManagerFragment extends Fragment {

        TextView fileCountView;
        CheckBox cacheOnlyCheckBox;

        static String CACHE_ONLY_KEY = "debug_use_request_cache_only";

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.debug_request_cache_manager, container, false);

            cacheOnlyCheckBox = root.findViewById(R.id.checkBox);
            cacheOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // commit() writes synchronously, so the stored value is in place before the
                    // handler returns.
                    sp.edit().putBoolean(CACHE_ONLY_KEY, b).commit();
                }
            });

            fileCountView = root.findViewById(R.id.fileCount);

            return root;
        }

        public void onResume() {
            super.onResume();

            Context context = getActivity();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean checked = sp.getBoolean(CACHE_ONLY_KEY, false);
            // If the state changes, setChecked fires the listener, which writes back the value
            // just read.
            cacheOnlyCheckBox.setChecked(checked);

            AssetManager assetManager = context.getAssets();
            String cacheDirName = context.getString(R.string.request_cache_dir_name);
            try {
                String[] fileNames = assetManager.list(cacheDirName);
                fileCountView.setText("Request cache file count = " + fileNames.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns true only when the app is in preview mode and the switch is on; the stored
         * default is false.
         */
        public static boolean skipRealRequest(Context context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean checked = sp.getBoolean(CACHE_ONLY_KEY, false);
            return YLApplication.isPreview(context) && checked;
        }
    }

    /**
     * Common storage for entry adapters: items is the full list, and getItemId returns the
     * position. Subclasses supply getView and may override add and getItem as MyAdapter does.
     */
    static abstract class JsonEntryAapter<T extends YLCommonEntry> extends BaseAdapter {

        protected Context context;
        protected LayoutInflater inflater;
        protected List<T> items = new ArrayList<>();

        public JsonEntryAapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            items.clear();
        }

        public void add(T item) {
            items.add(item);
        }

        public void add(List<T> items) {
            this.items.addAll(items);
        }

        public int getCount() {
            return items.size();
        }

        public T getItem(int i) {
            return items.get(i);
        }

        public long getItemId(int i) {
            return i;
        }
    }

    /**
     * An editor for the default SharedPreferences. It offers Clear All, Add, and a per-row choice
     * to delete or copy. Every change ends with refresh(), which rebuilds the rows from getAll().
     */
    public static class DefaultManagerFragment extends BaseKeyValueFragment {

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = super.onCreateView(inflater, container, savedInstanceState);
            LinearLayout header = root.findViewById(R.id.header);

            {
                Button button = new Button(getActivity());
                button.setText("Clear All");
                button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        new AlertDialog.Builder(getActivity()).setTitle("Clear All?")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                        // commit() is synchronous, so the refresh that follows
                                        // reads the cleared file.
                                        sp.edit().clear().commit();
                                        refresh();
                                    }
                                }).setNegativeButton("Cancel", null).show();
                    }
                });

                header.addView(button);
            }

            {
                Button button = new Button(getActivity());
                button.setText("Add");
                button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {

                        final Activity context = getActivity();

                        LinearLayout linearLayout = new LinearLayout(context);

                        // The layout is inflated with linearLayout supplying the layout parameters
                        // but not attached, and it is then added explicitly.
                        View item = inflater.inflate(R.layout.debug_default_manager_add_layout, linearLayout, false);

                        final EditText keyTextView = item.findViewById(R.id.key);
                        final EditText valuewTextView = item.findViewById(R.id.value);

                        linearLayout.addView(item);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("Add");
                        // dialog content view
                        builder.setView(linearLayout);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        String key = keyTextView.getText().toString();
                                        String value = valuewTextView.getText().toString();
                                        // The entry is saved only when the key is not empty; an
                                        // empty value is allowed.
                                        if (!key.isEmpty() && !key.isEmpty()) {
                                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                            // The value is always stored as a String. apply()
                                            // updates the in-memory preferences at once, so
                                            // refresh() already sees it.
                                            sp.edit().putString(key, value).apply();
                                            refresh();
                                        }
                                    }
                                }).setNegativeButton("Cancel", null).show();
                    }
                });

                header.addView(button);
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    final Context context = getActivity();
                    // The positive button deletes and the negative button copies; position i is
                    // read from the adapter only when a button is pressed.
                    new AlertDialog.Builder(context).setTitle("Delete or Copy").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int j) {
                            KeyValue keyValue = adapter.getItem(i);
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            sp.edit().remove(keyValue.key).commit();
                            refresh();
                        }
                    }).setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int j) {
                            KeyValue keyValue = adapter.getItem(i);
                            // Copies the row as "key,value", with no escaping of commas inside
                            // either part.
                            String allText = keyValue.key + "," + keyValue.value;
                            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("Copied text", allText);
                            clipboardManager.setPrimaryClip(clipData);
                            refresh();
                        }
                    }).show();
                }
            });

            refresh();

            return root;
        }

        /**
         * toString() turns every stored type, including booleans, numbers and string sets, into
         * display text. Row order follows the map that getAll() returns.
         */
        private void refresh() {
            adapter.clear();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

            Map<String, ?> map = sp.getAll();
            for (String key : map.keySet()) {
                adapter.add(key, map.get(key).toString());
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists the configured endpoints in a spinner, with the current index preselected. Applying a
     * choice stores the index, evicts the HTTP response cache and clears the activation code. It
     * then restarts the splash screen and finishes this activity.
     */
    public static class SwitchServerFragment extends RequestCacheFragment {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.debug_switch_server, container, false);
            List<YLAPIUtil.Endpoint> endpoints = YLAPIUtil.getEndpoints(root.getContext());
            List<String> list = new ArrayList<>();
            for (YLAPIUtil.Endpoint endpoint : endpoints) {
                list.add(endpoint.getDisplayName());
            }
            String[] items = list.toArray(new String[endpoints.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner spinner = root.findViewById(R.id.spinner);
            spinner.setAdapter(adapter);
            // The spinner position is used directly as the endpoint index, which relies on
            // getEndpoints returning endpoints in index order.
            spinner.setSelection(YLAPIUtil.getEndpointIndex(root.getContext()));
            Button button = root.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int index = spinner.getSelectedItemPosition();
                    Context context = view.getContext();
                    YLAPIUtil.setEndpointIndex(context, index);

                    // Cache を他のEndpoint に残さない
                    try {
                        // The cache is evicted only when the shared OkHttp client has one
                        // configured; evictAll can throw IOException, which is printed and
                        // ignored.
                        if (requestCache.getClient().cache() != null) {
                            requestCache.getClient().cache().evictAll();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // 不正なactivationCode を残さない
                    YLActivationCodeManager.getInstance(context).clear();

                    // This intent carries no flags and no "code" extra, unlike the one
                    // EnterpriseListFragment sends.
                    Intent intent = new Intent(context, YLSplashActivity.class);

                    Activity activity = getActivity();
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            return root;
        }
    }

    /**
     * Offers one row, "YLNotification", at position 0. Tapping it finishes the activity and, 500
     * ms later, sends a local broadcast carrying a sample notification entry as JSON.
     */
    public static class BroadcastFragment extends BaseKeyValueFragment {
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            adapter.add("YLNotification", "");

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Activity activity = getActivity();
                    // Obtained before finish() so the delayed runnable can send the broadcast
                    // without the activity.
                    final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);

                    Intent intent = null;
                    // Only position 0 builds an intent; any other position leaves intent null and
                    // the tap does nothing.
                    switch(i) {
                        case 0: {
                            YLNotifyNotificationJSON.Entry entry = new YLNotifyNotificationJSON.Entry();
                            entry.title = "Debug Title";
                            entry.summary = "Debug Summary";
                            intent = new Intent("INTENT_FILTER_NOTIFICATION");
                            // The entry is serialized with Gson and sent under the "Entry" extra
                            // with the action "INTENT_FILTER_NOTIFICATION".
                            String json = YLGsonUtil.gson().toJson(entry);
                            intent.putExtra("Entry", json);
                            break;
                        }
                    }

                    if (intent != null) {
                        // The activity is finished first and the broadcast is posted 500 ms later
                        // on a main-thread Handler.
                        activity.finish();

                        final Intent finalIntent = intent;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                broadcastManager.sendBroadcast(finalIntent);
                            }
                        }, 500);
                    }
                }
            });

            return view;
        }
    }
}
