/*
 * Holds named parameter values for a call on a collection or on a data object. bind names each
 * argument from its EventArg, or else from the name attribute of the matching param child, or else
 * as Param1, Param2 and so on. It stores each one through put. put creates the table on first use,
 * ignores empty names and removes a name whose value is null.
 */
package app.data;

import app.core.XmlNode;
import app.core.XmlNodeList;

import app.events.EventArg;

import app.util.StringUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public final class ParamSet {
   /**
    * Null until the first put, so getValues returns null before any value is stored.
    */
   public Hashtable values;
   public XoneDataCollection collection;
   public final Vector list;
   public XoneDataObject object;

   public void bind(XmlNode node, Object[] args) {
      XmlNodeList xnList = node != null ? node.getChildNodesByName("param") : null;
      int l = args.length;

      Object v;
      String s;
      for(int n = 0; n < l; ++n) {
         v = args[n];
         if (v instanceof EventArg) {
            EventArg value = (EventArg)v;
            s = value.getName();
            v = value.getValue();
         } else {
            if (xnList != null && n < xnList.count()) {
               s = xnList.get(n).getAttribute("name");
            } else {
               s = null;
            }

            if (StringUtils.isEmpty(s)) {
               // Numbering starts at 1 and uses Locale.US so the digits stay ASCII; the third
               // unnamed argument becomes Param3.
               s = String.format(Locale.US, "Param%d", n + 1);
            }
         }

         this.put(s, v);
      }

   }

   public void bind(Object[] args) {
      this.bind(null, args);
   }

   public Map getValues() {
      return this.values;
   }

   public void put(String name, Object value) {
      if (this.values == null) {
         this.values = new Hashtable();
      }

      if (StringUtils.isEmpty(name)) {
         return;
      }

      if (value != null) {
         this.values.put(name, value);
      } else {
         this.values.remove(name);
      }

   }

   public XoneDataCollection getCollection() {
      return this.collection;
   }

   public Vector getList() {
      return this.list;
   }

   public XoneDataObject getObject() {
      return this.object;
   }

   public ParamSet(XoneDataCollection collection) {
      this.collection = collection;
      this.list = new Vector();
   }

   public ParamSet(XoneDataObject object) {
      this.object = object;
      this.list = new Vector();
   }
}
