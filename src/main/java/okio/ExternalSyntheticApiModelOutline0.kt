/*
 * Wraps single platform operations (a nullable cast, a ClassValue lookup, filesystem exception
 * construction and an empty future) in static methods that share no state and need no call order.
 */
package okio

import android.net.wifi.WifiManager
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CompletableFuture

/** Static helpers that wrap casts, lookups and constructors of platform classes. */
object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun m(callback: Any?): WifiManager.LocalOnlyHotspotCallback? {
    // A null callback casts to null, while a non-null object of another type throws
    // ClassCastException.
    return callback as WifiManager.LocalOnlyHotspotCallback?
  }

  @JvmStatic
  fun m(ctorCache: ClassValue<*>, cls: Class<*>): Any? {
    // ClassValue computes the value for cls on the first lookup and returns that stored value on
    // later lookups.
    return ctorCache.get(cls)
  }

  @JvmStatic
  fun m(file: String?, otherFile: String?, reason: String?): FileSystemException {
    // Any argument may be null.
    return FileSystemException(file, otherFile, reason)
  }

  @JvmStatic
  fun m_2(file: String?, otherFile: String?, reason: String?): NoSuchFileException {
    return NoSuchFileException(file, otherFile, reason)
  }

  @JvmStatic
  fun m(): CompletableFuture<Any?> {
    return CompletableFuture<Any?>()
  }

  @JvmStatic
  fun m_3() {
  }
}
