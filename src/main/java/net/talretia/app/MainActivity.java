package net.talretia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Registers the SkyRadio plugin before the bridge is created.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, which builds the bridge from the plugins registered so
        // far.
        registerPlugin(SkyRadioPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
