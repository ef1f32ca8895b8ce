/*
 * Pairs a string resource for a permission group's name with a drawable resource for its icon.
 */
package valretra.core.permission;

import java.io.Serializable;

public class PermissionItem implements Serializable {
    public int PermissionNameRes;
    public int PermissionIconRes;

    public PermissionItem(int nameRes, int iconRes) {
        this.PermissionNameRes = nameRes;
        this.PermissionIconRes = iconRes;
    }
}
