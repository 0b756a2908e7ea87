package io.garvilin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class AccountJobsTest extends AppTest {

    @Test
    public void addYahooAccount() throws Exception {
        server.deliver("alice@example.com", "Bob Baker", "bob@example.com", "Lunch", "<p>Friday?</p>");
        server.deliver("alice@example.com", "Carol Clark", "carol@example.com", "Kickoff", "<p>Monday</p>");
        EmailListActivity inbox = addYahooAccount("alice@example.com", "alice-pass", "Alice Archer");
        EVOAccount account = inbox.getActiveAccount();
        assertNotNull(account);
        assertEquals("alice@example.com", account.getUsername());
        ListView list = ((PullToRefreshListView) inbox.findViewById(R.id.email_list)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        System.out.println("ITEMS " + list.getAdapter().getCount());
    }
}
