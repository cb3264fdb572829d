/*
 * Stands in for the host's StatFs under Robolectric, whose own shadow reports an empty volume
 * (0 blocks) for every path it was not told about: this one reports the real size, free and
 * available space of the file system that holds the path (or its nearest existing parent), in
 * blocks of ShadowStatFs.BLOCK_SIZE, as a device's storage would. Registered in
 * src/test/resources/robolectric.properties (shadows=).
 */
package stubs;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@Implements(StatFs.class)
public class ShadowStatFsReal extends ShadowStatFs {

    @Implementation
    @Override
    protected void __constructor__(String path) {
        register(path);
        super.__constructor__(path);
    }

    @Implementation
    @Override
    protected void restat(String path) {
        register(path);
        super.restat(path);
    }

    private static void register(String path) {
        File volume = new File(path).getAbsoluteFile();
        while (!volume.exists() && volume.getParentFile() != null) volume = volume.getParentFile();
        registerStats(path, blocks(volume.getTotalSpace()), blocks(volume.getFreeSpace()), blocks(volume.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / BLOCK_SIZE);
    }
}
