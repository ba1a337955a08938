/*
 * Caches the views of one lock row and remembers which lock and state observer the row is bound
 * to. On rebind, the adapter uses lock and stateObserver to remove the earlier subscription before
 * adding one for the new lock. lock is null for the placeholder row.
 */
package com.zaltatec.mobileclient.views;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.ZaltatecConnection.ConnectionState;

public class LockViewHolder extends RecyclerView.ViewHolder {

    public TextView nameText;
    public TextView statusText;
    public ImageView statusImage;
    public ImageButton connectButton;
    public LockModel lock;
    public Observer<ConnectionState> stateObserver;


    public LockViewHolder(View v) {
        super(v);
        this.nameText = (TextView) v.findViewById(R.id.nameText);
        this.statusText = (TextView) v.findViewById(R.id.statusText);
        this.statusImage = (ImageView) v.findViewById(R.id.statusImage);
        this.connectButton = (ImageButton) v.findViewById(R.id.connectButton);
    }
}
