// Stand-in for React Native's bridge, which no registry here serves in a form that runs on the JVM.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {
    public void pushString(String value) {
        add(value);
    }
}
