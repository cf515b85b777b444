/*
 * Reads a whole file, returning null on any failure, including a missing file.
 */
package valvadex.util;

import java.io.File;
import java.nio.file.Files;

public class FileUtil {
	public static byte[] readAll(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return null;
		}
	}
}
