/*
 * States of the stylesheet parser's character-by-character state machine, one per expected or
 * partly read token.
 */
package css;

public enum ParserState {
    ExpectingSelector,
    ExpectingCommentOpenComplete,
    GettingComment,
    ExpectingCommentClose,
    GettingSelector,
    ExpectingOpenBrace,
    ExpectingRuleKey,
    GettingRuleKey,
    ExpectingRuleValue,
    GettingRuleValue,
}
