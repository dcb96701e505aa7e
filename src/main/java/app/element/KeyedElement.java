/*
 * Base element that requires a non-null key and returns it from getKey; subclasses supply resolve.
 */
package app.element;

import checks.ParameterChecks;

public abstract class KeyedElement implements Resolver.Element2 {

  public final Resolver.Key2 key;

  public KeyedElement(Resolver.Key2 key) {
    super();
    ParameterChecks.checkNotNull(key, "key");
    this.key = key;
  }

  @Override
  public Resolver.Key2 getKey() {
    return this.key;
  }
}
