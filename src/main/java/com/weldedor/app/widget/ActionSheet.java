/*
 * A popup sheet that lists item names and reports the position of the tapped row to a callback.
 * Callers add items with addItem and then must call init, which builds the list adapter from a
 * snapshot of the names. The callback comes from the context when it implements
 * ActionSheetCallback, or from setCallback. Tapping the translucent root view or the cancel button
 * closes the sheet.
 */
package com.weldedor.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.weldedor.app.R;

import java.util.ArrayList;

public class ActionSheet extends PopupWindow {
    private ArrayList<SheetItem> items = new ArrayList<>();
    private ActionSheetCallback callback;
    private View view;
    private Context context;
    private String[] names;

    public ActionSheet(Context cx) {
        super(cx);
        // An activity that implements the callback is wired in automatically.
        if(cx instanceof ActionSheetCallback){
            callback = (ActionSheetCallback)cx;
        }
        context = cx;
        view = LayoutInflater.from(cx).inflate(R.layout.action_sheet, null);
        setContentView(view);
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Black at alpha 0x66 gives a translucent backdrop behind the sheet.
        setBackgroundDrawable(new ColorDrawable(0x66000000));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setCallback(ActionSheetCallback callback){
        this.callback = callback;
    }

    public void addItem(String id, String name){
        SheetItem item = new SheetItem();
        item.id = id;
        item.name = name;
        items.add(item);
    }

    public void init(){
        ListView listView = (ListView)view.findViewById(R.id.listView);
        // Items added after init do not appear until init runs again. Only names go to the
        // adapter, so the item ids are never used for selection.
        names = new String[items.size()];
        int i = 0;
        for(SheetItem item: items){
            names[i] = item.name;
            i++;
        }
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(context, R.layout.action_sheet_item, R.id.item_name, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(selectItem);
        Button cancelBtn = (Button)view.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    AdapterView.OnItemClickListener selectItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Position matches the order of addItem calls. The callback must be set before a row
            // is tapped, and choosing a row does not dismiss the sheet.
            callback.sheetItemSelected(position);
        }
    };

    public interface ActionSheetCallback{
        public void sheetItemSelected(int position);
    }

    public class SheetItem{
        public String id;
        public String name;
    }
}
