package app.script;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;

import java.util.Vector;

import app.core.ValueToken;
import app.util.StringUtils;

/**
 * Evaluates a mapping condition such as "[STATE]=2 or [NAME]=''" against one data object: every
 * bracketed field is replaced by the object's value before app.data.ExpressionEvaluator runs the
 * expression.
 */
public final class ExpressionEvaluator {
    private ExpressionEvaluator() {
    }

    /**
     * An empty condition, or no object, is false.
     */
    public static boolean evaluate(IXoneObject dataObject, String expression) {
        return evaluateCondition(dataObject, expression);
    }

    public static boolean evaluateCondition(IXoneObject dataObject, String expression) {
        if (dataObject == null || TextUtils.isEmpty(expression))
            return false;

        app.data.ExpressionEvaluator evaluator = new app.data.ExpressionEvaluator(dataObject.getOwnerApp().getMessageHolder());
        if (evaluator.parse(expression) == -1)
            throw new IllegalArgumentException("Cannot parse condition " + expression);

        Vector items = evaluator.getChain().getItems();
        for (int i = 0; i < items.size(); i++) {
            ValueToken token = (ValueToken) items.elementAt(i);
            String fieldName = token.getListName();
            if (TextUtils.isEmpty(fieldName))
                continue;

            Object value = dataObject.GetPropertyValue(fieldName);
            items.setElementAt(new ValueToken(value == null ? "" : value), i);
        }

        return toBoolean(evaluator.process(evaluator.getChain()));
    }

    public static boolean toBoolean(Object result) {
        if (result instanceof ValueToken)
            result = ((ValueToken) result).getValue();

        if (result instanceof Boolean)
            return (Boolean) result;

        if (result instanceof Number)
            return ((Number) result).doubleValue() != 0;

        return result != null && StringUtils.parseBoolean(result.toString(), false);
    }
}
