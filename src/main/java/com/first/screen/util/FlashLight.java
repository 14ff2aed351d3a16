/*
 * Uses the legacy Camera API as a torch: holding an open Camera is the on state, so isWorking
 * reports on exactly while one is held. toggle either stops and releases that camera, or, on a
 * device that reports a flash, opens the default camera, sets torch mode and starts a preview.
 */
package com.first.screen.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

public class FlashLight {

    final private static String TAG = FlashLight.class.getSimpleName();

    /**
     * TorchAndMusicTest expects these strings back as the state broadcasts, so both ends must use
     * the same spelling.
     */
    public static final String ACTION_FLASHLIHGT_ON = "com.first.screen.ACTION_FLASHLIHGT_ON";
    public static final String ACTION_FLASHLIHGT_OFF = "com.first.screen.ACTION_FLASHLIHGT_OFF";

    private Context mContext = null;
    private Camera mCamera = null;

    public FlashLight(Context context) {
        mContext = context;
    }

    public boolean isWorking() {
        return mCamera != null;
    }

    public void toggle() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        } else if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            try {
                mCamera = Camera.open();
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
            } catch (Exception e) {
                LogUtil.d(TAG, "turn on the torch failed");
                e.printStackTrace();
                // A camera opened before the failure is released, so the next toggle starts from
                // off and can open it again.
                if (mCamera != null) {
                    mCamera.release();
                    mCamera = null;
                }
            }
        }
    }
}
