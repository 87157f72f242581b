/*
 * Describes a share menu entry as an icon resource and a title, and supplies a default two-entry
 * menu with a matching click listener. The listener works by position: position 0 sends text and
 * an optional image to other apps through a chooser, and position 1 saves the image to the device
 * gallery. For an image, Glide loads it asynchronously as a Bitmap and the rest runs in its
 * onResourceReady callback. Saving first passes through YLRuntimePermission with TYPE_SHARE, which
 * may ask for permission or explain its absence and stop.
 */
package li.yapp.sdk.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLStringUtil;

public class YLShareItem {
    public int icon;
    public String title;

    public YLShareItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    /**
     * The entry order matters: the listener treats position 0 as sharing to another app and
     * position 1 as saving to the gallery.
     */
    public static ArrayList<YLShareItem> defaultListItems(Context context) {
        ArrayList<YLShareItem> items = new ArrayList<>();
        items.add(new YLShareItem(R.drawable.action_share, context.getString(R.string.share_menu_other_app)));
        items.add(new YLShareItem(R.drawable.action_camera, context.getString(R.string.share_menu_camera)));
        return items;
    }

    public static AdapterView.OnItemClickListener defaultOnItemClickListener(final Activity activity, final String subject, final String text, final String imageUrl, final String imageMimeType) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 他のアプリ
                if (position == 0) {
                    // With neither text nor image URL, tapping the share entry does nothing.
                    if (text != null || imageUrl != null) {
                        // Declared final so the asynchronous Glide callback can fill it in after
                        // the bitmap loads.
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        if (imageUrl != null) {
                            // The chooser is only opened once the bitmap has loaded; if loading
                            // fails, onResourceReady is not called and no chooser appears.
                            GlideApp.with(activity)
                                    .asBitmap()
                                    .load(imageUrl)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                            if (text != null) {
                                                intent.setType("text/plain");
                                                // The subject is joined to the text with a single
                                                // space.
                                                intent.putExtra(Intent.EXTRA_TEXT, subject + " " + text);
                                            }
                                            if (imageUrl != null) {
                                                Uri imageUri = Uri.parse(imageUrl);
                                                String filename = imageUri.getLastPathSegment();
                                                // The bitmap is written to a file named after the
                                                // last path segment of the URL, at the location
                                                // YLStringUtil chooses, so a shared file is offered
                                                // as a stream.
                                                File path = YLStringUtil.getAvailableExternalPath(activity, filename);
                                                FileOutputStream out = null;
                                                try {
                                                    out = new FileOutputStream(path);
                                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                                    // The image is re-encoded as JPEG at quality 100
                                                    // into memory before writing it out.
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                                    out.write(bos.toByteArray());

                                                    // 後片付け
                                                    out.close();
                                                    // Type, flags and stream are set only after the
                                                    // write succeeds; the setType here replaces the
                                                    // text/plain type set just above.
                                                    intent.setType(imageMimeType);
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(path));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    // Closes the stream on the failure path; an
                                                    // exception from this close is ignored.
                                                    if (out != null) {
                                                        try {
                                                            out.close();
                                                        } catch (IOException ignored) {
                                                        }
                                                    }
                                                }
                                            }
                                            // Runs even after an IOException, so the chooser may
                                            // open with the text only.
                                            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_menu_title)));
                                        }
                                    });
                        } else if (text != null) {
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject + " " + text);
                            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_menu_title)));
                        }
                    }
                }
                // カメラに保存
                else if (position == 1) {
                    // Saving is handled in three steps: if a system request was just shown, stop
                    // and let the user tap again after answering; if the permission is still
                    // missing with no request shown, the alert explains it and re-requests; only
                    // when granted does the image load and save.
                    YLRuntimePermission permission = new YLRuntimePermission(activity, YLRuntimePermission.TYPE_SHARE);
                    if (permission.showPermissionDialog()) return;

                    if (!permission.hasPermission()) {
                        permission.showPermissionAlert();
                        return;
                    }

                    GlideApp.with(activity)
                            .asBitmap()
                            .load(imageUrl)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    // insertImage adds the bitmap to the media store with empty
                                    // title and description and returns the new entry's URI
                                    // string, or null when the insert fails.
                                    String imgSaved = MediaStore.Images.Media.insertImage(
                                            activity.getContentResolver(), bitmap, "", "");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle(activity.getString(R.string.notification));
                                    if (imgSaved != null) {
                                        // The saved entry's URI string is formatted into the
                                        // message.
                                        builder.setMessage(activity.getString(R.string.image_saved, imgSaved));
                                    } else {
                                        builder.setMessage(activity.getString(R.string.image_not_saved));
                                    }
                                    builder.setPositiveButton(activity.getString(R.string.close), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    // Not cancellable, so the user must tap the button, which only
                                    // dismisses.
                                    builder.setCancelable(false);
                                    builder.create().show();
                                }
                            });
                }
            }
        };
    }
}
