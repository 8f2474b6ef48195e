package host;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for Android's download service, which does not run under Robolectric. Named in
 * robolectric.properties, this shadow takes the place of Robolectric's ShadowDownloadManager, which
 * only records requests: android.app.DownloadManager then runs its own code, and the first one made
 * installs the {@link Provider} below under the "downloads" authority that it talks to.
 */
@Implements(DownloadManager.class)
public class DownloadService {

    public DownloadService() {
        if (ShadowContentResolver.getProvider(Provider.CONTENT_URI) == null) {
            Robolectric.setupContentProvider(Provider.class, "downloads");
        }
    }

    /**
     * The download service's provider. Each row that DownloadManager.enqueue inserts is fetched
     * over HTTP into its destination file on a thread of its own; bytes so far, total size and
     * status are kept where DownloadManager.query reads them, content://downloads/my_downloads/id
     * is notified as bytes arrive, and ACTION_DOWNLOAD_COMPLETE is sent at the end. A status update
     * to 193 pauses a download and 192 continues it; a removed one stops with no broadcast.
     */
    public static class Provider extends ContentProvider {
        static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
        private static final int PENDING = 190, RUNNING = 192, PAUSED = 193, SUCCESS = 200,
                HTTP_DATA_ERROR = 495;
        private final Handler main = new Handler(Looper.getMainLooper());
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The columns that DownloadManager.query asks for, and the deleted flag that it filters on.
            db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " local_filename TEXT, mediaprovider_uri TEXT, destination INTEGER, title TEXT,"
                    + " description TEXT, uri TEXT, status INTEGER, hint TEXT, media_type TEXT,"
                    + " total_size INTEGER, last_modified_timestamp INTEGER, bytes_so_far INTEGER,"
                    + " allow_write INTEGER, local_uri TEXT, reason INTEGER, deleted INTEGER DEFAULT 0)");
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues request) {
            String url = request.getAsString("uri");
            File file = new File(Uri.parse(request.getAsString("hint")).getPath());
            ContentValues row = new ContentValues();
            row.put("uri", url);
            row.put("title", request.getAsString("title"));
            row.put("description", request.getAsString("description"));
            row.put("media_type", request.getAsString("mimetype"));
            row.put("status", PENDING);
            row.put("total_size", -1);
            row.put("bytes_so_far", 0);
            long id = db.insert("downloads", null, row);
            Thread worker = new Thread(() -> fetch(id, url, file));
            worker.setDaemon(true);
            worker.start();
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return db.query("downloads", projection, selection, selectionArgs, null, null, null);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("downloads", values, "_id = ?", new String[] {uri.getLastPathSegment()});
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("downloads", selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private void fetch(long id, String url, File file) {
            int status = HTTP_DATA_ERROR;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                if (code >= 400) {
                    status = code;
                } else {
                    file.getParentFile().mkdirs();
                    try (InputStream in = connection.getInputStream();
                            OutputStream out = new FileOutputStream(file)) {
                        report(id, "total_size", connection.getContentLengthLong());
                        report(id, "status", RUNNING);
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            long now;
                            while ((now = status(id)) == PAUSED) {
                                Thread.sleep(10);
                            }
                            if (now < 0) {
                                file.delete();
                                return;
                            }
                            out.write(buffer, 0, n);
                            report(id, "bytes_so_far", done += n);
                        }
                    }
                    status = SUCCESS;
                }
            } catch (IOException | InterruptedException e) {
                status = HTTP_DATA_ERROR;
            }
            if (report(id, "status", status)) {
                main.post(() -> getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
            }
        }

        /** Stores one value of the row and notifies its URI; false when the row was removed. */
        private boolean report(long id, String column, long value) {
            ContentValues values = new ContentValues();
            values.put(column, value);
            values.put("last_modified_timestamp", System.currentTimeMillis());
            boolean kept = db.update("downloads", values, "_id = ?", new String[] {String.valueOf(id)}) > 0;
            Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
            main.post(() -> getContext().getContentResolver().notifyChange(row, null));
            return kept;
        }

        /** The raw status of the row, or -1 once it was removed. */
        private long status(long id) {
            try (Cursor cursor = db.query("downloads", new String[] {"status"}, "_id = ?",
                    new String[] {String.valueOf(id)}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getLong(0) : -1;
            }
        }
    }
}
