/*
 * Finds a storage root and its free space. getStoragePath reads candidate mount points from
 * vold.fstab, keeps those that appear in /proc/mounts, prefers one other than the default external
 * directory, and falls back to that default. getAvailableBytes chooses the StatFs method that
 * matches the API level.
 */
package app.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class StorageUtils {

    /** Returns the mounted storage path, or the public music path if none is found. */
    @Nullable
    public static String getStoragePath() {

        // The result is null only when vold.fstab cannot be read; in that case the default
        // external storage directory is used.
        List<String> paths = readMountedStoragePaths();

        String mounted;

        if (paths != null) {

            mounted = selectStoragePath(paths);

        } else {

            mounted = Environment.getExternalStorageDirectory().getPath();
        }

        String musicPath = null;

        if (mounted != null) {
            musicPath = mounted;

        } else if (isExternalStorageWritable()) {
            musicPath = getPublicMusicPath();
        }

        return musicPath;
    }

    private static String getPublicMusicPath() {

        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC).getPath();
    }

    // エミュレーションと外部SD(mounted)が混在するので、mountedのみ取り出す
    @Nullable
    private static String selectStoragePath(@NonNull List<String> paths) {

        // Entries are removed in place, which changes the caller's list; i-- makes the element
        // that shifts into slot i get checked too.
        for (int i = 0; i < paths.size(); i++) {

            if (!isMountedPath(paths.get(i))) {

                paths.remove(i);
                i--;
            }
        }

        // drop the /sdcard path when other candidates remain
        if (paths.size() > 1) {
            // With several mounted candidates, the default directory is dropped so that a
            // secondary card is chosen; remove(Object) drops only the first equal entry.
            paths.remove(Environment.getExternalStorageDirectory().getPath());
        }

        // if empty then add /sdcard path again
        // emptyなら再度/sdcardを追加
        if (paths.isEmpty()) {
            // This guarantees at least one entry, so the default directory is returned when
            // nothing else qualifies.
            paths.add(Environment.getExternalStorageDirectory().getPath());
        }

        return paths.isEmpty() ? null : paths.get(0);
    }

    public static long getAvailableBytes(@NonNull String dir) {

        long bytes;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            bytes = getAvailableBytesApi18(dir);

        } else {

            bytes = getAvailableBytesLegacy(dir);
        }

        return bytes;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getAvailableBytesApi18(@NonNull String dir) {

        StatFs stats = new StatFs(dir);

        // The long getters avoid int overflow: 4096-byte blocks times 1,000,000 blocks is
        // 4,096,000,000, which is above the int limit.
        return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
    }

    @SuppressWarnings("JavaDoc")
    @Deprecated
    private static long getAvailableBytesLegacy(@NonNull String dir) {

        StatFs stats = new StatFs(dir);

        // The cast to long happens before the multiply, so the product is computed in long
        // arithmetic.
        return ((long)stats.getBlockSize() * stats.getAvailableBlocks());
    }

    private static boolean isExternalStorageWritable() {

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only media do not count as writable.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isMountedPath(@NonNull String path) {

        try {

            // Uses a plain substring test, so "/mnt/sd" also matches a line that contains
            // "/mnt/sdcard".
            Scanner scanner = new Scanner(new FileInputStream(new File("/proc/mounts")));

            try {

                while (scanner.hasNextLine()) {

                    if (scanner.nextLine().contains(path)) {
                        return true;
                    }
                }

            } finally {
                scanner.close();
            }

        } catch (FileNotFoundException e) {

        } catch (SecurityException e) {}

        // Reached when no line matches, or when /proc/mounts cannot be opened or read.
        return false;
    }

    @SuppressWarnings("JavaDoc")
    @Nullable
    private static List<String> readMountedStoragePaths() {

        List<String> paths = new ArrayList<>();

        try {

            Scanner scanner = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));

            try {

                while (scanner.hasNextLine()) {

                    String line = scanner.nextLine();

                    if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {

                        // Text from the first colon onward is cut off, tabs become spaces, and the
                        // line is split on single spaces. The third token is the mount point, so
                        // "dev_mount sdcard /mnt/sdcard auto" gives "/mnt/sdcard". Repeated spaces
                        // produce empty tokens that shift this index.
                        String[] lineElements = line.replaceAll(":.*$", "")
                                .replaceAll("\t", " ").split(" ");

                        String mountPoint = lineElements[2];

                        // Duplicate mount points are kept only once.
                        if (!paths.contains(mountPoint)) {
                            paths.add(mountPoint);
                        }
                    }
                }

            } finally {
                scanner.close();
            }

        } catch (FileNotFoundException e) {

            // null means the table could not be read, which is distinct from an empty list meaning
            // no matching lines.
            return null;

        } catch (SecurityException e) {

            return null;
        }

        return paths;
    }
}
