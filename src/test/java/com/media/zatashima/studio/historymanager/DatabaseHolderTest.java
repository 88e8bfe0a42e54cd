package com.media.zatashima.studio.historymanager;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHolderTest {
    @Test
    public void opensTheHistoryStore() {
        DatabaseHolder.initialize(RuntimeEnvironment.getApplication());
        assertNotNull(DatabaseHolder.getBoxStore());
        DatabaseHolder.getBoxStore().close();
    }
}
