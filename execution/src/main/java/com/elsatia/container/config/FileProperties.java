package com.elsatia.container.config;

import com.elsatia.util.PropertyUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Properties backed by a file: they know when the file changed and store themselves atomically.
 */
public class FileProperties extends Properties {
  private static final long serialVersionUID = 1L;

  private final File _file;
  private boolean _loaded;
  private long _lastModified;
  private long _length;

  /**
   * Creates empty properties for the file (not loaded yet).
   */
  public FileProperties(File file) {
    _file = file;
  }

  /**
   * Returns true before the first load and whenever the file changed on disk since the last load or store.
   */
  public synchronized boolean needsReload() {
    return !_loaded || _file.lastModified() != _lastModified || _file.length() != _length;
  }

  /**
   * Replaces the content with the file's; a missing file gives empty properties.
   */
  public synchronized void reload() throws IOException {
    clear();
    if (_file.exists()) {
      PropertyUtil.load(_file, this);
    }
    markCurrent();
  }

  /**
   * Writes the content to the file through a temporary file and a rename.
   */
  public synchronized void storeAtomic(String comment, boolean fsync) throws IOException {
    PropertyUtil.storeAtomic(_file, this, comment, fsync);
    markCurrent();
  }

  private void markCurrent() {
    _loaded = true;
    _lastModified = _file.lastModified();
    _length = _file.length();
  }
}
