/*
 * Turns a content or document Uri into a file-system path string. getPathFromUri chooses a lookup
 * from the URI's authority: external storage ids are mapped straight to paths, while Downloads,
 * media and plain content URIs go through queryDataColumn. For a URI with an authority,
 * queryDataColumn copies the content into the app's cache directory and returns the copy's path,
 * naming it from the provider's display name through cacheFileFor or from the MIME type. A URI
 * without an authority is instead looked up in the provider's "_data" column.
 */
package com.obvovio.obvovio

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.Date

object UriPathResolver {

    /**
     * Returns null for media document types other than image, video or audio; document URIs from
     * other providers and non-content schemes fall through to uri.path.
     */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        // DocumentProvider
        // ExternalStorageProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {

            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as "primary:DCIM/a.jpg" splits into ["primary", "DCIM/a.jpg"]
                // and gives "<external storage dir>/DCIM/a.jpg".
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                if ("primary".equals(type, ignoreCase = true)) {
                    return "${Environment.getExternalStorageDirectory()}/${split[1]}"
                } else {
                    // Volumes other than primary are resolved by copying through queryDataColumn.
                    return queryDataColumn(context, uri, null, null)
                }
            } else if (isDownloadsDocument(uri)) {
                // DownloadsProvider
                return try {
                    // The id is parsed as a number for the public downloads table; a non-numeric
                    // id throws and the original document URI is queried instead.
                    val id = DocumentsContract.getDocumentId(uri)
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        java.lang.Long.valueOf(id))
                    queryDataColumn(context, contentUri, null, null)
                } catch (e: Exception) {
                    queryDataColumn(context, uri, null, null)
                }

            } else if (isMediaDocument(uri)) {
                // MediaProvider
                val docId: String = DocumentsContract.getDocumentId(uri)
                // An id such as "image:42" selects the Images collection and sets the selection
                // argument to "42".
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                val contentUri = when (type) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> return null
                }

                val selection = "_id=?"
                val selectionArgs = arrayOf<String>(split[1])

                return queryDataColumn(context, contentUri, selection, selectionArgs)
            }


        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            return queryDataColumn(context, uri, null, null)
        }
        return uri.path
    }
    /**
     * Has two ways to get a result: copy the content into the cache when the URI has an authority,
     * otherwise read the "_data" column.
     */
    private fun queryDataColumn(context: Context,
                        uri: Uri,
                        selection: String?,
                        selectionArgs: Array<String>?): String? {

        val fileUri: Uri
        if(uri.authority != null) {
            Log.i("ki","inside uri authority")
            // A selection names one row of a table ("_id=?"), and the copy reads that row.
            fileUri = if (selectionArgs == null) uri else ContentUris.withAppendedId(uri, selectionArgs[0].toLong())
            // Stays null until a usable display name has been found.
            var file: File? = null
            val projection: Array<String> = arrayOf(
                MediaStore.Images.Media.DISPLAY_NAME
            )
            var retCursor: Cursor? = null

            // Any exception during the query is logged and swallowed, and the file name is then
            // generated from the MIME type.
            try{
                retCursor = context.contentResolver.query(
                    fileUri, projection, selection, selectionArgs, null
                )
                if (retCursor != null) {
                    if (retCursor.moveToFirst()) {
                        val fileName =
                            retCursor.getString(retCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                        Log.i("FileDirectory", "File name: ${fileName}")
                        // cacheFileFor returns null for names it rejects, which also leads to the
                        // generated name.
                        file = cacheFileFor(context, fileName)
                    }
                }
                retCursor?.close()
            }
            catch (e:Exception){
                Log.i("kir","Exception haha")
                retCursor?.close()
            }
            Log.i("ki", "inside uri authority2")
            // When no usable name exists, the name is built from the MIME type, e.g. image/png
            // gives "IMG_<epoch millis>.png"; a type with no known extension gives no extension.
            if(file==null) {
                val mimeType: String? = context.contentResolver.getType(fileUri)
                val type = mimeType?:""
                val fileType =
                    if (type.startsWith("image")) "IMG" else if (type.startsWith("video")) "VID" else "FILE"
                val extension: String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
                file = File(
                    context.cacheDir,
                    fileType + "_" + Date().getTime() + (if (extension != null) ".$extension" else "")
                )
            }
            // The copy overwrites an existing cache file of the same name; if no stream can be
            // opened, nothing is copied but the path is still returned.
            val inputStream = context.contentResolver.openInputStream(fileUri)
            inputStream?.use { input ->
                FileOutputStream(file).use {
                    input.copyTo(it)
                }
            }
            return file.path

        }
        else{
            Log.i("ki","outside uri authority")
            val column = "_data"
            val projection = arrayOf(column)
            // Reads only the first matching row and returns null when the query gives no cursor or
            // no rows.
            context.contentResolver.query(uri, projection, selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(columnIndex)
                }
            }
            return null
        }

    }

    /**
     * Keeps only the last path segment of the display name, so "../x/photo.jpg" becomes
     * "photo.jpg"; the canonical parent check then confirms that the file lies directly in the
     * cache directory.
     */
    private fun cacheFileFor(context: Context, displayName: String?): File? {
        if (displayName == null) return null
        val name = File(displayName).name
        if (name.isEmpty() || name == "." || name == "..") return null
        val candidate = File(context.cacheDir, name)
        val base = context.cacheDir.canonicalFile
        return if (candidate.canonicalFile.parentFile == base) candidate else null
    }

    fun isDownloadsDocument(uri: Uri): Boolean {
        // The authority checks compare exact strings, case included.
        return "com.android.providers.downloads.documents" == uri.authority
    }


    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }



    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
