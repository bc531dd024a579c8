// Stand-in for Velocity's com.velocitypowered.api.permission.PermissionSubject.
package com.velocitypowered.api.permission;

public interface PermissionSubject { boolean hasPermission(String permission); }
