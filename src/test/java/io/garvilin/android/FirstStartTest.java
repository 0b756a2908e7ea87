package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartShowsTheProviderList() {
        EmailListActivity launcher = Robolectric.buildActivity(EmailListActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();
        assertNotNull(create.findViewById(R.id.gmail_account_button));
    }
}
