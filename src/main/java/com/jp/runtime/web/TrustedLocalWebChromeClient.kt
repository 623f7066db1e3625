package com.jp.runtime.web

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.content.ContextCompat

internal class TrustedLocalWebChromeClient(
  private val runtime: TrustedLocalWebRuntime,
) : WebChromeClient() {
  /**
   * Handling is posted to mainHandler, so the decision runs after this callback returns, on that
   * handler's thread.
   */
  override fun onPermissionRequest(request: PermissionRequest) {
    runtime.mainHandler.post { handlePermissionRequest(request, runtime) }
  }

  override fun onPermissionRequestCanceled(request: PermissionRequest) {
    // Identity check: cancelling an older, already-replaced request leaves the current pending one
    // in place.
    if (runtime.pendingCameraRequest === request) {
      runtime.pendingCameraRequest = null
    }
  }

  private companion object {
    // Grants camera capture only to the bundled runtime origin; a newer request replaces and denies the pending one.
    fun handlePermissionRequest(request: PermissionRequest, runtime: TrustedLocalWebRuntime) {
      val requestsCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
      val trustedOrigin =
        request.origin.scheme == "https" &&
          request.origin.host == "appassets.androidplatform.net"
      val activity = runtime.activity
      val requestSystemPermission = runtime.requestCameraPermission
      // Any missing piece denies at once, and nothing is left pending.
      if (!requestsCamera || !trustedOrigin || activity == null || requestSystemPermission == null) {
        request.deny()
        return
      }
      val alreadyGranted =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
          PackageManager.PERMISSION_GRANTED
      if (alreadyGranted) {
        // Only video capture is granted, even when audio was requested as well.
        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
      } else {
        runtime.pendingCameraRequest?.deny()
        runtime.pendingCameraRequest = request
        requestSystemPermission(Manifest.permission.CAMERA)
      }
    }
  }
}
