package com.elsatia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file next to the target. {@link #closeComplete()} commits the content by
 * renaming the temporary file onto the target; a plain {@link #close()} before that discards it.
 */
public class AtomicFileOutputStream extends OutputStream {
  private final File _target;
  private final File _tempFile;
  private final FileOutputStream _out;
  private final boolean _sync;
  private boolean _closed;

  /**
   * Opens a temporary file in the target's directory, which must exist.
   *
   * @param target the file that {@link #closeComplete()} replaces
   * @param sync whether to force the content to disk before the rename
   */
  public AtomicFileOutputStream(File target, boolean sync) throws IOException {
    _target = target.getAbsoluteFile();
    _sync = sync;
    _tempFile = File.createTempFile(_target.getName() + ".", ".tmp", _target.getParentFile());
    _out = new FileOutputStream(_tempFile);
  }

  @Override
  public void write(int b) throws IOException {
    _out.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    _out.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    _out.flush();
  }

  /**
   * Closes the stream and moves the written content onto the target file.
   */
  public void closeComplete() throws IOException {
    if (_closed) {
      throw new IOException("Stream for " + _target + " is already closed");
    }
    _closed = true;
    boolean committed = false;
    try {
      _out.flush();
      if (_sync) {
        _out.getFD().sync();
      }
      _out.close();
      try {
        Files.move(_tempFile.toPath(), _target.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(_tempFile.toPath(), _target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      committed = true;
    } finally {
      if (!committed) {
        IOUtil.closeQuietly(_out);
        FileUtil.deleteQuietly(_tempFile);
      }
    }
  }

  /**
   * Discards the written content, unless {@link #closeComplete()} has already committed it.
   */
  @Override
  public void close() {
    if (_closed) {
      return;
    }
    _closed = true;
    IOUtil.closeQuietly(_out);
    FileUtil.deleteQuietly(_tempFile);
  }
}
