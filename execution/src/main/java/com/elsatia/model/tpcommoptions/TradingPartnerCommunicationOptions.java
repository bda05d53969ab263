package com.elsatia.model.tpcommoptions;

/**
 * The shared communication options of trading partners.
 */
public class TradingPartnerCommunicationOptions {
}
