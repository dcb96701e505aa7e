/*
 * Binds the script event handlers declared on a collection's attributes to either the collection
 * or one of its objects. bindEvents asks the collection for the event names of a scope, fetches
 * each handler's script text through the lookup helper chosen by the scope type, and picks the
 * language from the text or the app default. It then strips the language prefix and passes the
 * body to the matching bind method. Each helper rethrows any lookup exception as the unchecked
 * result of Throwables.propagate, so callers need no try block.
 */
package com.pelvera.android.script.events;

import app.script.ScriptLanguage;

import android.text.TextUtils;

import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import app.error.Throwables;

import java.util.Collection;

import app.core.AppContext;

public abstract class EventBinder
{
    /**
     * Returns the script text of a collection-level event; any exception from the lookup is
     * rethrown unchecked.
     */
    public static String getCollPropertyValue(IXoneCollection objColl, String eventName)
    {
        try
        {
            return objColl.CollPropertyValue(eventName);

        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }

    }

    public static String getGroupPropertyValue(IXoneCollection objColl, String propertyName, String eventName)
    {
        try
        {
            return objColl.GroupPropertyValue(propertyName, eventName);

        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }

    }

    public static String getFieldPropertyValue(IXoneObject objItem, String propertyName, String eventName)
    {
        try
        {
            return objItem.FieldPropertyValue(propertyName, eventName);

        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }

    }

    /**
     * bindEvents calls this only for the "frame" type and passes that type string as nodeType.
     */
    public static String getNodePropertyValue(IXoneObject objItem, String nodeType, String propertyName, String eventName)
    {
        try
        {
            return objItem.NodePropertyValue(nodeType, propertyName, eventName);

        }
        catch (Exception e)
        {
            throw Throwables.propagate(e);
        }

    }

    /**
     * Returns without binding when the collection or item is null or type is empty. Type "coll"
     * binds the collection's own events to the collection; every other type binds to objItem, with
     * propertyName selecting the attribute whose events are read.
     */
    public static void bindEvents(AppContext appContext, IXoneObject objItem, IXoneCollection objColl, String type, String propertyName)
    {
        // The object is the default target; only the "coll" type replaces it with the collection.
        IBindable objBindable = objItem;

        if(objColl == null || objItem == null || TextUtils.isEmpty(type))
            return;

        Collection<String> collEvents;

        // Collection-level events are bound to the collection itself
        if(type.equals("coll"))
        {
            collEvents = objColl.getOwnAttrsEvents();
            objBindable = objColl;
        }
        else
            collEvents = objColl.getAttrsEvents(type, propertyName);

        if(collEvents == null || collEvents.isEmpty())
            return;

        for(String eventName : collEvents)
        {
            String strPropValue;

            if(type.equals("coll"))
            {
                strPropValue = getCollPropertyValue(objColl, eventName);
            }
            else
            {
                // Types other than group, prop and frame fall back to the same field lookup as
                // prop.
                switch(type)
                {
                    case "group":
                    {
                         strPropValue = getGroupPropertyValue(objColl, propertyName, eventName);
                    }
                    break;

                    case "prop":
                    {
                        strPropValue = getFieldPropertyValue(objItem, propertyName, eventName);
                    }
                    break;

                    case "frame":
                    {
                        strPropValue = getNodePropertyValue(objItem, type, propertyName, eventName);
                    }
                    break;

                    default:
                    {
                        strPropValue = getFieldPropertyValue(objItem, propertyName, eventName);
                    }
                }

            }

            // Trimming puts any language prefix at index 0, so the startsWith checks below can
            // find it.
            strPropValue = strPropValue.trim();

            // The app's default language is the fallback argument, so the per-case checks strip
            // the prefix only when the text carries it; text without a prefix is bound unchanged.
            ScriptLanguage scriptLanguage = ScriptLanguage.fromPrefix(strPropValue, appContext.getXoneApp().getDefaultScriptLanguage());

            switch(scriptLanguage)
            {
                case Javascript:
                {
                    String prefix = scriptLanguage.getScriptPrefix();

                    if(strPropValue.startsWith(prefix))
                        strPropValue = strPropValue.substring(prefix.length());

                    objBindable.bind(true, propertyName, eventName, strPropValue);

                }
                break;

                case Vbscript:
                {
                    String prefix = scriptLanguage.getScriptPrefix();

                    if(strPropValue.startsWith(prefix))
                        strPropValue = strPropValue.substring(prefix.length());

                    objBindable.bindVbscript(true, propertyName, eventName, strPropValue);

                }
                break;

                case Java:
                {
                    String prefix = scriptLanguage.getScriptPrefix();

                    if(strPropValue.startsWith(prefix))
                        strPropValue = strPropValue.substring(prefix.length());

                    objBindable.bindJava(true, propertyName, eventName, strPropValue);

                }
                break;

                // Any other language aborts the loop, so events after this one stay unbound.
                default:
                    throw new IllegalArgumentException("Unknown script language for event " + eventName + " in property " + propertyName);

            }

        }

    }

}
