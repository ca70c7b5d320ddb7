/*
 * Popup list anchored under a view that lets the user pick one entry from a list of titled beans.
 * The constructor does all the work and shows the popup at once: it sizes the content to the
 * anchor's width, marks the entry matching a default title as checked, fills a TypeSelectAdapter,
 * and on a row tap reports the position and dismisses. The adapter draws the checked row with the
 * check background and black text, every other row with the unchecked look.
 */
package com.soltavex.production.check.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.DropDownBean;

import java.util.ArrayList;

public class DropDownWindow extends PopupWindow {
    private final static String TAG = "DropDownWindow";

    private TypeSelectAdapter adapter;
    private ItemClickListener listener;

    public DropDownWindow(Context context, View anchor, ArrayList<DropDownBean> dataList, String defaultTitle, ItemClickListener listener) {
        this.listener = listener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View popView = inflater.inflate(R.layout.drop_down_window, null);
        LinearLayout rootView = popView.findViewById(R.id.drop_down_window_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(params);

        RecyclerView dropDownList = popView.findViewById(R.id.drop_down_list);
        LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        dropDownList.setLayoutManager(manager);
        adapter = new TypeSelectAdapter(R.layout.adapter_type_select_item);
        // With a non-empty default title each passed bean is changed in place, matching titles
        // checked and all others unchecked; with an empty or null title the existing flags are
        // kept.
        if (!TextUtils.isEmpty(defaultTitle)) {
            for (DropDownBean bean : dataList) {
                bean.setCheck(bean.getTitle().equals(defaultTitle));
            }
        }
        adapter.setList(dataList);
        dropDownList.setAdapter(adapter);
        adapter.setOnItemClickListener((adapter, view, position) -> {
            listener.onItemClick(position);
            dismiss();
        });

        popView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // A transparent background with focusable and outside-touchable set lets a tap outside the
        // popup dismiss it.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setFocusable(true);
        setOutsideTouchable(true);

        setContentView(popView);
        // Shifts the popup left by how much wider its measured content is than the anchor, lining
        // up right edges: 300 px of content over a 200 px anchor gives xOff -100. The popup opens
        // 10 px below the anchor.
        int xOff = -(popView.getMeasuredWidth() - anchor.getWidth());
        showAsDropDown(anchor, xOff, 10);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private static class TypeSelectAdapter extends BaseQuickAdapter<DropDownBean, BaseViewHolder> {

        public TypeSelectAdapter(int layoutId) {
            super(layoutId);
        }

        @Override
        protected void convert(BaseViewHolder helper, DropDownBean item) {
            TextView titleTV = helper.getView(R.id.title_tv);
            View checkView = helper.getView(R.id.check_view);
            titleTV.setText(item.getTitle());
            // Both branches set background and text colour, so a recycled row never keeps the
            // previous item's look.
            if (item.isCheck()) {
                checkView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.check_bg));
                titleTV.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            } else {
                checkView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.uncheck_bg));
                titleTV.setTextColor(ContextCompat.getColor(getContext(), R.color.description_color));
            }
        }
    }
}
