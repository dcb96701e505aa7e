/*
 * Vector used as a last-in, first-out stack of expressions, with the top at the highest index.
 * peek and pop return null on an empty stack instead of throwing. copyTo replaces the target
 * vector's contents with these elements from bottom to top.
 */
package script.vbs;

import java.util.Vector;

public final class ExpressionStack extends Vector
{
    public ExpressionStack()
    {
    }

    public void copyTo(Vector vector)
    {
        vector.removeAllElements();
        for(int i = 0; i < size(); i++)
            vector.addElement((Expression)elementAt(i));
    }

    public void push(Expression expression)
    {
        addElement(expression);
    }

    public Expression peek()
    {
        if(size() > 0)
            return (Expression)elementAt(size() - 1);
        else
            return null;
    }

    public Expression pop()
    {
        if(size() == 0)
        {
            return null;
        } else
        {
            Expression expression = (Expression)elementAt(size() - 1);
            removeElementAt(size() - 1);
            return expression;
        }
    }
}
