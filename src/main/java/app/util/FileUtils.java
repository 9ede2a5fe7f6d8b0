/*
 * Static file helpers that delete, rename, check and create entries, and that split or sanitize
 * file names. The path-based methods build their folder as path + "/" + dirs and treat name as a
 * child of it.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {

    public static boolean deleteFile(File f) {

        // Returns false for null, for a missing file, or when the deletion itself fails.
        return f != null && f.exists() && f.delete();
    }

    public static boolean isWritable(@NonNull String path) {

        return new File(path).canWrite();
    }

    public static boolean ensureDirectory(@NonNull String parent, @NonNull String child) {

        File f = new File(parent, child);

        // mkdir creates only the last level, so a missing parent gives false. An existing entry
        // gives true even if it is a plain file.
        return f.exists() || f.mkdir();
    }

    public static boolean deleteFileAt(@NonNull  String path, @NonNull  String dirs,
            @NonNull  String name) {

        File f = new File(path + "/" + dirs, name);

        return deleteFile(f);
    }

    public static boolean renameFile(@NonNull String path, @NonNull String dirs,
            @NonNull String curName, @NonNull String newName) throws IOException {

        File newFile = new File(path + "/" + dirs, newName);

        // A target that already exists raises IOException instead of being overwritten or
        // returning false.
        if (newFile.exists()) {
            throw new IOException();
        }

        File file = new File(path + "/" + dirs, curName);

        return file.renameTo(newFile);
    }

    @Nullable
    public static String getExtension(@NonNull String path) {

        final String dot = ".";

        // The last dot anywhere in the path counts, so "a.b/c" gives ".b/c". The result keeps the
        // dot: "song.mid" gives ".mid", and a name with no dot gives null.
        int index = path.lastIndexOf(dot);
        String ext = null;
        if (index != -1) {
            ext = dot + path.substring(index + 1);
        }

        return ext;
    }

    @Nullable
    public static String getBaseName(@NonNull String path) {

        int index = path.lastIndexOf(".");
        String name = null;
        if (index != -1) {
            // Example: "song.mid" gives "song"; a name with no dot gives null.
            name = path.substring(0, index);
        }

        return name;
    }

    @NonNull
    public static String sanitizeFileName(@NonNull String fileName) {

        // Each of ( < > : ; * ? / \ | . ) whitespace or ideographic space becomes "_"; for
        // example, "a b.mid" becomes "a_b_mid".
        String regex = "[(<>:;*?/\\\\|.\\s\u3000)]";

        Pattern pattern = Pattern.compile(regex);

        Matcher matcher = pattern.matcher(fileName);

        if (matcher.find()) {
            fileName = matcher.replaceAll("_");
        }

        return fileName;
    }
}
