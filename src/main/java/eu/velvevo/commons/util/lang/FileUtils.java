package eu.velvevo.commons.util.lang;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

  /**
   * Deletes the files (a missing one is ignored, so is a null one).
   */
  public static void deleteFiles(File... pFiles) throws IOException {
    for (File vFile : pFiles) {
      // A directory that is not empty still throws, and the files after a failing one are not
      // deleted.
      if (vFile != null) Files.deleteIfExists(vFile.toPath());
    }
  }
}
