package com.elsatia.execution.controlid;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.FileUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of a control id service which stores all the control ids in files.
 *
 *
 */
public class FileControlIdService extends ControlIdFactory {

    /**
     * Registered under "ControlIdService". The registry context must be an AccountConfig.
     */
    public static final ServiceRegistry.Factory DEFAULT_REGISTRY_FACTORY = new ServiceRegistry.Factory() {

        @Override
        public String getServiceName() {
            return SERVICE_NAME;
        }

        @Override
        public Service create(Object context) {
            try {
                // Any failure, including a context of the wrong type, is rethrown as an
                // IllegalStateException.
                return new FileControlIdService((AccountConfig)context);
            } catch (Exception e) {
                throw new IllegalStateException("Could not setup account control ids for " + context, e);
            }
        }
    };
    
    /** Directory where all control id information is stored. */
    protected File _controlIdDir = DEFAULT_CONTROLID_DIR;

    public FileControlIdService(AccountConfig accountConfig) throws Exception {
        super(accountConfig);
        // With no account, or an account without its own control id directory, the default
        // directory stays in use.
        if (_accountConfig != null) {           // may be null if no account
                 /* get the base control id directory */
            File dir = _accountConfig.getControlIdDir();
            if (dir != null) {
                _controlIdDir = dir;
            }
        }  
        /* make sure this directory is created */
        FileUtil.ensureDir(_controlIdDir);
    }

    /**
     * Creates a control id instance.
     *
     * @param controlIdName - The name of the control id to create.
     * @return The ControlId for the name.
     */
    @Override
    public ControlId createControlId(String controlIdName, ContainerConfig containerConfig) {

        // A new instance is made on every call. Each instance has its own in-process lock, and the
        // file lock coordinates access to the same directory.
        return new ControlIdImpl(_controlIdDir, formatControlIdName(controlIdName), containerConfig);
    }

    /**
     * Loads all of the files in the directory.  Only gets directories which represent databases.
     *
     * @return <code>List<String></code> containing all control id containers.
     */
    @Override
    public List<String> getAllControlIds(ContainerConfig containerConfig) throws IOException {
        List<String> allControlIds = new ArrayList<String>();
        // A missing or unreadable directory yields an empty list. Each subdirectory name is taken
        // as a control id name.
        if (FileUtil.isReadableDirectory(_controlIdDir)) {
            for (File controlIdFile : _controlIdDir.listFiles(FileUtil.directoryFilter())) {
                if (controlIdFile.isDirectory()) {
                    allControlIds.add(controlIdFile.getName());
                }
            }
        }

        return allControlIds;
    }
}
