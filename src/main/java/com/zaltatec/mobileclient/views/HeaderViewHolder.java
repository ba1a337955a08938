/*
 * Caches a header row's text view so the lock list adapter can set its title and color on each
 * bind.
 */
package com.zaltatec.mobileclient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zaltatec.mobileclient.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView headerText;

    public HeaderViewHolder (View v) {
        super(v);
        this.headerText = (TextView) v.findViewById(R.id.headerText);
    }
}
