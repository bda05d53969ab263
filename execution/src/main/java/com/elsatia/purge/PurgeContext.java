package com.elsatia.purge;

/**
 * Details of one purge run, handed unchanged to every purge task of the run.
 */
public class PurgeContext
{
}
