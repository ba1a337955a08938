/*
 * Filters the device list for LanDeviceAdapter. Matching runs against the adapter's full snapshot,
 * and the result replaces the shown list before the adapter is told to redraw.
 */
package com.zaltatec.mobileclient.views;

import android.widget.Filter;

import com.zaltatec.mobileclient.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

class DeviceFilter extends Filter {
    final LanDeviceAdapter owner;

    DeviceFilter(LanDeviceAdapter owner) {
        this.owner = owner;
    }

    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        List<DeviceInfo> filtered = new ArrayList<DeviceInfo>();
        // A null or empty query restores every device from the snapshot.
        if (charSequence == null || charSequence.length() == 0) {
            filtered.addAll(owner.allDevices);
        } else {
            // The query is lowercased and trimmed before each device's own matching, so " Router "
            // is tested as "router".
            String queryString = charSequence.toString().toLowerCase().trim();
            for(DeviceInfo device: owner.allDevices) {
                if(device.matchesQuery(queryString)) filtered.add(device);
            }
        }

        FilterResults results = new FilterResults();
        results.values = filtered;
        return results;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // refresh data
        owner.devices.clear();
        owner.devices.addAll((List<DeviceInfo>)filterResults.values);
        owner.notifyDataSetChanged();
    }
}
