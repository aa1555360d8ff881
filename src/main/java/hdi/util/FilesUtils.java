package hdi.util;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class FilesUtils {

    public record DirAndPatterns(File dir, String patterns) {
    }

    /**
     * For a path whose name holds wildcards, e.g. in/*.835: its directory (the working directory when it
     * has none) and the name as the pattern. Else null.
     */
    public static DirAndPatterns inferPatternsFromInputFileOrDir(File fileOrDir) {
        if (!StringUtils.containsAny(fileOrDir.getName(), '*', '?')) {
            return null;
        }
        File dir = fileOrDir.getParentFile();
        return new DirAndPatterns(dir != null ? dir : new File("."), fileOrDir.getName());
    }
}
