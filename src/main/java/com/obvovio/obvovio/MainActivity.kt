/*
 * Collects the files and links that other apps share with or open in this activity, and hands them
 * to the Flutter side over a method channel. onCreate and onNewIntent pass each incoming intent to
 * handleIntent, which adds resolved file paths or https links to a shared buffer and records the
 * intent's MIME type. A later "getSharedData" call returns the buffer as a JSON string and then
 * empties it, so items build up across intents until Dart reads them. The same channel also
 * reports external storage directories and opens a folder viewer.
 */
package com.obvovio.obvovio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONArray
import org.json.JSONObject

class MainActivity: FlutterActivity() {

    /**
     * Paths and links from every handled intent since the last "getSharedData" call; duplicates
     * are kept.
     */
    private val sharedItems = ArrayList<String>()
    /**
     * MIME type from the most recent intent that carried one; an intent without a type leaves the
     * earlier value in place.
     */
    private var sharedType = ""

    /**
     * Must match the channel name that the Dart code uses.
     */
    private val channelName = "app.channel.shared.data"

    /**
     * Chooses the extras to read by action; local URIs become paths through UriPathResolver, which
     * may copy the content into the cache.
     */
    private fun handleIntent(intent: Intent) {
        var action = intent.action

        var givenType = intent.type
        // The type is stored before the action is checked, so an intent with any other action
        // still replaces sharedType.
        if(givenType != null){
            sharedType = givenType
        }
        Log.i("kir","In on send intent")

        if(action == Intent.ACTION_VIEW){
            Log.i("kir","Inside on send intent")
            val data: Uri? = intent.data

            // An https link is kept as given; any other viewed URI is resolved to a path and
            // dropped if that gives null.
            if(data.toString().startsWith("https")){
                sharedItems.add(data.toString())
            }
            else if(data != null){
                val uri = UriPathResolver.getPathFromUri(context,data)
                if(uri !=null){
                    sharedItems.add(uri)
                }
            }

        }

        else if(action == Intent.ACTION_SEND_MULTIPLE){
            val receivedData = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            // Each streamed URI is resolved on its own and failures are skipped, so fewer paths
            // than shared items can be added.
            for (data in receivedData) {
                val uri = UriPathResolver.getPathFromUri(context,data)
                if(uri !=null){
                    sharedItems.add(uri)
                }
            }

        }
        else if(action == Intent.ACTION_SEND){
            print("Intent ${intent.type}")
            // Reads sharedType, which for an untyped intent may still hold an earlier intent's
            // type; a stream extra takes priority over plain text.
            if(sharedType.startsWith("text/")) {
                if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                    print("In extra stream")
                    var uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { UriPathResolver.getPathFromUri(context, it) }
                    if (uri != null) {
                        sharedItems.add(uri)
                    }
                } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                    Log.i("kir", "In extra text")
                    sharedItems.add(intent.getStringExtra(Intent.EXTRA_TEXT))
                }
            }
            else{
                // Non-text types look only at the stream extra.
                var uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { UriPathResolver.getPathFromUri(context, it) }
                if (uri != null) {
                    sharedItems.add(uri)
                }
            }

        }
    }

    /**
     * Returns 1 after starting an activity that can show the location as a folder, or 0 when none
     * resolves, so Dart receives an int.
     */
    fun openFolder(location: String):Int {
        val selectedUri = Uri.parse(location)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(selectedUri, "resource/folder")
        return if (intent.resolveActivityInfo(packageManager, 0) != null) {
            startActivity(intent)
            1
        } else {
            0
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        Log.i("kir","In configure flutter engine")

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        ).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method.contentEquals("getSharedData")) {
                Log.i("kir", "In getSharedData");
                // Sends a string such as
                // {"path":["/storage/emulated/0/a.jpg"],"type":"image/jpeg"}; clearing afterwards
                // delivers each item once.
                result.success(JSONObject()
                    .put("path", JSONArray(sharedItems))
                    .put("type", sharedType).toString())
                sharedItems.clear()
                sharedType=""
            }

            if(call.method.contentEquals("getExternalStorageRoot")){
                result.success(Environment.getExternalStorageDirectory().toString())
            }

            if(call.method.contentEquals("getExternalStoragePublicDirectory")){
                // The "type" argument is passed to Environment as the directory type, for example
                // "Download".
                result.success(Environment.getExternalStoragePublicDirectory(call.argument<String>("type")).toString())
            }

            if(call.method.contentEquals("viewFolder")){
                // The arguments are turned into a string, and openFolder parses that string as a
                // Uri.
                val location = call.arguments.toString()
                result.success(openFolder(location))
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("kir","In on create")

        val intent = getIntent()
        // The launch intent is handled here; intents sent later to the running activity go through
        // onNewIntent and add to the same buffer.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i("kir","In on new intent")
        handleIntent(intent)
    }


}
