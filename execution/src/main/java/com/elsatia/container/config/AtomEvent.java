package com.elsatia.container.config;

import com.elsatia.model.event.StatusEvent;

/**
 * A status event with a title, raised by user code of an execution.
 */
public class AtomEvent extends StatusQueueEvent {
  private static final long serialVersionUID = 1L;

  private static final String TITLE_FIELD = "title";

  /**
   * Creates an event.
   *
   * @param accountConfig the account
   * @param category the category, such as {@code atom.user.message}
   * @param level the severity
   * @param title the title
   * @param status the status text
   */
  public AtomEvent(AccountConfig accountConfig, String category, StatusEvent.Level level, String title, String status) {
    super(accountConfig, category, level, status);
    setField(TITLE_FIELD, title);
  }

  @Override
  public String formatDefaultTitle() {
    String title = getField(TITLE_FIELD);
    return title != null ? title : super.formatDefaultTitle();
  }

  @Override
  public String formatListMessage() {
    return formatDefaultTitle() + ": " + formatDefaultMessage();
  }
}
