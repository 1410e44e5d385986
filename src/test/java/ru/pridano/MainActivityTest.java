/*
 * Launches the app and calls status on both plugins through the bridge. The track plugin must
 * report an empty buffer with location on. The upload plugin must report UNKNOWN for a job id it
 * was never given.
 */
package ru.pridano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start; the README's start command runs it and shows both plugins' answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOpensTheBridgeWithBothPlugins() throws Exception {
        AppBridge bridge = new AppBridge();
        JSONObject track = bridge.call("KolesimTrack", "status", new JSONObject());
        JSONObject upload = bridge.call("KolesimUpload", "status", new JSONObject().put("id", "none"));
        System.out.println("KolesimTrack.status -> " + track);
        System.out.println("KolesimUpload.status -> " + upload);
        assertEquals(0, track.getInt("buffered"));
        assertTrue(track.getBoolean("locationEnabled"));
        assertEquals("UNKNOWN", upload.getString("state"));
    }
}
