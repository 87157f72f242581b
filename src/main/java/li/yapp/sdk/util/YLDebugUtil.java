/*
 * Debug helpers: reading the debug flag, saving and loading text files in app-private internal
 * storage or the app's external files directory, saving a JPEG screenshot of an activity, and
 * building a text report. The report combines the activation code, app and device build details,
 * the JSON of the visible fragment's tabbar entry and link, and recent logcat output. Logcat reads
 * the output of a `logcat` process on one thread while a second thread stops it after a second
 * with no new lines. The caller blocks on both threads before the buffered lines are returned.
 */
package li.yapp.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;

public class YLDebugUtil {
    private static final String TAG = YLDebugUtil.class.getSimpleName();

    public static boolean isDebug(Context context) {
        return context.getResources().getBoolean(R.bool.debug);
    }

    // コンテントをstorage直下のfilenameファイルに書き込む
    public static void setContentToInternalStorage(Context context, String filename, String content) {
        try {
            // MODE_PRIVATE replaces any existing file; I/O errors are only printed, so the caller
            // gets no signal of failure.
            FileOutputStream fileOutputStream = context.openFileOutput(filename, context.MODE_PRIVATE);
            try {
                fileOutputStream.write(content.getBytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // storageのfilenameファイルを読み取る
    public static String getContentToInternalStorage(Context context, String filename) {
        // Stays "" when the file does not exist or cannot be read.
        String content = "";
        try {
            FileInputStream fileInputStream = context.openFileInput(filename);
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();

                while (true) {
                    String string = bufferedReader.readLine();
                    if (string == null) break;
                    // readLine drops line terminators and none are added back, so "a\nb" is
                    // returned as "ab".
                    stringBuilder.append(string);
                }
                content = stringBuilder.toString();
            } finally {
                fileInputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    public static void setContentToExternalStorage(Context context, String filename, String content) {
        // The file goes into a "debug" subdirectory of the app's external files directory and
        // replaces any file with the same name.
        File file = new File(context.getExternalFilesDir("debug"), filename);
        Log.d(TAG, "save filepath = " + context.getExternalFilesDir(null));
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setContentToExternalStorage(Context context, Uri uri, String content) {
        String host = uri.getHost();
        String path = uri.getPath();
        // Each run of characters outside [0-9a-zA-Z_-] becomes one "_". For example, host
        // "api.example.com" and path "/v1/items" give "api_example_com__v1_items.txt". A URI
        // without a host or path throws NullPointerException here.
        String filename = host.replaceAll("[^0-9a-zA-Z_-]+", "_") + "_" + path.replaceAll("[^0-9a-zA-Z_-]+", "_") + ".txt";

        setContentToExternalStorage(context, filename, content);
    }

    public static File captureScreenshot(Activity activity){
        File rootDir = null;
        // Uses the first external files directory and returns null when the array is empty.
        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        if (dirs.length > 0)
            rootDir = dirs[0];
        else
            return null;

        Date now = new Date();
        CharSequence timestamp = android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

        try {
            // The file is named by the capture time and placed directly in that directory.
            String filePath = rootDir.toString() + "/" + timestamp + ".jpg";

            // create bitmap screen capture
            View v1 = activity.getWindow().getDecorView().getRootView();
            // The drawing cache is enabled only long enough for createBitmap to copy it, then
            // disabled again.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File imageFile = new File(filePath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            try {
                int quality = 100;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            return imageFile;

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String debugText(FragmentActivity context) {
        String activationCode = YLActivationCodeManager.getInstance(context).getActivationCode();
        int apiVersion = context.getResources().getInteger(R.integer.api_version);
        String versionName = "";
        // If the package lookup fails, versionName stays "" and versionCode stays -1 in the
        // report.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The entry and link JSON are filled only when the fragment at R.id.content has a
        // YLBaseFragment child at R.id.content_fragment; otherwise both sections stay empty.
        Fragment frontFragment = context.getSupportFragmentManager().findFragmentById(R.id.content);
        String entryJson = "";
        String linkJson = "";
        if (frontFragment != null) {
            Fragment baseFragment = frontFragment.getChildFragmentManager().findFragmentById(R.id.content_fragment);
            if (baseFragment instanceof YLBaseFragment) {
                YLTabbarJSON.Entry entry = ((YLBaseFragment) baseFragment).getTabbarEntry();
                YLLink link = ((YLBaseFragment) baseFragment).getTabbarLink();
                entryJson = YLGsonUtil.gson().toJson(entry);
                linkJson = YLGsonUtil.gson().toJson(link);
            }
        }

        String logcat = "";
        try {
            // The exception is thrown and caught here so that its stack trace is written to the
            // log just before logcat is read, where it can show up in the captured tail.
            throw new Exception("Intentionally Exception to get logcat");
        } catch (Exception e) {
            e.printStackTrace();

            try {
                // Collects up to the last 300 lines; if the wait is interrupted, the logcat
                // section stays empty.
                List<String> lines = new Logcat().logcat(300);
                logcat = TextUtils.join("\n", lines);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        return "Application Code: " + activationCode + "\n" +
                "API Version: " + apiVersion + "\n" +
                "Version Name: " + versionName + "\n" +
                "Version Code: " + versionCode + "\n" +
                "\n----- Build variants -----\n" +
                "Build.VERSION.SDK_INT: " + android.os.Build.VERSION.SDK_INT + "\n" +
                "Build.DEVICE: " + android.os.Build.DEVICE + "\n" +
                "Build.BRAND: " + android.os.Build.BRAND + "\n" +
                "Build.MODEL: " + android.os.Build.MODEL + "\n" +
                "Build.BOARD: " + android.os.Build.BOARD + "\n" +
                "Build.MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n" +
                "Build.DISPLAY: " + android.os.Build.DISPLAY + "\n" +
                "\n------ Entry JSON ------\n\n" + entryJson + "\n" +
                "\n------ Link JSON ------\n\n" + linkJson + "\n" +
                "------ Logcat ------\n\n" + logcat;
    }

    /**
     * Read logcat messages, keeping up to 3000 lines by default
     */
    public static class Logcat {
        /**
         * Shared between the reader thread and the caller, guarded by synchronizing on the list
         * itself.
         */
        List<String> lines = new ArrayList<>();
        /**
         * Time of the last line read, starting at construction. Together with stopRequested it is
         * guarded by lock and shared by the reader and watcher threads.
         */
        Date lastLineTime = new Date();
        Object lock = new Object();
        boolean stopRequested = false;
        /**
         * Lines containing this text split the buffer; see the end of logcat(int).
         */
        String marker = "======== Temporary buffered line ======";

        public List<String> logcat() throws InterruptedException {
            return logcat(3000);
        }

        public List<String> logcat(int maxLines) throws InterruptedException {
            // Copied to a final local so the anonymous Runnable can capture it.
            final int _maxLines = maxLines;
            final Thread logcatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Resetting the flag at the start lets the same instance be used for
                        // another logcat call.
                        stopRequested = false;
                    }

                    Process process = null;
                    BufferedReader reader = null;
                    try {
                        // Without -d, logcat keeps streaming, so reading ends when the watcher
                        // sets stopRequested, not at end of output; "-v time" adds timestamps and
                        // "*:V" includes every tag at every level.
                        process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "*:V"});
                        reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

                        while (true) {
                            synchronized (lock) {
                                // The flag is checked only between lines, so a readLine that is
                                // waiting returns once the next log line arrives. The Log.d call
                                // in the watcher writes such a line.
                                if (stopRequested) {
                                    break;
                                }
                            }
                            String line = reader.readLine();
                            // An empty line also ends reading, as does the end of the stream.
                            if (line == null || line.length() == 0) break;
                            synchronized (lines) {
                                // Keeps a rolling window: with maxLines 300, the 301st line
                                // removes the oldest, so at most 300 lines are held.
                                if (lines.size() >= _maxLines)
                                    lines.remove(0);
                                lines.add(line);
                            }
                            synchronized (lock) {
                                lastLineTime = new Date();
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
                        if (process != null) {
                            process.destroy();
                        }
                    }
                }
            });

            final Thread watchThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls about every millisecond. It ends when the reader thread has died, or
                    // when no line has arrived for more than 1000 ms, in which case it sets
                    // stopRequested first.
                    while (true) {
                        synchronized (logcatThread) {
                            if (logcatThread == null || !logcatThread.isAlive()) {
                                break;
                            } else {
                                synchronized (lock) {
                                    long lastTime = lastLineTime.getTime();
                                    long now = (new Date()).getTime();

                                    if (lastLineTime.getTime() + 1000 < (new Date()).getTime()) {
                                        // Stop logcatThread
                                        synchronized (lock) {
                                            stopRequested = true;
                                        }
                                        Log.d(TAG, "detect lastLineTime's interval");
                                        break;
                                    }
                                }
                            }
                        }

                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            logcatThread.start();
            watchThread.start();

            // The calling thread blocks here until the reader has stopped and the watcher has
            // exited.
            logcatThread.join();
            watchThread.join();

            // Search for marker
            List<Integer> markerIndices = new ArrayList<>();
            for (int i = 0; i < lines.size(); ++i) {
                if (lines.get(i).contains(marker))
                    markerIndices.add(i);
            }

            List<String> collectLines = null;

            // With fewer than two markers, the buffer itself is returned. Otherwise a subList view
            // starts at the second-to-last marker; for example, markers at 10 and 50 give a list
            // starting at index 10. Either way the result is backed by this instance's lines list.
            if (markerIndices.size() < 2) {
                collectLines = lines;
            } else {
                int from = markerIndices.get(markerIndices.size() - 2);
                int to = lines.size() - 1;
                collectLines = lines.subList(from, to);
            }

            return collectLines;
        }
    }
}
