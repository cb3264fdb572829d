/*
 * Stands in for the host's removable storage under Robolectric, whose ContextImpl shadow knows one
 * external volume only: getExternalFilesDirs also lists the app's folder on each SD card that
 * insertCard put in (as a user inserts one), and Environment reports that folder as removable and
 * mounted, as a device with a card does. Everything else is Robolectric's ShadowContextImpl.
 * Registered in src/test/resources/robolectric.properties (shadows=).
 */
package stubs;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(className = "android.app.ContextImpl")
public class ShadowContextImplSdCard extends ShadowContextImpl {

    private static final List<File> cards = new ArrayList<>();

    /** A removable card named so is in the device from now on; returns its root. */
    public static File insertCard(String name) {
        File root = ShadowEnvironment.addExternalDir(name);
        cards.add(root);
        return root;
    }

    @Resetter
    public static void reset() {
        ShadowContextImpl.reset();
        cards.clear();
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
        for (File card : cards) {
            File dir = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
            if (type != null) dir = new File(dir, type);
            dir.mkdirs();
            ShadowEnvironment.setExternalStorageRemovable(dir, true);
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            dirs.add(dir);
        }
        return dirs.toArray(new File[0]);
    }
}
