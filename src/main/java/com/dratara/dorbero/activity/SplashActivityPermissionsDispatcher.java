/*
 * Gates SplashActivity.showLocation behind the coarse and fine location permissions. If both are
 * held, it calls showLocation directly. Otherwise it either hands the activity a PermissionRequest
 * for a rationale or asks the system at once. The system's answer travels from
 * SplashActivity.onRequestPermissionsResult into onRequestPermissionsResult here. That method
 * picks showLocation, showNeverAskForExternal or showDeniedForExternal.
 */
package com.dratara.dorbero.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings({"unused"})
final class SplashActivityPermissionsDispatcher {
  // Links requestPermissions calls to the matching case in onRequestPermissionsResult; changing
  // one without the other stops results from being routed.
  private static final int REQUEST_SHOWLOCATION = 1;

  private static final String[] PERMISSION_SHOWLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private SplashActivityPermissionsDispatcher() {
  }

  static void showLocationWithPermissionCheck(SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWLOCATION)) {
      target.showLocation();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
        // The request object can act on the activity later, after the rationale, through proceed
        // or cancel.
        target.showRationaleForExternal(new SplashActivityShowLocationPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, REQUEST_SHOWLOCATION);
      }
    }
  }

  static void onRequestPermissionsResult(SplashActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWLOCATION:
      // The delayed start happens only when the grant results count as a full grant.
      if (PermissionUtils.verifyPermissions(grantResults)){
        target.showLocation();
      } else {
        // After a denial, a false rationale flag means the system will not show the prompt again,
        // so the user gets the "never ask again" toast.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
            target.showNeverAskForExternal();
          } else {
            target.showDeniedForExternal();
          }
      }
      break;
      default:
      break;
    }
  }

  private static final class SplashActivityShowLocationPermissionRequest implements PermissionRequest {
    /**
     * The weak reference means a pending request does not keep a finished activity in memory.
     */
    private final WeakReference<SplashActivity> weakTarget;

    private SplashActivityShowLocationPermissionRequest(SplashActivity target) {
      this.weakTarget = new WeakReference<SplashActivity>(target);
    }

    @Override
    public void proceed() {
      SplashActivity target = weakTarget.get();
      // If the activity is already collected, proceed does nothing and no prompt appears.
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, REQUEST_SHOWLOCATION);
    }

    @Override
    public void cancel() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      // Cancelling counts as a denial.
      target.showDeniedForExternal();
    }
  }
}
