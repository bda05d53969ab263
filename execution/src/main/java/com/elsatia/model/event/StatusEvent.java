package com.elsatia.model.event;

import java.io.Serializable;

/**
 * A status event of an account, reported to the platform's status display.
 */
public abstract class StatusEvent implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The severity of an event.
   */
  public enum Level {
    /** Normal progress. */
    INFO,
    /** Something needs attention. */
    WARNING,
    /** Something failed. */
    ERROR
  }

  private final String _accountId;
  private final String _category;
  private final long _createdTime;
  private Level _level;

  /**
   * Creates an event.
   *
   * @param accountId the account the event belongs to
   * @param category the category, such as {@code process.execution}
   * @param level the severity
   */
  protected StatusEvent(String accountId, String category, Level level) {
    _accountId = accountId;
    _category = category;
    _level = level;
    _createdTime = System.currentTimeMillis();
  }

  /**
   * Creates a copy of an event (with the same creation time).
   */
  protected StatusEvent(StatusEvent other) {
    _accountId = other._accountId;
    _category = other._category;
    _level = other._level;
    _createdTime = other._createdTime;
  }

  /**
   * Returns the category.
   */
  public String getCategory() {
    return _category;
  }

  /**
   * Returns the severity.
   */
  public Level getLevel() {
    return _level;
  }

  /**
   * Sets the severity.
   */
  public void setLevel(Level level) {
    _level = level;
  }

  /**
   * Returns the title shown for the event.
   */
  public abstract String formatDefaultTitle();

  /**
   * Returns the message shown for the event.
   */
  public abstract String formatDefaultMessage();

  /**
   * Returns the message shown for the event in lists.
   */
  public abstract String formatListMessage();

  @Override
  public String toString() {
    return _category + " [" + _level + "] account " + _accountId;
  }
}
