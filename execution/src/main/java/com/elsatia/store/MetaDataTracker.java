package com.elsatia.store;

/**
 * Supplies the tracking metadata of the documents written to a write store.
 */
public interface MetaDataTracker
{
  /**
   * Creates the metadata of one document; called once for each document written.
   *
   * @return the document's metadata
   */
  MetaData createTrackData();
}
