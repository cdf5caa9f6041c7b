/*
 * Round-trips a directory tree through ZipUtils and checks that entries resolving outside the
 * target directory are skipped when unzipping.
 */
package lorlatia.commons.utils

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import static org.junit.jupiter.api.Assertions.*

class ZipUtilsTest {

    @TempDir
    File dir

    private static Map<String, String> tree(File root) {
        Map<String, String> files = [:]
        // Maps each path relative to the root to the file's text, or to a marker for a directory,
        // so a tree compares as a single map.
        root.eachFileRecurse { File f -> files[root.toPath().relativize(f.toPath()).toString()] = f.isFile() ? f.text : '<dir>' }
        // Sorting makes the comparison independent of the order the walk visits files in.
        return files.sort()
    }

    @Test
    void zipsAndUnzipsANestedTree() {
        File src = new File(dir, 'src')
        new File(src, 'a/b').mkdirs()
        new File(src, 'top.txt').text = 'top'
        new File(src, 'a/b/deep.txt').text = 'deep'
        File zip = new File(dir, 'out.zip')

        ZipUtils.zipDir(src.path, zip.path)
        ZipUtils.unzipFile(zip.path, new File(dir, 'copy').path)

        // The empty directories a and a/b come back as well, so the archive carries the tree
        // structure and not just the file contents.
        assertEquals(['a': '<dir>', 'a/b': '<dir>', 'a/b/deep.txt': 'deep', 'top.txt': 'top'], tree(new File(dir, 'copy')))
    }

    @Test
    void skipsEntriesThatLeaveTheTargetDirectory() {
        File zip = new File(dir, 'evil.zip')
        new ZipOutputStream(zip.newOutputStream()).withCloseable { zos ->
            ['../evil.txt', 'ok/good.txt'].each { zos.putNextEntry(new ZipEntry(it)); zos << it.bytes }
        }
        File target = new File(dir, 'target')

        ZipUtils.unzipFile(zip.path, target.path)

        // The parent-escaping entry is absent and the valid entry is still extracted, so a bad
        // entry is skipped without stopping the unzip.
        assertEquals(['ok': '<dir>', 'ok/good.txt': 'ok/good.txt'], tree(target))
        assertFalse(new File(dir, 'evil.txt').exists())
    }
}
