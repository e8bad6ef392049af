package com.norvolix.android.aresmarketlist;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.norvolix.android.aresmarketlist.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

    @Test
    public void firstStartShowsDefaultList() {
        ActivityController<MainView> c = Robolectric.buildActivity(MainView.class).setup();
        ShadowLooper.idleMainLooper();
        ListView lv = (ListView) c.get().findViewById(R.id.marketList);
        assertNotNull(lv);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("My list (4)", lv.getAdapter().getItem(0).toString());
    }
}
