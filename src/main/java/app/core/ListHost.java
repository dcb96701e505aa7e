package app.core;

/**
 * A list view that runs collection commands and date/time selections on its selected row.
 */
public interface ListHost {

    void COLCMD(String cmd, Object[] args, boolean refreshAfter);

    void setDateTime(String date, String time, boolean refreshAfter);
}
