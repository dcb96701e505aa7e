package com.pelvera.android.framework.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
