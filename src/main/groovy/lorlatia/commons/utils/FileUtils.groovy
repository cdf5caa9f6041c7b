/*
 * Normalizes path text for ZipUtils: "/" is the only separator, and a directory path ends with
 * exactly one "/". Paths are otherwise left as given, so a relative path stays relative.
 */
package lorlatia.commons.utils

class FileUtils {

    /**
     * Example: "C:\\data\\a.txt" becomes "C:/data/a.txt".
     */
    static String normalizePathname(String pathname) {
        return pathname.replace('\\', '/')
    }

    /**
     * Example: "data", "data/" and "data//" all become "data/".
     */
    static String normalizePath(String path) {
        return normalizePathname(path).replaceAll('/+$', '') + '/'
    }
}
