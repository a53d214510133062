package com.welriren.stickers.external;

import static com.welriren.stickers.TestSupport.texts;
import static com.welriren.stickers.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.welriren.stickers.R;
import com.welriren.stickers.TestSupport;
import com.welriren.stickers.external.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CatalogServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startCatalog();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startsWithTabsBottomNavigationAndNewestPacks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        assertNotNull(navigation.getMenu().findItem(R.id.navigation_stickerbook));
        RecyclerView packList = activity.findViewById(R.id.pack_list);
        waitFor(() -> packList.getAdapter().getItemCount() == 4);
        packList.measure(0, 0);
        packList.layout(0, 0, 1080, 1920);
        assertTrue(texts(packList).toString(), texts(packList).contains("Cats"));
    }
}
