/*
 * Tests MainActivity's torch toggling under Robolectric, with a CameraManager shadow that also
 * posts the current torch state of each flash-equipped camera whenever a torch callback is
 * registered. setUp clears the static MainActivity.flashState and registers a callback whose
 * camera ids collect in torchesSet, in order. Each test adds cameras with addCamera and then calls
 * launch, which creates the activity, starts it only if it is not finishing, and drains the main
 * looper so posted reports and toggles run. The assertions check each camera's torch mode, whether
 * the activity finished, the toasts shown and torchesSet.
 */
package com.calvelix.flashlighttoggle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowReportingCameraManager.class)
public class MainActivityTest {

    /**
     * ShadowCameraManager, which also does what the platform does on each registerTorchCallback:
     * it posts the torch state of every camera with a flash to the handler's looper (the caller's
     * for a null handler).
     */
    @Implements(CameraManager.class)
    public static class ShadowReportingCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected void registerTorchCallback(CameraManager.TorchCallback callback, Handler handler) {
            // Calling super first keeps the shadow's own registration, so later setTorchMode calls
            // still reach the callback; the posts below come on top of it.
            super.registerTorchCallback(callback, handler);
            // The shadow keeps cameras and torch modes in static fields that are read by name, so
            // these strings must match ShadowCameraManager's field names.
            Map<String, CameraCharacteristics> cameras =
                    ReflectionHelpers.getStaticField(ShadowCameraManager.class, "cameraIdToCharacteristics");
            Map<String, Boolean> torches = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "cameraTorches");
            // With a null handler the posts go to the calling thread's looper and run only when it
            // is idled, as launch does.
            Handler target = handler != null ? handler : new Handler(Looper.myLooper());
            cameras.forEach((id, characteristics) -> {
                // Only an explicit TRUE counts: a camera with false, like "1" in the first test,
                // or with the key missing is never reported.
                if (Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    // A camera whose torch was never set has no entry, and null reads as off.
                    boolean on = Boolean.TRUE.equals(torches.get(id));
                    // The mode is captured at registration, so a change made before the post runs
                    // is not reflected in it.
                    target.post(() -> callback.onTorchModeChanged(id, on));
                }
            });
        }
    }

    private Context context;
    private CameraManager cameraManager;
    /** Ids of the cameras whose torch mode was set, in order. */
    private final List<String> torchesSet = new ArrayList<>();

    @Before
    public void setUp() {
        // Static, so it would otherwise carry over from the previous test.
        MainActivity.flashState = false;
        context = RuntimeEnvironment.getApplication();
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // This runs before any camera is added, so the shadow posts this callback no initial
        // report and torchesSet holds only later torch changes.
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                torchesSet.add(cameraId);
            }
        }, null);
    }

    /** Adds a camera; a null flash leaves FLASH_INFO_AVAILABLE out of its characteristics. */
    private void addCamera(String id, Boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        if (flash != null) {
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        }
        shadowOf(cameraManager).addCamera(id, characteristics);
    }

    /**
     * Launches MainActivity as Android does: its screen opens only where onCreate did not finish it,
     * then the main looper runs what was posted to it.
     */
    private ActivityController<MainActivity> launch() {
        // Only create runs here, so a finish() called in onCreate is visible before any later
        // stage.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // Without this idle, neither the posted torch reports nor anything MainActivity posted
        // would run.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launchTurnsTheFlashCamerasTorchOnThenOff() {
        addCamera("0", true);
        addCamera("1", false);

        assertTrue(launch().get().isFinishing());
        // Camera "1" has no flash, so only "0" is checked.
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));

        assertTrue(launch().get().isFinishing());
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        // onCreate's and onResume's toggles both run after the state is reported, so each launch
        // sets camera 0 twice, to the same mode; camera 1 never.
        assertEquals(List.of("0", "0", "0", "0"), torchesSet);
    }

    @Test
    public void launchTurnsOffATorchThatWasOnBeforeTheProcessStarted() throws Exception {
        addCamera("0", true);
        // Left on by an earlier launch in another process: flashState has not seen it.
        cameraManager.setTorchMode("0", true);

        // flashState is still false here, yet the torch ends off, so the launch acted on the
        // reported mode.
        assertTrue(launch().get().isFinishing());
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void flashStateFollowsTheTorchOnlyWhileRegistered() throws Exception {
        addCamera("0", true);

        MainActivity.registerFlashlightState(context);
        cameraManager.setTorchMode("0", true);
        // While registered, every setTorchMode updates flashState through the callback.
        assertTrue(MainActivity.flashState);

        MainActivity.unregisterFlashlightState(context);
        cameraManager.setTorchMode("0", false);
        // After unregistering, flashState keeps its last value even though the torch is now off.
        assertTrue(MainActivity.flashState);

        // With flashState stale at true and the torch on, the launch still leaves the torch off.
        cameraManager.setTorchMode("0", true);
        assertTrue(launch().get().isFinishing());
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void withoutAFlashNoTorchIsSetAndTheScreenOpens() {
        addCamera("0", false);

        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // The action bar title showing the app name confirms the screen really opened.
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

        // Pausing and resuming runs onResume again, and idling runs whatever it posted.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(torchesSet.isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aCameraErrorShowsAToastAndTheActivityStays() {
        // Passing null leaves FLASH_INFO_AVAILABLE out entirely, unlike the false of the previous
        // test, and this leads to the failure path.
        addCamera("0", null);

        MainActivity activity = launch().get();

        // Only the prefix is checked, not the text that follows it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Torch Failed: "));
        // onCreate and then onResume, since the activity stays, each try and report
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // An empty list shows that no torch mode was set.
        assertTrue(torchesSet.isEmpty());
    }
}
