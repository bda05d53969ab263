package com.elsatia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The persistent counters of one directory, one file per counter name.
 */
public class Counters {
  private static final String COUNTER_SUFFIX = ".counter";

  private final File _directory;
  private final Map<String, Counter> _counters = new HashMap<String, Counter>();

  /**
   * Creates the directory if needed.
   *
   * @throws FileNotFoundException if the directory cannot be created
   */
  protected Counters(File directory) throws FileNotFoundException {
    FileUtil.ensureDir(directory);
    _directory = directory;
  }

  /**
   * Returns the counter of the given name, loading it on first use. The batch size is that of the
   * first request for the name.
   *
   * @param batchSize the number of values reserved per write
   * @throws IOException if the counter file cannot be read
   */
  public synchronized Counter getCounter(String name, int batchSize) throws IOException {
    Counter counter = _counters.get(name);
    if (counter == null) {
      counter = new Counter(new File(_directory, FileUtil.safeFileName(name) + COUNTER_SUFFIX), batchSize);
      _counters.put(name, counter);
    }
    return counter;
  }
}
