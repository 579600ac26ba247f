package com.obvovio.obvovio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the Dart side. It builds an intent from the system properties action, type,
 * data, stream (URIs joined by commas) and text, lets Android pick the activity, then sends each
 * call of the JSON array in "calls" ([channel, method, arguments]) and prints the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** A reply as Dart sees it: the value, or NOT_IMPLEMENTED. */
  public static final String NOT_IMPLEMENTED = "not implemented";

  @Test
  public void run() throws Exception {
    // With no properties set the app starts as from the launcher.
    Intent intent = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
    String data = System.getProperty("data");
    intent.setDataAndType(data == null ? null : Uri.parse(data), System.getProperty("type"));
    String stream = System.getProperty("stream");
    if (stream != null) {
      ArrayList<Uri> uris = new ArrayList<>();
      // Split on every comma, so one URI that holds a comma becomes two.
      for (String uri : stream.split(",")) {
        uris.add(Uri.parse(uri));
      }
      if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      } else {
        // For anything but a multiple send only the first URI is used; the rest are dropped.
        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
      }
    }
    if (System.getProperty("text") != null) {
      intent.putExtra(Intent.EXTRA_TEXT, System.getProperty("text"));
    }
    Activity activity = launch(intent).get();
    // With no calls given, nothing is sent and only the blank line prints.
    JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
    System.out.println();
    for (int i = 0; i < calls.length(); i++) {
      JSONArray call = calls.getJSONArray(i);
      // A missing third element gives null; a JSON object becomes a Map because
      // MethodCall.argument reads only maps.
      Object arguments = call.opt(2);
      if (arguments instanceof JSONObject) {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) arguments).keys(); keys.hasNext(); ) {
          String key = keys.next();
          map.put(key, ((JSONObject) arguments).get(key));
        }
        arguments = map;
      }
      Object reply = send(activity, call.getString(0), call.getString(1), arguments);
      // org.json writes "/" as "\/"; Dart's jsonDecode reads both as "/".
      System.out.println(call.getString(1) + " -> " + String.valueOf(reply).replace("\\/", "/"));
    }
  }

  /** Starts the activity that the package manager picks for the intent, as Android would. */
  public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
    // Android's own resolution, so the activity chosen matches the manifest's intent filters.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, 0);
    if (info == null) {
      throw new IllegalStateException("No activity handles " + intent);
    }
    Class<? extends Activity> activity =
        Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    // setup runs create, start and resume, so the engine and its plugins exist before any call.
    return Robolectric.buildActivity(activity, intent).setup();
  }

  /** Sends a method call over the activity's engine and returns the reply. */
  public static Object send(Activity activity, String channel, String method, Object arguments) {
    // An array so the callback can store the reply; only a reply given before send returns is
    // seen.
    Object[] reply = {null};
    ((FlutterActivity) activity).getFlutterEngine().getDartExecutor().getBinaryMessenger().send(
        channel, new MethodCall(method, arguments), new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            reply[0] = result;
          }

          @Override
          public void notImplemented() {
            reply[0] = NOT_IMPLEMENTED;
          }
        });
    return reply[0];
  }
}
