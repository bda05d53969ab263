/*
 * Declares a service that hands out control ids by name, plus a lookup that fetches an account's
 * instance through the file-based factory's registry entry.
 */
package com.elsatia.execution.controlid;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.util.management.Service;

public interface ControlIdService extends Service {

    ControlId getControlId(String controlIdName);

    final class Lookup {

        private Lookup() {
        }
        
        public static ControlIdService getInstance(AccountConfig accountConfig) {
            return (ControlIdService) accountConfig.getService(FileControlIdService.DEFAULT_REGISTRY_FACTORY);
        }
    }
}
