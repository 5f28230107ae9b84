// Stand-in for React Native's bridge, which no registry here serves in a form that runs on the JVM.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
