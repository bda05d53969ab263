package com.elsatia.model.tradingpartner;

/**
 * A trading partner component model.
 */
public class TradingPartner {
}
