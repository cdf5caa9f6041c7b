/*
 * Packs a directory tree into a zip archive and unpacks an archive into a directory, logging each
 * entry with the caller's indent prefix. Both methods normalize their path arguments first and
 * derive entry or output names by string arithmetic on those paths. Each closes its zip stream or
 * file when it is done, also when an entry fails.
 */
package lorlatia.commons.utils

import groovy.util.logging.Slf4j

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@Slf4j
class ZipUtils {
	static void zipDir(String fromDir, String toZipFile, String indent = '') {
		fromDir = FileUtils.normalizePath(fromDir)
		toZipFile = FileUtils.normalizePathname(toZipFile)

        File sourceDir = new File(fromDir)
        File destZipFile = new File(toZipFile)

        ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(toZipFile))

        log.info("${indent}Zipping '${sourceDir}' to '${destZipFile}'")
        try {
            sourceDir.eachFileRecurse {File file ->
                String absoluteFilename = FileUtils.normalizePathname(file.toString())
                // Groovy string minus drops the first occurrence of fromDir, so with /data/src/
                // the file /data/src/a/b.txt becomes entry name a/b.txt.
                String relativeFilename = absoluteFilename - fromDir

                if (file.isDirectory()) {
                    relativeFilename = FileUtils.normalizePath(relativeFilename)
                }

                log.info("${indent}${indent}Adding '${Paths.get(relativeFilename)}'")

                ZipEntry entry = new ZipEntry(relativeFilename)
                entry.time = file.lastModified()
                // Every visited item, directory or file, gets an entry; only files then have their
                // bytes streamed in below.
                zipStream.putNextEntry(entry)

                if (file.isFile()) {
                    return new FileInputStream(file).withStream { zipStream << it }
                }
            }
        } finally {
            zipStream.close()
        }
	}

	static void unzipFile(String fromZipFile, String toDir, String indent = '') {
		fromZipFile = FileUtils.normalizePathname(fromZipFile)
		toDir = FileUtils.normalizePath(toDir)

		ZipFile zipFile = new ZipFile(new File(fromZipFile))

		log.info("${indent}Unzipping '${Paths.get(fromZipFile)}' to '${Paths.get(toDir)}'")
		try {
			Enumeration entries = zipFile.entries()

			for (entry in entries) {
				// The entry name is appended to the target as text, so /out/ with ../etc/x gives
				// /out/../etc/x, which normalizes to /etc/x and fails the check below.
				Path outputFile = Paths.get(toDir + entry.name)

				// Entries resolving outside the target directory are skipped
				if (!outputFile.normalize().startsWith(Paths.get(toDir).normalize())) {
					log.warn("${indent}${indent}Skipping '${entry.name}'")
					continue
				}

				log.info("${indent}${indent}Unzipping '${outputFile}'")

				if (entry.isDirectory()) {
					Files.createDirectories(outputFile)
				}
				else {
					Path parentDir = outputFile.getParent()

					// An archive may list a file without an entry for its folder, so a missing parent
					// is created here.
					if (!Files.exists(parentDir)) {
						Files.createDirectories(parentDir)
					}

					Files.copy(zipFile.getInputStream(entry), outputFile, StandardCopyOption.REPLACE_EXISTING)
				}
			}
		} finally {
			zipFile.close()
		}
	}
}
