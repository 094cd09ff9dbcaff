/*
 * Stand-in for androidx.core's FileProvider (androidx is not on Maven Central): maps a file under one
 * of the provider's configured roots to a content URI. Only the root kinds of res/xml/file_paths.xml.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for authority " + authority);
        String path;
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            path = file.getCanonicalPath();
            for (int t = xml.next(); t != XmlPullParser.END_DOCUMENT; t = xml.next()) {
                if (t != XmlPullParser.START_TAG) continue;
                File root = "external-files-path".equals(xml.getName()) ? context.getExternalFilesDir(null)
                    : "cache-path".equals(xml.getName()) ? context.getCacheDir() : null;
                String prefix = root == null ? null : root.getCanonicalPath() + "/";
                if (prefix != null && path.startsWith(prefix)) {
                    return Uri.parse("content://" + authority + "/" + Uri.encode(xml.getAttributeValue(null, "name"))
                        + "/" + Uri.encode(path.substring(prefix.length()), "/"));
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("File is outside the provider's configured paths: " + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Null here; androidx's FileProvider returns a cursor with the file's display name and
        // size.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Null here; the library gives a MIME type from the file extension.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Null here; the library throws UnsupportedOperationException, as it does for update.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
