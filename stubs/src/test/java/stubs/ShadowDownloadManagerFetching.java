/*
 * Stands in for the host's DownloadManager under Robolectric, whose own shadow only records the
 * requests: enqueue fetches the request's URL (through this JVM's proxy settings, see
 * StubServer.useAsProxy) into the request's destination before it returns, query reports the real
 * status, reason, sizes and local uri, remove deletes the downloaded file, and
 * ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID is posted to the main looper when the download
 * ends, as the system sends it. Registered in src/test/resources/robolectric.properties (shadows=).
 */
package stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves DownloadManager calls under Robolectric. enqueue records each download in a shared map
 * and fetches it, query reads from that map, and remove deletes entries from it. Unlike
 * DownloadManager, which returns from enqueue at once and downloads in a system service, enqueue
 * here blocks until the whole fetch has ended or failed.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManagerFetching extends ShadowDownloadManager {

    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP};
    private static final Map<Long, Download> downloads = new LinkedHashMap<>();

    private static final class Download {
        CharSequence title;
        Uri uri;
        File file;
        String mediaType;
        int status = DownloadManager.STATUS_RUNNING;
        int reason;
        long total = -1, soFar, modified;
    }

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        synchronized (downloads) {
            downloads.clear();
        }
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        final long id = super.enqueue(request);
        ShadowRequest r = Shadow.extract(request);
        final Context app = RuntimeEnvironment.getApplication();
        Download d = new Download();
        d.title = r.getTitle();
        d.uri = r.getUri();
        d.file = r.getDestination() != null ? new File(r.getDestination().getPath()) : new File(app.getCacheDir(), "download-" + id);
        synchronized (downloads) {
            downloads.put(id, d);
        }
        fetch(d, r);
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName())));
        return id;
    }

    private static void fetch(Download d, ShadowRequest r) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(d.uri.toString()).openConnection();
            for (Pair<String, String> header : r.getRequestHeaders()) c.addRequestProperty(header.first, header.second);
            int code = c.getResponseCode();
            if (code >= 400) {
                finish(d, DownloadManager.STATUS_FAILED, code);
                return;
            }
            d.total = c.getContentLengthLong();
            d.mediaType = c.getContentType();
            d.file.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(d.file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; d.soFar += n) out.write(buffer, 0, n);
            }
            if (d.total < 0) d.total = d.soFar;
            finish(d, DownloadManager.STATUS_SUCCESSFUL, 0);
        } catch (IOException e) {
            d.file.delete();
            finish(d, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
        }
    }

    private static void finish(Download d, int status, int reason) {
        d.status = status;
        d.reason = reason;
        d.modified = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Only the query's ids filter rows. A status filter set with setFilterByStatus is ignored
        // here, although DownloadManager applies it.
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (downloads) {
            for (Map.Entry<Long, Download> e : downloads.entrySet()) {
                if (ids != null && !contains(ids, e.getKey())) continue;
                Download d = e.getValue();
                String local = d.status == DownloadManager.STATUS_SUCCESSFUL ? Uri.fromFile(d.file).toString() : null;
                cursor.addRow(new Object[]{e.getKey(), d.title, d.uri.toString(), local, d.mediaType, d.status, d.reason, d.total,
                        d.soFar, d.modified});
            }
        }
        return cursor;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        super.remove(ids);
        int removed = 0;
        synchronized (downloads) {
            for (long id : ids) {
                Download d = downloads.remove(id);
                if (d != null) {
                    d.file.delete();
                    removed++;
                }
            }
        }
        return removed;
    }

    private static boolean contains(long[] ids, long id) {
        for (long i : ids) if (i == id) return true;
        return false;
    }
}
