package com.torbevio.cbplayer

import android.content.Context
import com.cbplayer.antenadus.R
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The reseller's panel: its settings (panel.json) and the files and servers that it names. */
object Panel {
    fun url(context: Context): String = context.getString(R.string.panel_url)

    fun load(context: Context) = JSONObject(read(url(context) + "panel.json"))

    /** [path] as the panel gives it, relative to the panel or absolute. */
    fun resolve(context: Context, path: String) = URL(URL(url(context)), path).toString()

    fun open(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
        return connection.inputStream
    }

    fun read(url: String) = open(url).use { it.readBytes().decodeToString() }
}

fun JSONObject.list(key: String): List<String> =
    optJSONArray(key)?.let { array -> List(array.length()) { array.getString(it) } } ?: emptyList()
