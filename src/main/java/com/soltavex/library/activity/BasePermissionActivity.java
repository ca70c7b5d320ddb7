package com.soltavex.library.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltavex.library.R;

public abstract class BasePermissionActivity extends Activity {
    private static final String TAG = BasePermissionActivity.class.getSimpleName();

    public static final int PERMISSION_LOCATION_REQUEST = 1001;

    /** Set when the location request is refused or cancelled, so a resume does not ask again. */
    private boolean locationDenied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before initView, so initView can look up views from it.
        setContentView(getContentView());

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so turning GPS on in settings and returning triggers the
        // permission request, until the user refuses it. While the GPS provider is off, only the
        // toast shows and no permission is requested.
        if(checkAppLocation()){
            if (!locationDenied) {
                getPermission();
            }
        } else {
            Toast.makeText(this, R.string.location_permission_tip, Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkAppLocation() {
        // Only the GPS provider counts; network-based location alone reads as disabled.
        boolean isAppGpsEnable = false;

        final LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnable = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (isGpsEnable) {
            // Open
            isAppGpsEnable = true;
        }

        return isAppGpsEnable;
    }

    private void getPermission() {
        // Only fine location is requested. The answer arrives in onRequestPermissionsResult under
        // PERMISSION_LOCATION_REQUEST.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // No permission

            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_LOCATION_REQUEST);
        } else {
            Log.i(TAG, "getPermission: APP 有定位权限");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_LOCATION_REQUEST) {
            // grantResults is empty when the request is cancelled. A denial or cancel is remembered,
            // so the resume that follows the permission dialog does not ask again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 有权限
                Log.i(TAG, "onRequestPermissionsResult: 请求权限权限OK");
            } else {
                locationDenied = true;
            }
        }
    }

    protected abstract int getContentView();

    protected abstract void initView();
}
