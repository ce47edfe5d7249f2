/*
 * Starts MainActivity with no saved routers and checks the start screen: the subtitle asks for a
 * router to be added, and the list has no router rows, only two footer rows for adding one, search
 * first and direct entry second.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RouterListTest {

    @Test
    public void startShowsEmptyRouterListWithAddRows() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.subtitle_add_router),
                ((TextView) activity.findViewById(R.id.subtitle_text2)).getText().toString());
        ListView list = activity.findViewById(R.id.list);
        // The adapter count includes the footer views, so subtracting them leaves the number of
        // router rows.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        assertEquals(2, list.getFooterViewsCount());
        assertEquals("공유기 검색으로 추가", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("직접 입력으로 추가", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
    }
}
