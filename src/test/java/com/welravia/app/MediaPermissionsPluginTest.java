/*
 * Checks the WelraViaMediaPermissions plugin: before any grant, both camera and microphone report
 * "prompt", and a camera request stays unanswered until the host's permission result comes back.
 */
package com.welravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaPermissionsPluginTest {
    private final AppHarness app = new AppHarness();

    @Test
    public void checkPermissionsAnswersCameraAndMicrophone() throws Exception {
        final JSONObject states = app.call("WelraViaMediaPermissions", "checkPermissions", "{}")
                .getJSONObject("data");
        assertEquals("prompt", states.getString("camera"));
        assertEquals("prompt", states.getString("microphone"));
    }

    @Test
    public void requestPermissionsAnswersGrantedOnceTheHostGrantsCamera() throws Exception {
        final String callbackId = app.send(
                "WelraViaMediaPermissions", "requestPermissions", "{\"permissions\":[\"camera\"]}");
        // One pump lets the plugin run and ask the activity for the permission; the call has no
        // answer at this point.
        app.pump();
        final ShadowActivity.PermissionsRequest request =
                shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The grant is recorded on the application before the result is delivered, so any
        // permission check made while the result is handled sees CAMERA as granted.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        final JSONObject states = app.answer(callbackId).getJSONObject("data");
        assertEquals("granted", states.getString("camera"));
        // Only camera was requested and granted, so microphone must read as anything but granted.
        assertNotEquals("granted", states.getString("microphone"));
    }
}
