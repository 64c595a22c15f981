/*
 * Covers two store-management screens that need their launch extras. The album screen receives
 * album id 1 and its name, then uploads, reorders and deletes photos. The category picker returns
 * the chosen category as its activity result. The album checks read the photo array of album 1
 * from the backend state rather than the grid alone.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.ui.store_manage.GoodsCategoryActivity;
import com.weldedor.app.ui.store_manage.PhotoManageActivity;

import backend.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Store album photos and goods categories, opened with the extras their screens require. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCategoryTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
    }

    /**
     * Photo paths of album 1, in order; making a photo the cover moves it to index 0.
     */
    private static JSONArray album() {
        return State.get().row("store_albums", 1).getJSONArray("photos");
    }

    @Test
    public void photoIsUploadedMadeCoverAndDeleted() throws Exception {
        PhotoManageActivity photos = Merchant.open(PhotoManageActivity.class,
                new Intent().putExtra("aid", "1").putExtra("album_name", "店面"));
        GridView grid = photos.findViewById(R.id.photo_grid);
        Merchant.listShows(grid, "照片2");
        ((Toolbar) photos.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
        Merchant.pick(photos, Merchant.photoFile("shop.png"));
        Merchant.listShows(grid, "照片3");
        // The new photo is appended third, at index 2, and its path must have stored upload bytes.
        String uploaded = album().getString(2);
        assertTrue(State.get().upload(uploaded) != null);

        Merchant.tapRow(grid, "照片3");
        // Sheet item 1 makes the tapped photo the cover and item 2 deletes it. Deleting 照片2
        // afterwards must leave the uploaded photo first and the album at two photos.
        photos.sheetItemSelected(1);
        Backend.await(() -> uploaded.equals(album().getString(0)));
        Merchant.tapRow(grid, "照片2");
        photos.sheetItemSelected(2);
        Backend.await(() -> album().size() == 2 && !Merchant.hasRow(grid, "照片3"));
        assertEquals(uploaded, album().getString(0));
    }

    @Test
    public void categoryIsPickedFromTheStoresOwnAndTheListEnds() throws Exception {
        GoodsCategoryActivity categories = Merchant.open(GoodsCategoryActivity.class, new Intent());
        ListView list = categories.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.listview);
        Merchant.listShows(list, "硬币道具");
        assertEquals(false, Merchant.hasRow(list, "舞台道具"));
        // The test takes adapter state 2 to mean the list has ended with the store's own
        // categories only.
        assertEquals(2, ((ListBaseAdapter<?>) list.getAdapter()).getState());
        Merchant.tapRow(list, "硬币道具");
        // Tapping a row ends the picker with RESULT_OK and the category's id 2 and name as extras.
        assertEquals(Activity.RESULT_OK, shadowOf(categories).getResultCode());
        assertEquals("2", shadowOf(categories).getResultIntent().getStringExtra("id"));
        assertEquals("硬币道具", shadowOf(categories).getResultIntent().getStringExtra("name"));
    }
}
