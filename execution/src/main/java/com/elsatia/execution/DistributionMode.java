/*
 * Declares three distribution modes, with NORMAL as the first constant.
 */
package com.elsatia.execution;

public enum DistributionMode {
    NORMAL,
    LOCAL_ONLY,
    PREFER_REMOTE
}
