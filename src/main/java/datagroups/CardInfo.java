package datagroups;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * DG13, optional details of the Spanish card: its text items in card order, the support number
 * (IDESP) first and the parents' names second.
 */
public final class CardInfo extends LdsFile {

    public CardInfo(byte[] bytes) {
        super(bytes);
    }

    public String getItem(int index) {
        final List<byte[]> values = primitiveValues();
        return index < values.size() ? unfill(new String(values.get(index), StandardCharsets.UTF_8)) : "";
    }

    public String getDniSupportNumber() {
        return getItem(0);
    }

    public String getParentsNames() {
        return getItem(1);
    }

    @Override
    public String toString() {
        return getDniSupportNumber() + ", " + getParentsNames();
    }
}
