package com.elsatia.store.db;

import com.elsatia.container.config.ContainerConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.hsqldb.jdbc.JDBCDriver;

/**
 * Creates and opens HSQLDB file databases, {@code jdbc:hsqldb:file:<dir>/db}. Tables are cached
 * (kept on disk) and each commit is written through to disk.
 */
public class EmbeddedDatabaseFactory
{
  private static final String DB_NAME = "db";
  private static final String URL_SETTINGS = ";hsqldb.write_delay=false;hsqldb.default_table_type=cached";

  private static final EmbeddedDatabaseFactory INSTANCE = new EmbeddedDatabaseFactory();

  /**
   * Gives the factory of a container.
   */
  public static final class Lookup
  {
    private Lookup()
    {
    }

    /**
     * @param config the container configuration (may be null)
     * @return the factory
     */
    public static EmbeddedDatabaseFactory getInstance(ContainerConfig config)
    {
      return INSTANCE;
    }
  }

  EmbeddedDatabaseFactory()
  {
  }

  /**
   * Creates a database in the directory, which is created if needed.
   *
   * @param directory the database directory
   * @return the open database
   * @throws SQLException if the database cannot be created
   */
  public EmbeddedDatabase create(File directory) throws SQLException
  {
    if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
      throw new SQLException("Unable to create database directory " + directory);
    }
    return connect(directory, false);
  }

  /**
   * Opens the existing database in the directory.
   *
   * @param directory the database directory
   * @return the open database
   * @throws SQLException if there is no database or it cannot be opened (for example while
   *         another process has it open)
   */
  public EmbeddedDatabase open(File directory) throws SQLException
  {
    return connect(directory, true);
  }

  private static EmbeddedDatabase connect(File directory, boolean ifExists) throws SQLException
  {
    String url = "jdbc:hsqldb:file:" + new File(directory, DB_NAME).getAbsolutePath() + URL_SETTINGS
                 + ";ifexists=" + ifExists;
    Properties info = new Properties();
    info.setProperty("user", "SA");
    info.setProperty("password", "");
    Connection connection = new JDBCDriver().connect(url, info);
    if (connection == null) {
      throw new SQLException("Unable to connect to " + url);
    }
    return new EmbeddedDatabase(directory, DB_NAME, connection);
  }
}
