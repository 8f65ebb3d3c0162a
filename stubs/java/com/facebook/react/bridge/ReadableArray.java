// Stand-in for React Native's ReadableArray: a JavaScript array handed to a module method.
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    ArrayList<Object> toArrayList();
}
