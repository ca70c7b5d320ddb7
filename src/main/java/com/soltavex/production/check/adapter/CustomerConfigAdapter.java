/*
 * Applies the same labelling rule as CostomerAdapter, but on the AdapterM base. Each item's label
 * goes into the R.id.tv text view of the layout the caller passes in.
 */
package com.soltavex.production.check.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.LoginBean;

import java.util.List;

public class CustomerConfigAdapter extends AdapterM<LoginBean.CustomerConfigBean> {

    /**
     * role defaults to 1, which shows plain names. Rows read it only when they are built, so a
     * change shows after the list redraws.
     */
    public int role = 1;

    public CustomerConfigAdapter(Context context, int layoutId, List<LoginBean.CustomerConfigBean> dataList) {
        super(context, layoutId, dataList);
    }

    @Override
    public void convert(ViewHolderM holder, LoginBean.CustomerConfigBean item) {
        holder.setText(R.id.tv, getName(item));
    }

    private String getName(LoginBean.CustomerConfigBean bean){
        String name = bean.getCarFactoryName();
        if(role>1&&role<5&&(!TextUtils.isEmpty(name))){
            return name+"_"+bean.getName();
        }
        return bean.getName();
    }
}
