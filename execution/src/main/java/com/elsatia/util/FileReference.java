package com.elsatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;

/**
 * A reference to an existing file, with links resolved: {@link #toFile()} may lie elsewhere than
 * the path it was made from.
 */
public final class FileReference {
  private final File _file;

  private FileReference(File file) {
    _file = file;
  }

  /**
   * Returns a reference to the real file behind the given path.
   *
   * @throws FileNotFoundException if the file does not exist or cannot be resolved
   */
  public static FileReference getExistingReference(File file) throws FileNotFoundException {
    try {
      return new FileReference(file.toPath().toRealPath().toFile());
    } catch (NoSuchFileException e) {
      throw new FileNotFoundException("File " + file + " does not exist");
    } catch (IOException e) {
      FileNotFoundException fnfe = new FileNotFoundException("File " + file + " cannot be resolved");
      fnfe.initCause(e);
      throw fnfe;
    }
  }

  /** Opens the file for reading. */
  public InputStream openInputStream() throws IOException {
    return new FileInputStream(_file);
  }

  /** Returns the resolved file. */
  public File toFile() {
    return _file;
  }

  @Override
  public String toString() {
    return _file.getPath();
  }
}
