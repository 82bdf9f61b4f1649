package okio

import android.net.wifi.WifiManager
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.concurrent.CompletableFuture

/** Static helpers that wrap casts, lookups and constructors of platform classes. */
object `NioSystemFileSystem$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic
  fun m(obj: Any?): WifiManager.LocalOnlyHotspotCallback? {
    // Null passes through; any other non-callback object throws ClassCastException.
    return obj as WifiManager.LocalOnlyHotspotCallback?
  }

  @JvmStatic
  fun m(ctorCache: ClassValue<*>, cls: Class<*>): Any? {
    return ctorCache.get(cls)
  }

  @JvmStatic
  fun m(str: String?, str2: String?, str3: String?): FileSystemException {
    // Arguments go to file, other file and reason, in that order; any may be null.
    return FileSystemException(str, str2, str3)
  }

  @JvmStatic
  fun m_2(str: String?, str2: String?, str3: String?): NoSuchFileException {
    return NoSuchFileException(str, str2, str3)
  }

  @JvmStatic
  fun m(): CompletableFuture<Any?> {
    // Returns an incomplete future for the caller to complete.
    return CompletableFuture<Any?>()
  }

  @JvmStatic
  fun m_3() {
  }
}
