package com.elsatia.util;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * A directory listing that logs errors instead of throwing them: a directory that cannot be read
 * lists as empty, and a failure part way ends the listing. It can be iterated once.
 *
 * @param <T> the entry type
 */
public class QuietDirectoryStream<T> implements Closeable, Iterable<T> {
  private final Path _dir;
  private final DirectoryStream<Path> _stream;
  private final Iterator<Path> _paths;
  private final Function<Path, T> _converter;
  private final Predicate<? super T> _filter;
  private final Logger _log;
  private T _next;
  private boolean _hasNext;
  private boolean _ended;

  /**
   * Opens the listing.
   *
   * @param converter turns a path into an entry
   * @param filter accepts the entries to list, or null for all
   * @param log the logger for errors, may be null
   */
  QuietDirectoryStream(Path dir, Function<Path, T> converter, Predicate<? super T> filter, Logger log) {
    _dir = dir;
    _converter = converter;
    _filter = filter;
    _log = log;
    DirectoryStream<Path> stream = null;
    try {
      stream = Files.newDirectoryStream(dir);
    } catch (NoSuchFileException e) {
      LogUtil.fine(log, "Directory " + dir + " does not exist", e);
    } catch (IOException e) {
      LogUtil.warning(log, "Unable to list directory " + dir, e);
    }
    _stream = stream;
    _paths = stream != null ? stream.iterator() : Collections.<Path>emptyIterator();
  }

  /** Returns true when the listing has no (more) entries. */
  public boolean isEmpty() {
    return !advance();
  }

  /** Returns the iterator over the entries; the listing can be iterated once. */
  @Override
  public Iterator<T> iterator() {
    return new Iterator<T>() {
      @Override
      public boolean hasNext() {
        return advance();
      }

      @Override
      public T next() {
        if (!advance()) {
          throw new NoSuchElementException();
        }
        _hasNext = false;
        return _next;
      }
    };
  }

  /** Closes the listing, logging any error. */
  @Override
  public void close() {
    if (_stream != null) {
      try {
        _stream.close();
      } catch (IOException e) {
        LogUtil.warning(_log, "Unable to close the listing of " + _dir, e);
      }
    }
  }

  private boolean advance() {
    try {
      while (!_hasNext && !_ended && _paths.hasNext()) {
        T value = _converter.apply(_paths.next());
        if (_filter == null || _filter.test(value)) {
          _next = value;
          _hasNext = true;
        }
      }
    } catch (DirectoryIteratorException e) {
      LogUtil.warning(_log, "Failed listing directory " + _dir, e.getCause());
      _ended = true;
    }
    return _hasNext;
  }
}
