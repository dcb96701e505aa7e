/*
 * Builds a lookup from class to handler out of a set of bindings.
 */
package app.registry;

import handler.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HandlerRegistry {
   public final Map handlers = new HashMap();

   public HandlerRegistry(Set bindings) {
      // Bindings that share a type overwrite each other, so the last one the set iterates wins.
      for (Binding binding : (Set<Binding>) bindings) {
         this.handlers.put(binding.getType(), binding.getHandler());
      }

   }

   /**
    * Pairs a class with the handler the registry stores under it.
    */
   public static class Binding {
      public final Class type;
      public final Handler handler;

      public Binding(Class type, Handler handler) {
         this.type = type;
         this.handler = handler;
      }

      public final Handler getHandler() {
         return this.handler;
      }

      public final Class getType() {
         return this.type;
      }
   }
}
