/*
 * Single-method callback receiving the permission names that the implementer should request.
 */
package com.dalledor.apps.iform.core.interfaces;

public interface PermissionsNeededCallback {

    void needToRequestPermissions(String[] permissions);
}
