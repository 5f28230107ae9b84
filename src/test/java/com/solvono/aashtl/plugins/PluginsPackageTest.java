/*
 * Builds the modules over Robolectric's application context, as the other tests and ExampleHost
 * do, and checks their names and order.
 */
package com.solvono.aashtl.plugins;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginsPackageTest {
    static List<NativeModule> createModules() {
        return new PluginsPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void createsPrinterAndXbridgeModules() {
        List<NativeModule> modules = createModules();
        // Other tests cast index 0 to PrinterModule and index 1 to XbridgeModule, so this order
        // matters.
        assertEquals("Printer", modules.get(0).getName());
        assertEquals("Xbridge", modules.get(1).getName());
    }
}
