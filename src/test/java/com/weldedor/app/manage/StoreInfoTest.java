/*
 * Covers the store profile form and each field editor it opens. setUp shows the form with the
 * stored store name. edit() taps a row, opens the editor that row started and keeps the request
 * and the editor in fields, and saved() uses them to wait for the editor to finish and pass its
 * result back. Each test must therefore call edit() before saved(). Checks read both the form rows
 * and the store record in the backend.
 */
package com.weldedor.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.common.BusinessHoursEditActivity;
import com.weldedor.app.ui.common.FormActivity;
import com.weldedor.app.ui.common.PhoneEditActivity;
import com.weldedor.app.ui.common.RegionSelecterActivity;
import com.weldedor.app.ui.common.SinglePhotoSetActivity;
import com.weldedor.app.ui.store_manage.StoreInfoActivity;
import com.weldedor.app.util.DialogHelp;

import backend.State;

import java.io.File;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The store profile form and the field editors, each opened from its row of the form. */
@RunWith(RobolectricTestRunner.class)
public class StoreInfoTest {
    private StoreInfoActivity info;
    /**
     * Set by the last edit() and read by saved(); a second edit() before saved() would replace
     * them.
     */
    private Intent request;
    private Activity editor;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Merchant.signIn();
        info = Merchant.open(StoreInfoActivity.class, new Intent());
        Merchant.listShows(form(), "奇幻魔术道具店");
    }

    private ListView form() {
        return info.findViewById(R.id.listview);
    }

    /** Taps the form row and opens the editor it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T edit(String label) throws Exception {
        Merchant.tapRow(form(), label);
        request = Backend.next(info);
        editor = Backend.open(request);
        // The cast is unchecked, so the caller's declared type must match the editor the row
        // opens, or a ClassCastException is thrown where the result is assigned.
        return (T) editor;
    }

    /** Waits for the editor to close and hands its result to the form. */
    private void saved() {
        Backend.await(editor::isFinishing);
        Merchant.returnTo(info, request, editor);
    }

    @Test
    public void textFieldIsSavedAndShownInTheFormButNotEmpty() throws Exception {
        // The hours and region rows are checked as loaded from the store record, before any edit.
        Merchant.listShows(form(), "09:00到21:00");
        Merchant.listShows(form(), "北京市 北京市辖区 朝阳区");
        FormActivity form = edit("店铺名称");
        ((EditText) form.findViewById(R.id.et_text)).setText(" ");
        form.findViewById(R.id.tv_save).performClick();
        Backend.await(() -> "店铺名称不能为空".equals(Merchant.toast()));
        assertEquals(false, form.isFinishing());
        ((EditText) form.findViewById(R.id.et_text)).setText("奇幻魔术旗舰店");
        form.findViewById(R.id.tv_save).performClick();
        saved();
        Merchant.listShows(form(), "奇幻魔术旗舰店");
        assertEquals("奇幻魔术旗舰店", Merchant.store().getString("name"));
    }

    @Test
    public void choiceFieldSavesThePickedOption() throws Exception {
        FormActivity form = edit("配送方式");
        RadioGroup options = form.findViewById(R.id.select_form);
        // There are three delivery options, and checking the third saves 快递配送.
        assertEquals(3, options.getChildCount());
        ((RadioButton) options.getChildAt(2)).setChecked(true);
        form.findViewById(R.id.tv_save).performClick();
        saved();
        Merchant.listShows(form(), "快递配送");
        assertEquals("快递配送", Merchant.store().getString("delivery"));
    }

    @Test
    public void photoFieldUploadsThePickedImageAndSavesItsPath() throws Exception {
        SinglePhotoSetActivity photo = edit("店铺标志");
        photo.findViewById(R.id.tv_chooser).performClick();
        File file = new File(Merchant.photoFile("logo.png"));
        // The picked file is uploaded and the logo is set to a path under /Uploads/, whose stored
        // bytes must match the file's length.
        Merchant.pick(photo, file.getPath());
        saved();
        String logo = Merchant.store().getString("logo");
        assertTrue(logo, logo.startsWith("/Uploads/"));
        assertEquals(file.length(), State.get().upload(logo).length);
    }

    @Test
    public void phoneNumbersAreAddedAndSavedJoined() throws Exception {
        PhoneEditActivity phones = edit("联系电话");
        phones.findViewById(R.id.btn_add).performClick();
        DialogHelp.etField.setText("13900000000");
        Backend.ok();
        phones.findViewById(R.id.iv_save).performClick();
        saved();
        // The new number is joined to the existing 010-65000001 with a semicolon, both in the form
        // and in the store record.
        Merchant.listShows(form(), "010-65000001;13900000000");
        assertEquals("010-65000001;13900000000", Merchant.store().getString("phone"));
    }

    @Test
    public void businessHoursArePickedAndSaved() throws Exception {
        BusinessHoursEditActivity hours = edit("营业时间");
        hours.findViewById(R.id.start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only the start time changes, to 08:30, so the end stays 21:00 and the remark follows
        // after a comma. The record keeps the hours as JSON text with a start_time key.
        picker.updateTime(8, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) hours.findViewById(R.id.remark)).setText("周一休息");
        hours.findViewById(R.id.btn_ok).performClick();
        saved();
        Merchant.listShows(form(), "08:30到21:00,周一休息");
        assertTrue(Merchant.store().getString("yysj").contains("\"start_time\":\"08:30\""));
    }

    @Test
    public void regionIsPickedOverThreeLevelsAndBackGoesUpOneLevel() throws Exception {
        RegionSelecterActivity region = edit("所在地区");
        ListView list = region.findViewById(R.id.listview);
        Merchant.tapRow(list, "上海市");
        Merchant.tapRow(list, "上海市辖区");
        // The navigation button goes back one level. After picking 上海市 and then 上海市辖区, the list
        // returns to the city level, so 上海市辖区 is shown again and the provinces such as 北京市 are
        // not.
        navigationButton((ViewGroup) region.findViewById(R.id.toolbar)).performClick();
        assertTrue(Merchant.hasRow(list, "上海市辖区"));
        assertEquals(false, Merchant.hasRow(list, "北京市"));
        Merchant.tapRow(list, "上海市辖区");
        Merchant.tapRow(list, "徐汇区");
        saved();
        Merchant.listShows(form(), "上海市 上海市辖区 徐汇区");
        // The region is saved as the three codes joined by commas, with the province first.
        assertEquals("310000,310100,310104", Merchant.store().getString("region"));
    }

    @Test
    public void areaIsPickedFromTheCachedAreas() throws Exception {
        // The area picker lists the cached id and name pairs, and picking 海淀区 saves id 2.
        AppContext.getInstance().fCache.put("cache_store_area", new JSONArray("[[\"1\",\"朝阳区\"],[\"2\",\"海淀区\"]]"));
        Merchant.tapRow(edit("所属商圈").findViewById(R.id.listview), "海淀区");
        saved();
        Merchant.listShows(form(), "海淀区");
        assertEquals("2", Merchant.store().getString("area"));
    }

    private static View navigationButton(ViewGroup toolbar) {
        // Returns the first ImageButton child, which the region test clicks as the toolbar's
        // navigation button. A toolbar without one fails the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }
}
