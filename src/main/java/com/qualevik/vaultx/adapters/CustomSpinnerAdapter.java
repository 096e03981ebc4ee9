package com.qualevik.vaultx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualevik.identityx.api.script.IXFactorLayoutItem;

import java.util.List;

/**
 * Spinner adapter over layout items: each row shows the item's label, and getItem returns the item
 * itself.
 */
public class CustomSpinnerAdapter extends BaseAdapter {

    private final List<IXFactorLayoutItem> items;
    private final LayoutInflater inflater;

    public CustomSpinnerAdapter(List<IXFactorLayoutItem> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindLabel(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindLabel(int position, View convertView, ViewGroup parent, int layout) {
        TextView row = (TextView) (convertView != null ? convertView : inflater.inflate(layout, parent, false));
        row.setText(items.get(position).getLabel());
        return row;
    }
}
