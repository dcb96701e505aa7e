package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The calendar screen, opened with the intent mainEntry.openCollection builds for a collection whose viewmode is calendar. */
@RunWith(RobolectricTestRunner.class)
public class MainCalendarViewActivityTest {

    @Test
    public void calendarScreenShowsTheCollectionInMonthMode() throws Exception {
        UiTestApp.load();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        intent.putExtra("mode", 0);
        intent.putExtra("mask", 255);
        final MainCalendarViewActivity screen = Robolectric.buildActivity(MainCalendarViewActivity.class, intent).setup().get();

        assertFalse(screen.isFinishing());
        assertNotNull(screen.calendarView);
        assertSame(screen.calendarView, screen.findViewById(com.pelvera.android.framework.ViewIds.calendar));
        assertEquals(0, screen.calendarView.getViewMode());
    }

    @Test
    public void firstMessageDialogShowsItsText() throws Exception {
        UiTestApp.load();
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra("collname", "Items");
        final MainCalendarViewActivity screen = Robolectric.buildActivity(MainCalendarViewActivity.class, intent).setup().get();

        final Message msg = screen.handler.obtainMessage(700);
        final Bundle data = new Bundle();
        data.putInt("code", 0);
        data.putString("title", "Calendar");
        data.putString("message", "Meeting moved");
        msg.setData(data);
        screen.handler.sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("Meeting moved", String.valueOf(shadowOf(dialog).getMessage()));
    }
}
