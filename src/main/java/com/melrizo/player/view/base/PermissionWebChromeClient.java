/*
 * Answers web page media requests by mapping audio and video capture resources to the RECORD_AUDIO
 * and CAMERA permissions and checking those through the host MainActivity.
 */
package com.melrizo.player.view.base;

import android.Manifest;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.melrizo.player.view.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionWebChromeClient extends WebChromeClient {

    public static final String RESOURCE_AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";
    public static final String RESOURCE_VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE";

    private static final String PERMISSION_AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String PERMISSION_VIDEO = Manifest.permission.CAMERA;

    private String[] mapResources(String[] resources) {
        List<String> list = new ArrayList<>();
        if (resources != null) {
            // Other resources are dropped: for example [AUDIO_CAPTURE, an unmapped resource]
            // yields [RECORD_AUDIO], and a null array gives an empty one.
            for (String res : resources) {
                if (RESOURCE_AUDIO_CAPTURE.equals(res)) {
                    list.add(PERMISSION_AUDIO);
                } else if (RESOURCE_VIDEO_CAPTURE.equals(res)) {
                    list.add(PERMISSION_VIDEO);
                }
            }
        }
        String[] arr = new String[list.size()];
        list.toArray(arr);
        return arr;
    }

    protected void handlePermissionRequest(MainActivity host, PermissionRequest request) {
        String[] res = request.getResources();
        String[] permissions = mapResources(res);
        // If no capture resource is asked for, or a permission is missing and a system request was
        // just started, the web request is denied at once, so the page must ask again after the
        // user answers.
        if (permissions.length > 0 && host.ensurePermissions(permissions)) {
            // Grants only the audio and video capture resources; other resources in the same
            // request are not granted.
            List<String> granted = new ArrayList<>();
            for (String r : res) {
                if (RESOURCE_AUDIO_CAPTURE.equals(r) || RESOURCE_VIDEO_CAPTURE.equals(r)) {
                    granted.add(r);
                }
            }
            request.grant(granted.toArray(new String[0]));
        } else {
            request.deny();
        }
    }
}
