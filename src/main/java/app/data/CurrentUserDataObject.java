/*
 * Data object that stores values like its base class but also reacts to the MAP_IDCURRENTUSER key.
 * A positive numeric id makes the owner app load that user, and the user's three levels, rights
 * and a derived administrator flag are copied into MAP_SYS_* properties. The owner app is then
 * told that the current user changed. It is told this for any value written under that key,
 * numeric or not.
 */
package app.data;

import app.util.CalendarUtils;
import app.util.ValueConverter;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public final class CurrentUserDataObject extends XoneDataObject {
    public CurrentUserDataObject(XoneDataCollection collection) {
        super(collection);
    }

    @Override
    public void put(String key, long value) {
        // Boxes the primitive so that the override below, with its user-id handling, also runs for
        // long values.
        this.put(key, new Long(value));
    }

    @Override
    public void put(String key, Object value) {
        // The value is stored first, so it is already in place when the owner app loads the user
        // and is notified.
        super.put(key, value);
        if (key.equals("MAP_IDCURRENTUSER")) {
            if (CalendarUtils.isNumber(value)) {
                long userId = ValueConverter.toLong(value);
                long adminFlag = 0L;
                // A zero or negative id skips loading, and the MAP_SYS_* properties keep their
                // earlier values.
                if (userId > 0L) {
                    this.getOwnerApp().loadUser(userId);
                    if (this.getOwnerApp().getUser() != null) {
                        XoneDataObject user = this.getOwnerApp().getUser();
                        Object level1 = user.get("%LEVEL1");
                        this.SetPropertyValue("MAP_SYS_USERLEVEL1", level1);
                        Object level2 = user.get("%LEVEL2");
                        this.SetPropertyValue("MAP_SYS_USERLEVEL2", level2);
                        Object level3 = user.get("%LEVEL3");
                        this.SetPropertyValue("MAP_SYS_USERLEVEL3", level3);
                        boolean isAdmin = false;
                        if (CalendarUtils.isNumber(level3)) {
                            if (ValueConverter.toLong(level3) != 0L) {
                                isAdmin = true;
                            }
                        }

                        Object rights = user.get("DERECHOS");
                        // All rights bits set in the low byte also make the user an administrator
                        if ((ValueConverter.toLong(rights) & 0xFFL) == 255L) {
                            isAdmin = true;
                        }

                        this.SetPropertyValue("MAP_SYS_DERECHOS", rights);
                        // The flag is stored as Long 0 or 1. For example, DERECHOS 0x1FF has a low
                        // byte of 255, so the user gets 1 even when %LEVEL3 is 0.
                        Long adminValue = new Long(adminFlag);
                        if (isAdmin) {
                            ++adminFlag;
                            adminValue = new Long(adminFlag);
                        }

                        this.SetPropertyValue("MAP_SYS_USERISADMIN", adminValue);
                    }
                }
            }

            this.getOwnerApp().onCurrentUserChanged();
        }

    }
}
