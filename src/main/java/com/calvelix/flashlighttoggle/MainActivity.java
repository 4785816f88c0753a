/*
 * Flips the device torch each time the activity is created or resumed, then closes the activity. A
 * torch callback stores the last reported torch state in the static flashState. The toggle is
 * posted to the main looper so that state is recorded first, and the callback is unregistered once
 * the toggle has run. toggleLight turns on every flash-equipped camera's torch when the recorded
 * state is off, and turns it off otherwise.
 */
package com.calvelix.flashlighttoggle;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    /**
     * Set true after turning a torch on and false after turning it off, then inverted at the end
     * of every camera-loop iteration.
     */
    static boolean toggle = true;
    /**
     * Last torch state reported by the callback for any camera; false until the first report
     * arrives.
     */
    static boolean flashState;
    private static CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);

            flashState = enabled;
        }
    };

    public static void registerFlashlightState(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // A null handler delivers callbacks on the calling thread's looper, which is the main
        // thread here.
        cameraManager.registerTorchCallback(torchCallback, null);
    }

    public static void unregisterFlashlightState(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraManager.unregisterTorchCallback(torchCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerFlashlightState(getApplicationContext());
        // The callback reports the current torch state through the main looper, so toggle after it.
        new Handler(Looper.getMainLooper()).post(() -> {
            toggleLight();
            unregisterFlashlightState(getApplicationContext());
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerFlashlightState(getApplicationContext());
        // The same ordering as in onCreate: the callback's report is handled before this task
        // runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            toggleLight();
            unregisterFlashlightState(getApplicationContext());
        });

    }

    public void toggleLight() {
        try {
            CameraManager cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            for (String camId : cameraManager.getCameraIdList()) {
                if (cameraManager.getCameraCharacteristics(camId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {

                    // For example, flashState false leads to setTorchMode(camId, true) and sets
                    // toggle to true.
                    if (!flashState) {
                        cameraManager.setTorchMode(camId, true);
                        toggle = true;
                    } else {
                        cameraManager.setTorchMode(camId, false);
                        toggle = false;
                    }
                    // finish only requests closing, so the loop still visits the remaining camera
                    // ids.
                    finish();

                }
                toggle = !toggle;
            }
        } catch (Exception e) {
            // Any exception is shown as a short toast, and the activity stays open if it came
            // before finish.
            Toast.makeText(getApplicationContext(), "Torch Failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }
}
