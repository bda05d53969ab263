// Stand-in replacing Restlet 1.x's client class org.restlet.data.Language, written from the callers.
package org.restlet.data;

/**
 * The language of a representation. The callers only pass null, so it carries nothing.
 */
public final class Language {

  private Language() {
  }
}
