/*
 * Tests UriPathResolver.getPathFromUri on Android's document-provider URI forms and on plain
 * content and file URIs. A FakeProvider answers under each authority, and each file it opens holds
 * the URI it was opened by. A copied file therefore shows which URI the resolver actually read.
 * Primary-storage documents and file URIs resolve straight to a path, while other content is
 * copied into the cache folder under a name taken from the provider.
 */
package com.obvovio.obvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriPathResolverTest {

  /** Another app's provider: one row with its display name; a file holds the URI it was opened by. */
  public static class FakeProvider extends ContentProvider {
    /**
     * Set by the tests after setup: the name the single row reports, the MIME type getType
     * returns, and whether only row URIs can be opened.
     */
    String displayName;
    String type;
    boolean rowsOnly;

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
        String sortOrder) {
      // Projection, selection and sort order are ignored. The cursor has only DISPLAY_NAME, with
      // no rows when displayName is null.
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
      if (displayName != null) {
        cursor.addRow(new Object[] {displayName});
      }
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return type;
    }

    /** Like Android's media store when rowsOnly: a table URI can't be opened, only its rows. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      if (rowsOnly && !uri.getLastPathSegment().matches("\\d+")) {
        throw new FileNotFoundException("No file at " + uri);
      }
      try {
        File file = File.createTempFile("provided", null);
        // Each open makes a new temp file whose content is the URI string, which cached() compares
        // against.
        Files.write(file.toPath(), uri.toString().getBytes(StandardCharsets.UTF_8));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (IOException e) {
        // openFile may only throw FileNotFoundException, so a temp-file failure is rethrown as
        // one.
        throw new FileNotFoundException(e.toString());
      }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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

  private static final String EXTERNAL = "com.android.externalstorage.documents";
  private static final String DOWNLOADS = "com.android.providers.downloads.documents";
  private static final String MEDIA = "com.android.providers.media.documents";

  private final Context context = RuntimeEnvironment.getApplication();
  private FakeProvider external;
  private FakeProvider app;

  private FakeProvider provider(String authority, String displayName) {
    FakeProvider provider = Robolectric.setupContentProvider(FakeProvider.class, authority);
    provider.displayName = displayName;
    return provider;
  }

  @Before
  public void registerProviders() {
    // Lists each authority as a handler of DocumentsContract.PROVIDER_INTERFACE. This is what
    // Android's DocumentsContract.isDocumentUri checks before it treats a URI under that authority
    // as a document.
    for (String authority : new String[] {EXTERNAL, DOWNLOADS, MEDIA}) {
      ResolveInfo info = new ResolveInfo();
      info.providerInfo = new ProviderInfo();
      info.providerInfo.authority = authority;
      shadowOf(context.getPackageManager())
          .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
    }
    external = provider(EXTERNAL, "card.txt");
    provider(DOWNLOADS, "doc.txt");
    // The "downloads" and "media" authorities serve the URIs the resolver builds from download and
    // media document ids. The app provider starts with no row.
    provider("downloads", "download.txt");
    provider("media", "media.bin").rowsOnly = true;
    app = provider("com.example.app", null);
  }

  private String resolve(Uri uri) {
    return UriPathResolver.INSTANCE.getPathFromUri(context, uri);
  }

  /** The copy's path under the cache folder, checked to hold what the named URI serves. */
  private String cached(String path, String copiedFrom) throws IOException {
    assertEquals(copiedFrom, new String(Files.readAllBytes(new File(path).toPath()),
        StandardCharsets.UTF_8));
    assertEquals(context.getCacheDir(), new File(path).getParentFile());
    return new File(path).getName();
  }

  @Test
  public void sharedContentIsCopiedIntoTheCache() throws Exception {
    app.displayName = "report.pdf";
    Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.app/files/9"));
    Activity activity = Start.launch(send).get();

    JSONObject reply = new JSONObject(
        (String) Start.send(activity, "app.channel.shared.data", "getSharedData", null));
    // The shared content URI is replied as the path of a cache copy named from the provider's
    // display name.
    String path = reply.getJSONArray("path").getString(0);
    assertEquals("report.pdf", cached(path, "content://com.example.app/files/9"));
  }

  @Test
  public void externalStorageDocuments() throws Exception {
    // A "primary:" id maps onto the external storage folder, with no copy.
    assertEquals(Environment.getExternalStorageDirectory() + "/Download/a.pdf",
        resolve(DocumentsContract.buildDocumentUri(EXTERNAL, "primary:Download/a.pdf")));

    // An id on any other volume is copied from the document URI itself and named by that provider.
    Uri card = DocumentsContract.buildDocumentUri(EXTERNAL, "1A2B-3C4D:a.txt");
    assertEquals("card.txt", cached(resolve(card), card.toString()));
  }

  @Test
  public void downloadsDocuments() throws Exception {
    assertEquals("download.txt", cached(resolve(DocumentsContract.buildDocumentUri(DOWNLOADS, "42")),
        "content://downloads/public_downloads/42"));

    Uri raw = DocumentsContract.buildDocumentUri(DOWNLOADS, "raw:/storage/a.txt");
    assertEquals("doc.txt", cached(resolve(raw), raw.toString()));
  }

  @Test
  public void mediaDocumentsAreCopiedFromTheirRow() throws Exception {
    // The image, video and audio ids map to the row URI of the matching media table. rowsOnly
    // makes a table URI fail, so the copy must come from the row. A document id resolves to null.
    assertEquals("media.bin", cached(resolve(DocumentsContract.buildDocumentUri(MEDIA, "image:7")),
        "content://media/external/images/media/7"));
    cached(resolve(DocumentsContract.buildDocumentUri(MEDIA, "video:8")),
        "content://media/external/video/media/8");
    cached(resolve(DocumentsContract.buildDocumentUri(MEDIA, "audio:9")),
        "content://media/external/audio/media/9");

    assertNull(resolve(DocumentsContract.buildDocumentUri(MEDIA, "document:3")));
  }

  @Test
  public void otherContentIsNamedByItsLastSegmentOrByItsType() throws Exception {
    Uri uri = Uri.parse("content://com.example.app/files/9");
    // Only the last segment of the display name is used, so "../../x.txt" becomes x.txt and the
    // copy stays in the cache folder.
    app.displayName = "../../x.txt";
    assertEquals("x.txt", cached(resolve(uri), uri.toString()));

    // With no row to name it, the copy is named IMG_ plus digits, with the extension taken from
    // the MIME type.
    app.displayName = null;
    app.type = "image/png";
    assertTrue(cached(resolve(uri), uri.toString()).matches("IMG_\\d+\\.png"));
  }

  @Test
  public void fileUrisGiveTheirPath() {
    // A file URI gives its decoded path, with %20 becoming a space.
    assertEquals("/sdcard/Download/a b.pdf", resolve(Uri.parse("file:///sdcard/Download/a%20b.pdf")));
  }
}
