package ru.pridano;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ru.pridano.track.KolesimTrackPlugin;
import ru.pridano.upload.KolesimUploadPlugin;

/** The app's launcher activity: Capacitor's bridge with the two in-app plugins. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KolesimTrackPlugin.class);
        registerPlugin(KolesimUploadPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
