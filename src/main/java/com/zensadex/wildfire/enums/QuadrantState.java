/*
 * Declares nine state constants: four numbered quadrants and five other conditions.
 */
package com.zensadex.wildfire.enums;

public enum QuadrantState {
    QUADRANT_1,
    QUADRANT_2,
    QUADRANT_3,
    QUADRANT_4,
    LOCATION_DISABLED,
    UNSUPPORTED_LOCATION,
    WIFI_DISABLED,
    ZERO_STATE,
    LOCATION_PERMISSION_DENIED,
}
