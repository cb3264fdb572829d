/*
 * Stands in for the host's Environment under Robolectric, whose own shadow reports the shared
 * (external) storage as "removed" until a test says otherwise: here it is mounted, as on a device,
 * so the app's storage checks pass; any other state a test sets (unmounted, shared, ...) is kept.
 * Registered in src/test/resources/robolectric.properties (shadows=).
 */
package stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class ShadowEnvironmentMounted extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        String state = ShadowEnvironment.getExternalStorageState();
        return Environment.MEDIA_REMOVED.equals(state) ? Environment.MEDIA_MOUNTED : state;
    }
}
