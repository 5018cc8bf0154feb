/*
 * Permission request kinds; the single value covers coarse location access.
 */
package com.bellarex.psjoy.enumeration;

public enum PermissionRequest {

    ACCESS_COARSE_LOCATION_REQUEST
}
