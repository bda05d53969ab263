package com.elsatia.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A named, persistent sequence. Values start at 1 and go up by one. The counter file holds a
 * high-water mark: every value below it may have been handed out. Each write reserves
 * {@code batchSize} more values, so a restarted counter goes on from the mark and never repeats a
 * value (values reserved but not handed out before a restart are skipped).
 */
public final class Counter {
  private final File _file;
  private final int _batchSize;
  private long _next;
  private long _limit;

  /**
   * Loads the counter from its file, if the file exists.
   */
  Counter(File file, int batchSize) throws IOException {
    _file = file;
    _batchSize = Math.max(1, batchSize);
    if (file.exists()) {
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim();
      try {
        _limit = Long.parseLong(text);
      } catch (NumberFormatException e) {
        throw new IOException("Invalid content in counter file " + file, e);
      }
    } else {
      _limit = 1;
    }
    _next = _limit;
  }

  /**
   * Returns the next value, reserving (and writing) a new batch when the current one is used up.
   *
   * @throws IOException if a new batch cannot be written
   */
  public synchronized long next() throws IOException {
    if (_next >= _limit) {
      long newLimit = _next + _batchSize;
      AtomicFileOutputStream out = new AtomicFileOutputStream(_file, true);
      try {
        out.write(Long.toString(newLimit).getBytes(StandardCharsets.US_ASCII));
        out.closeComplete();
      } finally {
        out.close();
      }
      _limit = newLimit;
    }
    return _next++;
  }
}
