/*
 * Shows customer configurations in a BaseQuickAdapter list, one item_costomer row each, with the
 * label text chosen by role.
 */
package com.soltavex.production.check.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.soltavex.production.check.R;
import com.soltavex.production.check.bean.LoginBean;

public class CostomerAdapter extends BaseQuickAdapter<LoginBean.CustomerConfigBean, BaseViewHolder> {

    public int role = 1;

    public CostomerAdapter() {
        super(R.layout.item_costomer);
    }

    @Override
    protected void convert(BaseViewHolder helper, LoginBean.CustomerConfigBean item) {
        helper.setText(R.id.tv_content, getName(item));
    }

    /**
     * Prefixes the factory name only for roles 2 to 4 when that name is non-empty. Role 3 with
     * factory A and name B gives A_B. Role 1 or 5 gives just B.
     */
    private String getName(LoginBean.CustomerConfigBean bean){
        String name = bean.getCarFactoryName();
        if(role>1&&role<5&&(!TextUtils.isEmpty(name))){
            return name+"_"+bean.getName();
        }
        return bean.getName();
    }

}
