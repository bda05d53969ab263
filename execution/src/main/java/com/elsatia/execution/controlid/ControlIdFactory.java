/*
 * Supplies named ControlId instances from a Caffeine cache, creating each missing one through the
 * subclass hook createControlId with the account's container config. The cache's size and its idle
 * and total lifetimes come from container properties. ControlIdCacheRemovalListener closes removed
 * entries, and stop empties the cache.
 */
package com.elsatia.execution.controlid;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.FileUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class ControlIdFactory implements ControlIdService {
    public static final String SERVICE_NAME = "ControlIdService";

    private static final int MAX_CONTROLIDS = 20;
    private static final int DEFAULT_CONTROLIDS = 5;
    private static final String CONTROL_ID_STR = "controlid";

    private static final long DEFAULT_IDLE_TIMEOUT = 10;
    private static final long MAX_IDLE_TIMEOUT = 300;
    private static final long DEFAULT_TIME_TO_LIVE = 60;
    private static final long MAX_TIME_TO_LIVE = 300;

    public static final File DEFAULT_CONTROLID_DIR = new File(FileUtil.WORKING_DIR, CONTROL_ID_STR);

    private final Cache<String,ControlId> _controlIds;
    protected final AccountConfig _accountConfig;

    public ControlIdFactory(AccountConfig accountConfig) {
        _accountConfig = accountConfig;
        // Must follow the assignment above, since createCache reads the container config from
        // _accountConfig.
        _controlIds = createCache();
    }

    public abstract ControlId createControlId(String id, ContainerConfig containerConfig);

    public abstract List<String> getAllControlIds(ContainerConfig containerConfig) throws IOException;

    @Override
    public ControlId getControlId(String name) {
        // Caffeine runs the loader only when the name is absent, and keeps its result for later
        // calls until eviction or expiry.
        return _controlIds.get(name,(key) -> createControlId(key, _accountConfig.getContainerConfig()));
    }

    private Cache<String,ControlId> createCache() {
        ContainerConfig containerConfig = _accountConfig.getContainerConfig();
        // Each limit takes the absolute value and then caps it: a maxids of -30 becomes 30, and
        // min(20, 30) gives 20, while an unset property yields 5.
        int maxIds = Math.min(MAX_CONTROLIDS, Math.abs(containerConfig.getIntContainerProperty("com.elsatia.container.controlid.maxids",DEFAULT_CONTROLIDS)));
        long ttl = Math.min(MAX_TIME_TO_LIVE,Math.abs(containerConfig.getLongContainerProperty("com.elsatia.container.controlid.ttlTimeoutSec",DEFAULT_TIME_TO_LIVE)));
        long idleTimeout = Math.min(MAX_IDLE_TIMEOUT,Math.abs(containerConfig.getLongContainerProperty("com.elsatia.container.controlid.idleTimeoutSec",DEFAULT_IDLE_TIMEOUT)));

        // An entry leaves when it has gone unread for idleTimeout seconds or when ttl seconds have
        // passed since it was written, whichever comes first.
        return Caffeine.newBuilder()
                .maximumSize(maxIds)
                .expireAfterAccess(idleTimeout, TimeUnit.SECONDS)
                .expireAfterWrite(ttl, TimeUnit.SECONDS)
                .removalListener(new ControlIdCacheRemovalListener())
                .build();
    }

    protected static String formatControlIdName(String name) { return FileUtil.safeFileName(name); }

    @Override
    public String getName() { return SERVICE_NAME;}

    /**
     * Invalidating every entry passes each one to the removal listener, which closes it.
     */
    @Override public void stop() { _controlIds.invalidateAll(); }
}
