/*
 * Opens one HTTP connection per url and reads the multipart body itself. readHeaderLine splits
 * header lines off the raw stream, and the Content-Length header says how many JPEG bytes follow.
 * Each decoded image replaces the frame state that Image draws. The boundary string is never
 * parsed; parts are found only through their headers.
 */
package xyz.ralrilia.regulib.compose.components

import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plays the MJPEG stream at url (HTTP, multipart/x-mixed-replace of JPEG parts): each frame is
 * decoded as it arrives and shown scaled to fit. Reading stops when this leaves composition.
 */
@Composable
fun MjpegView(modifier: Modifier, url: String) {
    // Keyed on url, so a new stream never shows the previous stream's last frame.
    var frame by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) {
        withContext(Dispatchers.IO) {
            val connection = URL(url).openConnection() as HttpURLConnection
            // A read that waits longer than 5 s throws SocketTimeoutException, an IOException,
            // which ends the stream below.
            connection.readTimeout = 5000
            try {
                val input = DataInputStream(BufferedInputStream(connection.inputStream))
                // Cancellation is noticed only here, between parts, or when a blocked read times
                // out.
                while (isActive) {
                    // a part's headers give its Content-Length; the JPEG follows the blank line
                    var length = -1
                    // After a JPEG the stream holds a bare CRLF, then --frame, Content-Type,
                    // Content-Length and an empty line. The first empty line is skipped because
                    // length is still -1, and the second one ends the headers.
                    while (true) {
                        // The end of the stream stops playback without an error; the last frame
                        // stays shown.
                        val line = input.readHeaderLine() ?: return@withContext
                        if (line.startsWith("Content-Length:", ignoreCase = true)) {
                            length = line.substringAfter(':').trim().toInt()
                        } else if (line.isEmpty() && length >= 0) {
                            break
                        }
                    }
                    // readFully reads exactly length bytes and throws EOFException if the stream
                    // ends first.
                    val jpeg = ByteArray(length).also { input.readFully(it) }
                    // Data that does not decode leaves the previous frame on screen.
                    BitmapFactory.decodeByteArray(jpeg, 0, length)?.let { frame = it.asImageBitmap() }
                }
            } catch (e: IOException) {
                Log.w("MjpegView", "Stream $url ended", e)
            } finally {
                connection.disconnect()
            }
        }
    }
    // Nothing is drawn until the first frame decodes.
    frame?.let { Image(it, contentDescription = url, modifier = modifier, contentScale = ContentScale.Fit) }
}

/**
 * Reads one byte at a time so that no byte past the newline is consumed, since the JPEG starts
 * right after the header block. Each byte maps to one char, and a trailing CR is dropped. A
 * partial line at end of stream gives null.
 */
private fun InputStream.readHeaderLine(): String? {
    val line = StringBuilder()
    while (true) {
        when (val byte = read()) {
            -1 -> return null
            '\n'.code -> return line.trimEnd('\r').toString()
            else -> line.append(byte.toChar())
        }
    }
}
