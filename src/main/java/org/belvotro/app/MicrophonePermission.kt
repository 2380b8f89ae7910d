package org.belvotro.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether the app currently holds the RECORD_AUDIO runtime permission.
 */
fun hasMicrophonePermission(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
