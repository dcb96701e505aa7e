/*
 * Key that wraps a base key together with a TypeCaster. Nested SafeKeys collapse to the innermost
 * key that is not a SafeKey, so matchesKey accepts either this key or that root key. castElement
 * runs an element through the caster.
 */
package app.element;

import function.TypeCaster;

import checks.ParameterChecks;

public abstract class SafeKey implements Resolver.Key2 {

  public final Resolver.Key2 rootKey;
  public final TypeCaster safeCast;

  public SafeKey(Resolver.Key2 baseKey, TypeCaster safeCast) {
    super();
    ParameterChecks.checkNotNull(baseKey, "baseKey");
    ParameterChecks.checkNotNull(safeCast, "safeCast");
    this.safeCast = safeCast;
    // Example: SafeKey B built on SafeKey A, which is built on key K, gets rootKey K, not A, so B
    // matches K directly.
    if (baseKey instanceof SafeKey) {
      this.rootKey = ((SafeKey) baseKey).rootKey;
    } else {
      this.rootKey = baseKey;
    }
  }

  public final boolean matchesKey(Resolver.Key2 key) {
    ParameterChecks.checkNotNull(key, "key");
    return (key == this) || (this.rootKey == key);
  }

  public final Resolver.Element2 castElement(Resolver.Element2 element) {
    ParameterChecks.checkNotNull(element, "element");
    return (Resolver.Element2)this.safeCast.cast(element);
  }
}
