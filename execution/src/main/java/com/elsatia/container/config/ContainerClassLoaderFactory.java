package com.elsatia.container.config;

import java.util.function.UnaryOperator;

/**
 * Creates the class loaders of the container, each over the parent loader its type requires.
 */
public class ContainerClassLoaderFactory {

  /**
   * The kinds of class loaders.
   */
  public enum ClassLoaderType {
    /** The loader of scripting engines and user scripts. */
    SCRIPT
  }

  private final ClassLoader _containerLoader;

  /**
   * Creates a factory whose loaders have the given container loader as parent.
   */
  public ContainerClassLoaderFactory(ClassLoader containerLoader) {
    _containerLoader = containerLoader;
  }

  /**
   * Creates a class loader of the given type: the builder gets the parent for that type and returns the
   * new loader.
   */
  public ClassLoader createClassLoader(ClassLoaderType type, UnaryOperator<ClassLoader> builder) {
    // every type has the container loader as parent
    return builder.apply(_containerLoader);
  }
}
