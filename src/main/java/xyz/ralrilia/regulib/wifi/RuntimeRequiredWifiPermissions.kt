/*
 * From Android 13 on, Wi-Fi Direct also needs NEARBY_WIFI_DEVICES; earlier versions need only fine
 * location.
 */
package xyz.ralrilia.regulib.wifi

import android.Manifest
import android.os.Build

/** The permissions that Wi-Fi Direct needs granted at run time. */
val RUNTIME_REQUIRED_WIFI_PERMISSIONS: Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
