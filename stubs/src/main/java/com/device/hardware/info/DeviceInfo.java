/*
 * Stand-in for com.device.hardware.info.DeviceInfo, a device information library that is not
 * served: a small working replacement that reads the real core count and total memory.
 */
package com.device.hardware.info;

import android.app.ActivityManager;
import android.content.Context;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static int getCpuCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Total memory in kB, as the system reports it. */
    public static long getTotalMemory(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem / 1024;
    }
}
