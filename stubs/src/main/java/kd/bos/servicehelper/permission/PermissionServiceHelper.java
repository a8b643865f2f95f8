// Stand-in for the host platform (kd.bos): function permissions. No roles are kept here: every
// user holds every permission item.
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    /** 1 when the user holds the permission item on the entity in the org. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNumber, String permItemId) {
        return 1;
    }
}
