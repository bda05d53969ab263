package com.elsatia.store;

import com.elsatia.track.TrackDocument;

import java.util.Date;

/**
 * The tracking metadata of one stored document.
 */
public class MetaData extends TrackDocument
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates empty metadata.
   */
  public MetaData()
  {
  }

  /**
   * Sets the identity with a newly created document id.
   *
   * @param accountId the account
   * @param recordType the record type, for example "connector"
   * @param containerIdentifier the container
   */
  public void setId(String accountId, String recordType, String containerIdentifier)
  {
    setId(accountId, recordType, containerIdentifier, createId(recordType));
  }

  /**
   * Sets a date field; a null date removes the field.
   *
   * @param name the field name
   * @param date the date
   */
  public void setDateField(String name, Date date)
  {
    if (date == null) {
      removeField(name);
    } else {
      setDateField(name, date.getTime());
    }
  }
}
