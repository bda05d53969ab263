package com.elsatia.store.db;

import com.elsatia.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * One connection to an HSQLDB file database in a directory. The connection autocommits. Closing
 * commits, shuts the database down so another process can open it next, and deletes it if it is
 * temporary.
 */
public class EmbeddedDatabase
{
  private static final Logger LOG = LogUtil.getLogger(EmbeddedDatabase.class);

  private final File _directory;
  private final String _name;
  private final Connection _connection;
  private boolean _temporary;
  private boolean _closed;

  /**
   * @param directory the database directory
   * @param name the file name stem of the database files in the directory
   * @param connection the open connection
   */
  EmbeddedDatabase(File directory, String name, Connection connection)
  {
    _directory = directory;
    _name = name;
    _connection = connection;
  }

  /**
   * @return the connection, or null once closed
   */
  public synchronized Connection getConnection()
  {
    return _closed ? null : _connection;
  }

  /**
   * @param temporary true to delete the database on close
   */
  public synchronized void setTemporary(boolean temporary)
  {
    _temporary = temporary;
  }

  /**
   * Commits, shuts the database down and closes the connection; deletes the database files if it
   * is temporary. Closing again does nothing.
   *
   * @throws SQLException if the shutdown fails
   */
  public synchronized void close() throws SQLException
  {
    if (_closed) {
      return;
    }
    _closed = true;
    try {
      if (!_connection.isClosed()) {
        if (!_connection.getAutoCommit()) {
          _connection.commit();
        }
        try (Statement statement = _connection.createStatement()) {
          statement.execute("SHUTDOWN");
        }
      }
    } finally {
      _connection.close();
      if (_temporary) {
        deleteFiles();
      }
    }
  }

  private void deleteFiles()
  {
    File[] files = _directory.listFiles((dir, fileName) -> fileName.startsWith(_name + "."));
    if (files == null) {
      return;
    }
    for (File file : files) {
      try {
        if (file.isDirectory()) {
          File[] children = file.listFiles();
          if (children != null) {
            for (File child : children) {
              Files.deleteIfExists(child.toPath());
            }
          }
        }
        Files.deleteIfExists(file.toPath());
      } catch (IOException e) {
        LogUtil.warning(LOG, "Unable to delete database file " + file, e);
      }
    }
  }
}
