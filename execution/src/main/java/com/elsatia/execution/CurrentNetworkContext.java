package com.elsatia.execution;

import com.elsatia.connector.api.network.NetworkAuthenticator;
import com.elsatia.util.ObjectUtil;

import java.net.CookieHandler;

/**
 * This function manages a {@code NetworkContext} that contains within it information about the authenticator and
 * cookie handler.
 */
public final class CurrentNetworkContext {
    private static final ThreadLocal<NetworkContext> _context = new ThreadLocal<NetworkContext>();
    //Setting default context here.
    private static final NetworkContext _defaultContext = new NetworkContext() {
        @Override
        public String getName() {
            return "Default Context";
        }

        @Override
        public CookieScope getCookieScope() {
            return CookieScope.GLOBAL;
        }

        @Override
        public CookieHandler getCookieHandler() {
            return null;
        }

        @Override
        public NetworkAuthenticator getAuthenticator() {
            return null;
        }
    };

    private CurrentNetworkContext() {
        // nothing to do
    }

    public static NetworkContext get() {
        return ObjectUtil.defaultIfNull(_context.get(), _defaultContext);
    }

    /**
     * Sets the current context on the thread. Valid values in this case are either null or a non-null instance of
     * NetworkContext.
     *
     * @param current The context instance we wish to set
     */
    public static void set(NetworkContext current) {
        // Unlike CurrentExecutionContext.set, null is stored as is. get then falls back to the
        // default context in the same way.
        _context.set(current);
    }

    public static void remove() {
        _context.remove();
    }

    /**
     * @return The current context instance, possibly null; the thread local is cleared.
     */
    static NetworkContext popCurrent() {
        // Returns the raw thread-local value, possibly null, never the default context.
        NetworkContext context = _context.get();
        _context.remove();
        return context;
    }
}
