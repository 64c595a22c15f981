/*
 * Builds common AlertDialogs with fixed OK and cancel labels and returns the builder unshown. The
 * text-field dialogs share two static fields: set inputType before building, then read etField
 * from the OK listener. Because each build replaces etField, only the most recently built text
 * dialog can be read through it.
 */
package com.weldedor.app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog builders; callers call show() on the result.
 */
public class DialogHelp {

    /** The field of the last text-field dialog; read it in the OK listener. */
    public static EditText etField;
    /** Applied to the next text field when non-zero, then cleared. */
    public static int inputType = 0;

    public static AlertDialog.Builder getMessageDialog(Context context, String message) {
        // A null listener leaves OK simply dismissing the dialog.
        return getMessageDialog(context, message, null);
    }

    public static AlertDialog.Builder getMessageDialog(Context context, String message,
            DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", onClickListener);
    }

    /**
     * Cancel has no listener, so it only dismisses the dialog and the OK listener is not called.
     */
    public static AlertDialog.Builder getConfirmDialog(Context context, String message,
            DialogInterface.OnClickListener onOkClickListener) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", onOkClickListener)
                .setNegativeButton("取消", null);
    }

    public static AlertDialog.Builder getSelectDialog(Context context, String[] items,
            DialogInterface.OnClickListener onClickListener) {
        return new AlertDialog.Builder(context).setItems(items, onClickListener);
    }

    public static AlertDialog.Builder getTextFieldDialog(Context context, String title,
            DialogInterface.OnClickListener onOkClickListener) {
        // Text and hint both default to empty strings.
        return getTextFieldDialog(context, title, "", "", onOkClickListener);
    }

    public static AlertDialog.Builder getTextFieldDialog(Context context, String title, String text,
            DialogInterface.OnClickListener onOkClickListener) {
        return getTextFieldDialog(context, title, text, "", onOkClickListener);
    }

    public static AlertDialog.Builder getTextFieldDialog(Context context, String title, String text,
            String hint, DialogInterface.OnClickListener onOkClickListener) {
        etField = new EditText(context);
        // Zero means unset, so the field keeps EditText's default type. Clearing the field after
        // use makes a type apply to one dialog only.
        if (inputType != 0) {
            etField.setInputType(inputType);
            inputType = 0;
        }
        etField.setText(text);
        // The cursor is placed after the preset text so typing continues it; a null text skips
        // this step, since length can't be called on null.
        if (text != null) {
            etField.setSelection(text.length());
        }
        etField.setHint(hint);
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(etField)
                .setPositiveButton("确定", onOkClickListener)
                .setNegativeButton("取消", null);
    }
}
