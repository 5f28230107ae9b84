// Stand-in for React Native's bridge, which no registry here serves in a form that runs on the JVM.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
