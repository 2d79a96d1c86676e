/*
 * Int codes for FileDialog's mode; importReadings passes MODE_OPEN.
 */
package com.garrovex.tarot;

public class SelectionMode {
    public static final int MODE_CREATE = 0;
    public static final int MODE_OPEN = 1;
}
