package com.weldedor.app.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.MainActivity;

import backend.State;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the account tests. */
final class Account {
    private Account() {
    }

    private static ActivityController<MainActivity> mainController;

    /** The main frame, reached from the splash as the app starts. */
    static MainActivity main() {
        mainController = Robolectric.buildActivity(MainActivity.class, Backend.launch()).setup();
        return mainController.get();
    }

    /** Closes the main frame, so the threads its tabs started end with the test. */
    static void closeMain() {
        mainController.pause().stop().destroy();
    }

    /** Opens the Me tab of a signed-in member and returns the member centre once its data shows. */
    static View memberCentre(MainActivity main, String nickname) {
        main.getmTabHost().setCurrentTab(6);
        return Backend.await(() -> {
            Fragment me = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.me));
            Fragment child = me == null ? null : me.getChildFragmentManager().findFragmentById(R.id.fragment_box);
            View v = child == null ? null : child.getView();
            return v != null && v.findViewById(R.id.nickname) != null
                    && ((TextView) v.findViewById(R.id.nickname)).getText().toString().equals(nickname) ? v : null;
        });
    }

    /** Types the phone, taps "send code", waits until the screen has the answer and returns the code the server sent. */
    static String sendCode(Activity a, String phone) {
        ((EditText) a.findViewById(R.id.et_phone)).setText(phone);
        a.findViewById(R.id.btn_send_sms).performClick();
        toast("短信验证码已发送, 请注意查收.");
        Backend.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return State.get().smsCode(phone);
    }

    /** A code other than the right one. */
    static String wrong(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for a toast with the text. */
    static void toast(String text) {
        Backend.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for an alert dialog with the message, and returns it. */
    static AlertDialog alert(String message) {
        return Backend.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message) ? d : null;
        });
    }

    /** Presses OK on the alert dialog with the message. */
    static void confirm(String message) {
        alert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the list row whose item's name field is the given one. */
    static void tapRow(ListView list, String name) {
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            try {
                if (name.equals(item.getClass().getField("name").get(item))) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    return;
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
