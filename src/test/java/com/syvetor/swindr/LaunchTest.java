/*
 * Checks that ActivitySplash, started with nothing saved, opens no activity after 1900 ms of idle
 * time and opens ActivityLogOrReg once 200 ms more have passed.
 */
package com.syvetor.swindr;

import android.app.Activity;

import com.syvetor.swindr.activity.ActivityLogOrReg;
import com.syvetor.swindr.activity.ActivitySplash;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LaunchTest extends AppTest {

    @Test
    public void nothingSavedGoesToSignInAfterTheDelay() {
        ActivitySplash splash = start(ActivitySplash.class, null);
        idleFor(1900);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // This crosses the delay at 2100 ms in all.
        idleFor(200);
        Activity next = follow(splash);
        assertEquals(ActivityLogOrReg.class, next.getClass());
    }
}
