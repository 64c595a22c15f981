/*
 * A non-cancelable progress dialog for a background upload, whose title and info text the caller
 * updates, with a Callback that is asked to stop once the user confirms.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.util.DialogHelp;

public class BackgroudTaskDialog extends Dialog {

    private Context context;
    private Callback callback;

    public BackgroudTaskDialog(Context context) {
        super(context);
        this.context = context;
        // Content is set in the constructor, so update can be called before the dialog is shown.
        setContentView(R.layout.dialog_backgroud_task);
        setCancelable(false);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void update(String title, String info) {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvInfo = (TextView) findViewById(R.id.tv_info);
        tvTitle.setText(title);
        tvInfo.setText(info);
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Any key press, not only back, asks for confirmation; stop runs only after the user
        // confirms.
        DialogHelp.getConfirmDialog(context, "确定要中断上传吗?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               if (callback != null) callback.stop();
            }
        }).show();
        return super.onKeyDown(keyCode, event);
    }

    public interface Callback {
        void stop();
    }
}
