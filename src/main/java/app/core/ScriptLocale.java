/*
 * Hands out locale data as an untyped Object.
 */
package app.core;

public interface ScriptLocale {
  Object getLocaleData();
}
