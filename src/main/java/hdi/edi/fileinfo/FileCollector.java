package hdi.edi.fileinfo;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class FileCollector {

    // The files whose names match any of the comma-separated wildcard patterns, sorted by path
    public static Collection<File> scanFiles(String dir, String patterns, boolean isRecursive) {
        WildcardFileFilter filter = WildcardFileFilter.builder().setWildcards(patterns.split(",")).get();
        return FileUtils.listFiles(new File(dir), filter, isRecursive ? TrueFileFilter.INSTANCE : null).stream().sorted().toList();
    }
}
