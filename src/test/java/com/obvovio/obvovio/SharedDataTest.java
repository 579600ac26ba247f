/*
 * Tests the activity's "app.channel.shared.data" channel. getSharedData replies a JSON string
 * holding the queued paths and the MIME type of the intents received, and empties the queue once
 * read. The other methods report storage folders or start a folder viewer. Each test launches the
 * activity Android would pick for its intent and calls it through Start.send.
 */
package com.obvovio.obvovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SharedDataTest {

  private static final String CHANNEL = "app.channel.shared.data";

  private static Intent intent(String action, String type) {
    Intent intent = new Intent(action);
    intent.setType(type);
    return intent;
  }

  private static Object call(Activity activity, String method, Object arguments) {
    return Start.send(activity, CHANNEL, method, arguments);
  }

  /**
   * Turns the reply into "paths type". join quotes each string, and org.json's "\/" escapes are
   * turned back into "/". So a path list ["\/sdcard\/a.png"] with type "image\/png" gives the
   * quoted /sdcard/a.png followed by " image/png".
   */
  private static String sharedData(Activity activity) throws Exception {
    JSONObject reply = new JSONObject((String) call(activity, "getSharedData", null));
    return reply.getJSONArray("path").join(",").replace("\\/", "/") + " " + reply.getString("type");
  }

  @Test
  public void sharedTextIsRepliedOnceThenEmptied() throws Exception {
    Intent send = intent(Intent.ACTION_SEND, "text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
    Activity activity = Start.launch(send).get();

    // The raw reply keeps org.json's "\/" escapes. When only EXTRA_TEXT is sent, the text itself
    // is the single path.
    assertEquals("{\"path\":[\"hello\"],\"type\":\"text\\/plain\"}",
        call(activity, "getSharedData", null));
    // A second read gets an empty list and an empty type, so the shared data is handed out once.
    assertEquals("{\"path\":[],\"type\":\"\"}", call(activity, "getSharedData", null));
  }

  @Test
  public void viewedLinkStaysAndLaterIntentsAddToTheQueue() throws Exception {
    ActivityController<? extends Activity> controller =
        Start.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a?b=1")));
    Intent view = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(Uri.parse("file:///sdcard/a.pdf"), "application/pdf");
    // newIntent delivers a second intent to the running activity. Its file path is added after the
    // link, which stays whole, and the type replied is the later intent's.
    controller.newIntent(view);

    assertEquals("\"https://example.com/a?b=1\",\"/sdcard/a.pdf\" application/pdf",
        sharedData(controller.get()));
  }

  @Test
  public void sendTakesTheStreamAndSendMultipleEveryStream() throws Exception {
    Intent text = intent(Intent.ACTION_SEND, "text/plain")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/notes.txt"))
        .putExtra(Intent.EXTRA_TEXT, "ignored");
    // When a SEND carries both a stream and text, only the stream's path is replied.
    assertEquals("\"/sdcard/notes.txt\" text/plain", sharedData(Start.launch(text).get()));

    Intent image = intent(Intent.ACTION_SEND, "image/png")
        .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.png"));
    assertEquals("\"/sdcard/a.png\" image/png", sharedData(Start.launch(image).get()));

    // SEND_MULTIPLE gives every stream's path, in list order, under one type.
    Intent multiple = intent(Intent.ACTION_SEND_MULTIPLE, "*/*").putParcelableArrayListExtra(
        Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
            Uri.parse("file:///sdcard/a.png"), Uri.parse("file:///sdcard/b.doc"))));
    assertEquals("\"/sdcard/a.png\",\"/sdcard/b.doc\" */*",
        sharedData(Start.launch(multiple).get()));
  }

  @Test
  public void externalStorageRootIsReplied() throws Exception {
    Activity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();

    assertEquals(Environment.getExternalStorageDirectory().toString(),
        call(activity, "getExternalStorageRoot", null));
  }

  @Test
  public void externalStoragePublicDirectoryOfTheGivenType() throws Exception {
    Activity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();

    assertEquals(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString(),
        call(activity, "getExternalStoragePublicDirectory",
            Collections.singletonMap("type", Environment.DIRECTORY_DOWNLOADS)));
  }

  @Test
  public void viewFolderStartsAnAppThatViewsFolders() throws Exception {
    Activity activity = Start.launch(new Intent(Intent.ACTION_MAIN)).get();
    // The argument is a bare path string. When no activity views "resource/folder", the reply is 0
    // and nothing starts.
    assertEquals(0, call(activity, "viewFolder", "/sdcard/Download"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    ComponentName files = new ComponentName("com.example.files", "com.example.files.Browse");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addActivityIfNotPresent(files);
    // Implicit starts only match filters that list CATEGORY_DEFAULT, so the filter needs it
    // besides the VIEW action and the data type.
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType("resource/folder");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addIntentFilterForActivity(files, filter);

    assertEquals(1, call(activity, "viewFolder", "/sdcard/Download"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    // The started intent carries the path, with no scheme, as its data and "resource/folder" as
    // its type.
    assertEquals("/sdcard/Download resource/folder", started.getData() + " " + started.getType());
  }
}
