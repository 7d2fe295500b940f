// Stand-in for React Native's Arguments: maps without the native bridge; see README.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }
}
