/*
 * Declares camera and microphone permission aliases and no methods, so callers use the permission
 * check and request calls that Capacitor plugins inherit, with these aliases.
 */
package com.welravia.app;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
        name = "WelraViaMediaPermissions",
        permissions = {
                @Permission(alias = "camera", strings = Manifest.permission.CAMERA),
                @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO),
        }
)
public class WelraViaMediaPermissionsPlugin extends Plugin {
}
