package app.data;

/**
 * The context a rule list is evaluated in (the rule and action methods of XoneDataObject take
 * one; the callers pass none yet, so it has no members).
 */
public interface RuleContext {
}
