/*
 * Adapts either a List or an array to an AdapterView, leaving subclasses only to fill one row per
 * item. getCount and getItem read whichever source the constructor got. getView builds the row
 * through ViewHolderM, passes it with the item to convert, and returns the row view.
 */
package com.soltavex.production.check.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class AdapterM<T> extends BaseAdapter {
    private List<T> dataList = null;
    private T[] dataArray = null;
    private Context context;
    private int layoutId;

    public AdapterM(Context context, int layoutId, List<T> list) {
        this.context = context;
        dataList = list;
        this.layoutId = layoutId;
    }

    public AdapterM(Context context, int layoutId, T[] array) {
        this.context = context;
        dataArray = array;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // The list takes priority. An adapter built from an array has a null list and falls
        // through to the array, so whichever source was given must itself be non-null.
        if (dataList != null) {
            return dataList.size();
        } else {
            return dataArray.length;
        }
    }

    @Override
    public T getItem(int position) {
        if (dataList != null) {
            return dataList.get(position);
        } else {
            return dataArray[position];
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderM holder = new ViewHolderM(context, convertView, parent, layoutId, position);
        convert(holder, getItem(position));
        return holder.getConvertView();
    }

    public abstract void convert(ViewHolderM holder, T item);
}
