/*
 * Holds one inflated list row and caches its child views by id, so repeated lookups skip
 * findViewById. The row view carries the holder as its tag, which is how get() recovers a holder
 * from a recycled view. The setters return the holder so calls can be chained.
 */
package com.soltavex.production.check.adapter;

import android.content.Context;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderM {
    private View mConvertView;
    private SparseArray<View> viewArray;
    private int position;
    private Object tag;

    /**
     * convertView is ignored here. A new row is always inflated from layoutId and left unattached,
     * with parent used only for its layout params.
     */
    public ViewHolderM(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.viewArray = new SparseArray<View>();
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public static ViewHolderM get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        if (convertView == null) {
            return new ViewHolderM(context, convertView, parent, layoutId, position);
        } else {
            // A non-null convertView must have been made by this class, or the cast fails or
            // yields null.
            ViewHolderM holder = (ViewHolderM) convertView.getTag();
            holder.position = position;
            return holder;
        }
    }

    public View getConvertView() {
        return mConvertView;
    }

    /**
     * This tag is the holder's own field, separate from the row view's tag, which holds the holder
     * itself.
     */
    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * 通过Id查找控件，并缓存到SparseArray中
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        // The cast is unchecked, so a wrong T fails with ClassCastException only where the caller
        // assigns the result.
        View view = viewArray.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            viewArray.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolderM setText(int viewId, String text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    public ViewHolderM setText(int viewId, Spanned text) {
        TextView view = getView(viewId);
        view.setText(text);
        return this;
    }

    /**
     * isVisible must not be null because it is unboxed. With false the view is set to GONE, so it
     * also gives up its layout space.
     */
    public ViewHolderM setImageViewVisible(int viewId, Boolean isVisible) {
        ImageView view = getView(viewId);
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        return this;
    }
}
