package com.elsatia.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * JDBC helpers.
 */
public final class DBUtil {
  private DBUtil() {
  }

  /** Closes the statement, if any, ignoring errors. */
  public static void closeQuietly(Statement statement) {
    if (statement != null) {
      try {
        statement.close();
      } catch (SQLException e) {
        // ignored
      }
    }
  }

  /** Closes the result set and then the statement, if any, ignoring errors. */
  public static void closeQuietly(ResultSet resultSet, Statement statement) {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (SQLException e) {
        // ignored
      }
    }
    closeQuietly(statement);
  }
}
