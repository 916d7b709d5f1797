/* Stand-in for PermissionGen (not served by Maven Central): asks Android for the permissions that
 * are not granted yet, then runs the activity's @PermissionSuccess or @PermissionFail method of the
 * request code. */
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionGen {

    private final Activity activity;
    private int requestCode;
    private String[] permissions;

    private PermissionGen(Activity activity) {
        this.activity = activity;
    }

    public static PermissionGen with(Activity activity) {
        return new PermissionGen(activity);
    }

    public PermissionGen addRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public PermissionGen permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            invoke(activity, PermissionSuccess.class, requestCode);
        } else {
            activity.requestPermissions(denied.toArray(new String[0]), requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                invoke(activity, PermissionFail.class, requestCode);
                return;
            }
        }
        invoke(activity, PermissionSuccess.class, requestCode);
    }

    private static void invoke(Activity activity, Class<? extends Annotation> type, int requestCode) {
        // getMethods lists only public methods, so here an annotated method must be public to run,
        // whereas PermissionGen looks through the class's own declared methods and makes
        // non-public ones accessible before invoking them.
        for (Method method : activity.getClass().getMethods()) {
            Annotation annotation = method.getAnnotation(type);
            int code = annotation instanceof PermissionSuccess ? ((PermissionSuccess) annotation).requestCode()
                    : annotation instanceof PermissionFail ? ((PermissionFail) annotation).requestCode() : -1;
            if (annotation != null && code == requestCode) {
                try {
                    method.invoke(activity);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }
}
