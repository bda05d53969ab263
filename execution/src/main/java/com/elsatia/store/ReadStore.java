package com.elsatia.store;

import com.elsatia.purge.CompressionPurgeTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads back the documents of a data store, in the order they were numbered, from the store
 * directory or, once the store is compressed, from its ZIP file. The documents are listed on first
 * use; documents completed later are not seen by this instance.
 */
public class ReadStore implements Serializable
{
  private static final long serialVersionUID = 1L;

  private static final Pattern DOCUMENT_NAME = Pattern.compile("([0-9]+)" + Pattern.quote(WriteStore.DOCUMENT_SUFFIX));

  private final DataStoreId _id;
  private final File _directory;
  private transient List<Long> _numbers;

  /**
   * @param id the store id
   * @param directory the store directory
   */
  ReadStore(DataStoreId id, File directory)
  {
    _id = id;
    _directory = directory;
  }

  /** @return the id of this store */
  public DataStoreId getId()
  {
    return _id;
  }

  File getDirectory()
  {
    return _directory;
  }

  /**
   * @return the number of documents
   * @throws IOException if the store cannot be listed
   */
  public synchronized int getCount() throws IOException
  {
    return getNumbers().size();
  }

  /**
   * Opens a document; the caller closes the stream.
   *
   * @param index the document index, from 0 to {@code getCount() - 1}
   * @return the document content
   * @throws IOException if the document cannot be read
   */
  public InputStream getDocument(int index) throws IOException
  {
    InputStream in = open(getNumber(index) + WriteStore.DOCUMENT_SUFFIX);
    if (in == null) {
      throw new FileNotFoundException("Document " + index + " of data store " + _id + " is missing");
    }
    return in;
  }

  private synchronized long getNumber(int index) throws IOException
  {
    List<Long> numbers = getNumbers();
    if (index < 0 || index >= numbers.size()) {
      throw new IndexOutOfBoundsException("Document " + index + " of " + numbers.size() + " in data store " + _id);
    }
    return numbers.get(index);
  }

  private List<Long> getNumbers() throws IOException
  {
    if (_numbers == null) {
      List<Long> numbers = new ArrayList<Long>();
      if (_directory.isDirectory()) {
        String[] names = _directory.list();
        if (names == null) {
          throw new IOException("Unable to list data store " + _directory);
        }
        for (String name : names) {
          addNumber(numbers, name);
        }
      } else {
        try (ZipFile zip = openZip()) {
          Enumeration<? extends ZipEntry> entries = zip.entries();
          while (entries.hasMoreElements()) {
            addNumber(numbers, entries.nextElement().getName());
          }
        }
      }
      Collections.sort(numbers);
      _numbers = numbers;
    }
    return _numbers;
  }

  private static void addNumber(List<Long> numbers, String name)
  {
    Matcher m = DOCUMENT_NAME.matcher(name);
    if (m.matches()) {
      numbers.add(Long.valueOf(m.group(1)));
    }
  }

  /**
   * Opens a file of the store.
   *
   * @return the stream, or null if the store has no such file
   */
  private InputStream open(String name) throws IOException
  {
    if (_directory.isDirectory()) {
      File file = new File(_directory, name);
      return file.isFile() ? new FileInputStream(file) : null;
    }
    final ZipFile zip = openZip();
    boolean opened = false;
    try {
      ZipEntry entry = zip.getEntry(name);
      if (entry == null) {
        return null;
      }
      InputStream in = new FilterInputStream(zip.getInputStream(entry)) {
        @Override
        public void close() throws IOException
        {
          try {
            super.close();
          } finally {
            zip.close();
          }
        }
      };
      opened = true;
      return in;
    } finally {
      if (!opened) {
        zip.close();
      }
    }
  }

  private ZipFile openZip() throws IOException
  {
    File compressed = CompressionPurgeTask.toCompressedDirFile(_directory);
    if (!compressed.isFile()) {
      throw new FileNotFoundException("Data store " + _id + " not found at " + _directory);
    }
    return new ZipFile(compressed);
  }

  @Override
  public String toString()
  {
    return "ReadStore " + _id;
  }
}
