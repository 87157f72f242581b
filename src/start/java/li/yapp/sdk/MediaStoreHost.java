package li.yapp.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device's media provider (the host's, which Robolectric lacks), registered for
 * the "media" authority. It does what the app's "Save to the gallery" asks of it: inserts an
 * image's row, hands out the file that the image is written to (target/media-store/&lt;id&gt;.jpg)
 * and updates or deletes the row.
 */
public class MediaStoreHost extends ContentProvider {
    private static final File FOLDER = new File("target/media-store");
    /** The saved images: each row's id and its values. */
    public final Map<Long, ContentValues> images = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = ++lastId;
        images.put(id, new ContentValues(values));
        Uri image = ContentUris.withAppendedId(uri, id);
        // Robolectric's resolver hands out a row's file as the stream registered for its uri.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(image, () -> {
            try {
                FOLDER.mkdirs();
                return new FileOutputStream(file(image));
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return image;
    }

    /** The file of that image row. */
    public static File file(Uri uri) {
        return new File(FOLDER, ContentUris.parseId(uri) + ".jpg");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = images.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        file(uri).delete();
        return images.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
