/*
 * Holds the UART service and characteristic UUIDs as enum constants, each parsed into a UUID once
 * when the enum loads, so a malformed string would fail initialization of the whole enum.
 */
package app.ble.uart;

import java.util.UUID;

public enum BleUuid {
    Service("0000fefb-0000-1000-8000-00805f9b34fb"),
    Rx("00000001-0000-1000-8000-008025000000"),
    Tx("00000002-0000-1000-8000-008025000000"),
    RxCredits("00000003-0000-1000-8000-008025000000"),
    TxCredits("00000004-0000-1000-8000-008025000000"),
    TxAndTxCredits("00002902-0000-1000-8000-00805f9b34fb");

    public final UUID uuid;

    BleUuid(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    /**
     * Builds a new array on each call, in declaration order, so callers may change it freely.
     */
    public static BleUuid[] all() {
        return new BleUuid[] {Service, Rx, Tx, RxCredits, TxCredits, TxAndTxCredits};
    }

    public UUID getUuid() {
        return uuid;
    }
}
