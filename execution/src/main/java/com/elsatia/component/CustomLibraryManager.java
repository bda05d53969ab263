package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.customlibrary.LibraryDeploymentType;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the custom libraries of an account and tells listeners when they are refreshed. One instance per
 * account, obtained through the account's service registry.
 */
public final class CustomLibraryManager implements Service {

  /** The service name. */
  public static final String SERVICE_NAME = "CustomLibraryManager";
  /** The file, in a library directory, naming one excluded jar per line. */
  public static final String BLACKLIST_FILE = "blacklist.txt";

  private static final ServiceRegistry.Factory REGISTRY_FACTORY = new ServiceRegistry.Factory() {
    public String getServiceName() {
      return SERVICE_NAME;
    }

    public Service create(Object context) {
      return new CustomLibraryManager();
    }
  };

  private final List<Listener> _listeners = new CopyOnWriteArrayList<Listener>();

  private CustomLibraryManager() {
  }

  /**
   * Returns the library manager of an account.
   *
   * @param accountConfig the account
   * @return the manager
   */
  public static CustomLibraryManager getInstance(AccountConfig accountConfig) {
    return accountConfig.getService(REGISTRY_FACTORY);
  }

  /**
   * Adds a listener told of every refresh.
   *
   * @param listener the listener
   */
  public void addListener(Listener listener) {
    _listeners.add(listener);
  }

  /**
   * Tells the listeners that libraries of the given kind were refreshed.
   *
   * @param deploymentType the kind of libraries refreshed
   */
  public void refresh(LibraryDeploymentType deploymentType) {
    CustomLibraryRefreshMetaInfo info = new CustomLibraryRefreshMetaInfo(deploymentType);
    for (Listener listener : _listeners) {
      listener.customLibraryRefreshed(info);
    }
  }

  public String getName() {
    return SERVICE_NAME;
  }

  public void stop() {
    _listeners.clear();
  }

  /**
   * Returns a filter accepting the {@code .jar} files of a directory that its {@code blacklist.txt} does not name.
   *
   * @param dir the library directory
   * @return the filter
   * @throws UncheckedIOException if the blacklist exists but cannot be read
   */
  public static FileFilter getJarBlackListFileFilter(File dir) {
    final Set<String> blackList = new HashSet<String>();
    File blackListFile = new File(dir, BLACKLIST_FILE);
    if (blackListFile.isFile()) {
      try {
        for (String line : Files.readAllLines(blackListFile.toPath(), StandardCharsets.UTF_8)) {
          if (!line.trim().isEmpty()) {
            blackList.add(line.trim());
          }
        }
      } catch (IOException e) {
        throw new UncheckedIOException("Unable to read " + blackListFile, e);
      }
    }
    return new FileFilter() {
      public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")
            && !blackList.contains(file.getName());
      }
    };
  }

  /**
   * Told when custom libraries are refreshed.
   */
  public interface Listener {

    /**
     * Called after a refresh.
     *
     * @param info what was refreshed
     */
    void customLibraryRefreshed(CustomLibraryRefreshMetaInfo info);
  }
}
