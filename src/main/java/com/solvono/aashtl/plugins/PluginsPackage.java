/*
 * The package a React Native app adds to register this project's modules: it creates Printer and
 * Xbridge from the app's context.
 */
package com.solvono.aashtl.plugins;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

public class PluginsPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new PrinterModule(reactContext), new XbridgeModule(reactContext));
    }
}
