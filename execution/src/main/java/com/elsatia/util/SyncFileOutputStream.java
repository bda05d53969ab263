package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file output stream that forces its content to disk when closed.
 */
public class SyncFileOutputStream extends FileOutputStream {
  private boolean _closed;

  /** Opens the file for writing, replacing its content. */
  public SyncFileOutputStream(File file) throws FileNotFoundException {
    super(file);
  }

  /** Flushes, forces the content to disk and closes; later calls do nothing. */
  @Override
  public void close() throws IOException {
    if (_closed) {
      return;
    }
    _closed = true;
    try {
      flush();
      getFD().sync();
    } finally {
      super.close();
    }
  }
}
