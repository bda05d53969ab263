package com.elsatia.model.crossref;

/**
 * A cross reference table component model.
 */
public class CrossRefTable {
}
