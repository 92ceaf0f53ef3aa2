/*
 * Runs MainActivity.showLocation only once both coarse and fine location permissions are held.
 * Without them it either shows the activity's rationale, whose request object can ask again or
 * report a denial, or asks the system directly. The activity must forward
 * onRequestPermissionsResult here to finish the flow, which ends in showLocation,
 * showNeverAskForExternal or showDeniedForExternal.
 */
package com.dratara.dorbero.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ALL")
final class MainActivityPermissionsDispatcher {
  /**
   * Request code shared by both requestPermissions calls here and matched in
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_SHOWLOCATION = 0;

  private static final String[] PERMISSION_SHOWLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  private MainActivityPermissionsDispatcher() {
  }

  static void showLocationWithPermissionCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWLOCATION)) {
      target.showLocation();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWLOCATION)) {
        target.showRationaleForExternal(new MainActivityShowLocationPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, REQUEST_SHOWLOCATION);
      }
    }
  }

  static void onRequestPermissionsResult(MainActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWLOCATION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showLocation();
        } else {
          // After a denial, having no rationale to show means the user chose never to be asked
          // again.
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

  private static final class MainActivityShowLocationPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a rationale left open does not keep a destroyed activity alive; proceed and
     * cancel do nothing once it is gone.
     */
    private final WeakReference<MainActivity> weakTarget;

    private MainActivityShowLocationPermissionRequest(MainActivity target) {
      this.weakTarget = new WeakReference<MainActivity>(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWLOCATION, REQUEST_SHOWLOCATION);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForExternal();
    }
  }
}
