/*
 * Lists three lock states; all returns a fresh array in declaration order.
 */
package app.transfer;

public enum LockState {
   UNLOCKED,
   LOCKED,
   UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING;

   public static LockState[] all() {
      return new LockState[]{
            UNLOCKED,
            LOCKED,
            UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING
      };
   }

}
