/*
 * Closes each ControlId as the Caffeine cache discards it, so instances that are evicted for size,
 * expired or invalidated release what they hold.
 */
package com.elsatia.execution.controlid;

import com.elsatia.util.IOUtil;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// Closes ControlIds when removed from Caffeine Cache
public class ControlIdCacheRemovalListener implements RemovalListener<String, ControlId> {
    @Override
    public void onRemoval(@Nullable String key, @Nullable ControlId value, @NotNull RemovalCause cause) {
        // Runs the same way for every removal cause.
        IOUtil.closeQuietly(value);
    }
}
