package com.elsatia.store;

import java.util.Date;

/**
 * Creation of document metadata.
 */
public final class MetaDataConstants
{
  private MetaDataConstants()
  {
  }

  /**
   * Creates the base metadata of a tracked document, recorded now.
   *
   * @return new metadata
   */
  public static MetaData createBaseTrackMetaData()
  {
    MetaData metaData = new MetaData();
    metaData.setRecordedDate(new Date());
    return metaData;
  }
}
