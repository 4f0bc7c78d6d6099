/*
 * Reads storage figures for the data partition through StatFs and returns them in mebibytes, or
 * zeros if reading fails.
 */
package vn.garritia.sdk.helpers;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DeviceUtils {
    public DeviceStorageInfo doGetDeviceStorageCapacity() {
        try {
            // The divisor is 1,048,576 bytes, so every result is in whole mebibytes.
            long divBy = 1024 * 1024; // bytes -> MBs
            //getting the data directory (returns /data) and use that to get rest
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();

            long freeBlocks = stat.getFreeBlocksLong();
            long totalMemory = blockSize * totalBlocks / divBy;
            long freeMemory = freeBlocks * blockSize / divBy;

            // Available counts only the blocks that apps can use, while free also counts reserved
            // ones; with 4096-byte blocks, 1,000,000 available blocks give 3906 after integer
            // division.
            long spaceAvail = stat.getAvailableBlocksLong() * blockSize / divBy;
            long freeStorage = freeMemory;

            return new DeviceStorageInfo(spaceAvail, freeStorage);
        } catch (Exception e) {
            return new DeviceStorageInfo(0, 0);
        }
    }

    /**
     * Both values are whole mebibytes, rounded down.
     */
    public static class DeviceStorageInfo {
        public final long available_storage;
        public final long free_storage;

        public DeviceStorageInfo(long available_storage, long free_storage) {
            this.available_storage = available_storage;
            this.free_storage = free_storage;
        }
    }
}
