package com.weldedor.app.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.fragment.DtListFragment;
import com.weldedor.app.ui.common.ContentEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** I5 content editor and I13 activity feed (nothing starts either: opened with what their code reads). */
@RunWith(RobolectricTestRunner.class)
public class ContentAndFeedTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void contentEditorShowsTheCachedParagraphs() {
        AppContext.getInstance().mCache.put(ContentEditorActivity.CONTENT_CACHE,
                "[{\"type\":\"txt\",\"content\":\"第一段\"},{\"type\":\"img\",\"content\":\"/Uploads/p.jpg\"}]");
        ContentEditorActivity editor = Robolectric.buildActivity(ContentEditorActivity.class).setup().get();
        ListView list = editor.findViewById(R.id.paragraph_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("第一段", ((EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.et_content))
                .getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void activityFeedListsTheOwnersEntriesNewestFirst() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DtListFragment feed = new DtListFragment();
        Bundle args = new Bundle();
        args.putString("owner", "1");
        args.putString("owner_type", "store");
        feed.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commitNow();

        ListView list = host.findViewById(R.id.listview);
        Backend.await(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.GONE, host.findViewById(R.id.error_layout).getVisibility());
        String texts = Backend.texts(host);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(texts, texts.indexOf("发布了文章") < texts.indexOf("上架了新商品"));
        assertFalse(texts.contains("上传了视频"));
    }
}
