/*
 * Checks the store-news screens for the signed-in store manager: the article list fragment, its
 * add action and row sheet, and the editor saving an existing or a new article. Each test starts
 * the backend and signs in through Merchant, builds its screens with Merchant.open and checks the
 * outcome in the articles rows held by State.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.fragment.MStoreArticleListFragment;
import com.weldedor.app.ui.store_manage.MStoreArticleActivity;
import com.weldedor.app.ui.store_manage.StoreArticleEditActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's news, opened from the hub's 店铺动态 row; writing, editing and deleting an article. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
    }

    @Test
    public void listsNewsOpensTheEditorAndDeletes() throws Exception {
        // The first fragment of the activity holds the article list.
        MStoreArticleActivity news = Merchant.open(MStoreArticleActivity.class, new Intent());
        MStoreArticleListFragment fragment = (MStoreArticleListFragment) news.getSupportFragmentManager().getFragments().get(0);
        ListView list = fragment.getView().findViewById(R.id.listview);
        Merchant.listShows(list, "新店开业酬宾");
        ((Toolbar) news.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        // The add action starts the editor with id 0, which marks a new article.
        assertEquals("0", Backend.next(news).getStringExtra("id"));

        Merchant.tapRow(list, "新店开业酬宾");
        // Sheet item 0 of the tapped row starts the editor for article 1.
        fragment.sheetItemSelected(0);
        Intent edit = Backend.next(news);
        assertEquals(StoreArticleEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", edit.getStringExtra("id"));
        // Sheet item 2 deletes the article once Backend.ok confirms it.
        fragment.sheetItemSelected(2);
        Backend.ok();
        Backend.await(() -> !Merchant.hasRow(list, "新店开业酬宾"));
        // Row 1 of articles must be gone after the delete.
        assertEquals(null, State.get().row("articles", 1));
    }

    @Test
    public void articleIsEditedAndANewOneNeedsATitle() throws Exception {
        StoreArticleEditActivity edit = Merchant.open(StoreArticleEditActivity.class, new Intent().putExtra("id", "1"));
        EditText title = edit.findViewById(R.id.et_title);
        // Waits for the loaded title before typing, so the load cannot replace the typed text.
        Backend.await(() -> "新店开业酬宾".equals(title.getText().toString()));
        title.setText("周年店庆");
        ((EditText) edit.findViewById(R.id.et_content)).setText("全场七折");
        edit.findViewById(R.id.btn_save).performClick();
        Backend.await(edit::isFinishing);
        assertEquals("周年店庆", State.get().row("articles", 1).getString("title"));

        // An editor opened with id 0 saves through tv_save, and with an empty title it only
        // toasts.
        StoreArticleEditActivity add = Merchant.open(StoreArticleEditActivity.class, new Intent().putExtra("id", "0"));
        add.findViewById(R.id.tv_save).performClick();
        assertEquals("标题不能为空", Merchant.toast());
        ((EditText) add.findViewById(R.id.et_title)).setText("新品上架");
        add.findViewById(R.id.tv_save).performClick();
        Backend.await(add::isFinishing);
        // The new article becomes row 3 of articles.
        assertEquals("新品上架", State.get().row("articles", 3).getString("title"));
    }
}
