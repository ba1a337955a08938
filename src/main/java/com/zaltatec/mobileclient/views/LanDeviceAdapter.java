/*
 * Backs an expandable list of LAN devices. Each group row shows one entry of devices, with an
 * online or offline icon and label; a null entry is a placeholder row. A device row has one child,
 * filled from the device mapped to it in deviceMap. The child shows address and MAC, with chips to
 * copy the IP or to open the device in a browser, a VNC client or an RDP client. Filtering goes
 * through DeviceFilter, which rebuilds devices from the allDevices snapshot and calls
 * notifyDataSetChanged().
 */
package com.zaltatec.mobileclient.views;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LanDeviceAdapter extends BaseExpandableListAdapter implements Filterable {

    List<DeviceInfo> devices;
    List<DeviceInfo> allDevices;
    /**
     * Maps each device shown as a group to the device whose address, MAC, port and protocol fill
     * its child row.
     */
    private HashMap<DeviceInfo, DeviceInfo> deviceMap;
    private Context context;
    /**
     * One filter per adapter; it reads allDevices and refills devices.
     */
    private Filter filter = new DeviceFilter(this);

    public LanDeviceAdapter(Context context, List<DeviceInfo> devices, HashMap<DeviceInfo, DeviceInfo> deviceMap) {
        this.context = context;
        this.devices = devices;
        // allDevices is a snapshot taken once, which the filter searches. devices is the
        // caller's list, which the filter clears and refills.
        this.allDevices = new ArrayList<>(devices);
        this.deviceMap = deviceMap;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because a group has at most one child.
        return this.deviceMap.get(devices.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child data comes from deviceMap, not from the group entry itself.
        DeviceInfo device = (DeviceInfo) getChild(groupPosition, childPosition);
        // A recycled row keeps its views; only a new row is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lan_device_data, null);
        }

        TextView ip = (TextView) convertView.findViewById(R.id.ip_address);
        TextView mac = (TextView) convertView.findViewById(R.id.mac_address);
        Chip ip_copy = (Chip) convertView.findViewById(R.id.copy_ip_chip);
        Chip open = (Chip) convertView.findViewById(R.id.browser_chip);
        Chip vnc = (Chip)convertView.findViewById(R.id.vnc_chip);
        Chip rdp = (Chip)convertView.findViewById(R.id.rdp_chip);

        // The browser chip is enabled only for the "http", "https" and "ftp" protocols.
        if(device.linkProtocol.equals("http") || device.linkProtocol.equals("https") || device.linkProtocol.equals("ftp")) {
            open.setEnabled(true);
            open.setChipIcon(context.getResources().getDrawable(R.drawable.browser_orange));
        } else {
            open.setEnabled(false);
            open.setChipIcon(context.getResources().getDrawable(R.drawable.browser_gray));
        }
        // Shows the address and MAC of the mapped device, not of the group's entry.
        ip.setText(device.address);
        mac.setText(device.macAddress);

        // Listeners are set on every bind, not only on inflation, so the chips of a recycled row
        // act on the device it now shows.
        vnc.setOnClickListener(v -> {
            Uri uri = Uri.parse("vnc://"+device.address+":5900");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            try {
                context.startActivity(intent);
            } catch(ActivityNotFoundException e) {
                // Shown when no installed app can handle the link.
                Snackbar.make(v, R.string.notification_vnc_client_not_found, Snackbar.LENGTH_LONG).show();

            }
        });

        rdp.setOnClickListener(v -> {
            Uri uri = Uri.parse("rdp://full address=s:"+device.address + (device.port > 0 ? ":" + String.valueOf(device.port): ""));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            try {
                context.startActivity(intent);
            } catch(ActivityNotFoundException e) {
                Snackbar.make(v, R.string.notification_rdp_client_not_found, Snackbar.LENGTH_LONG).show();
            }

        });

        open.setOnClickListener(v -> {

            String url = device.linkProtocol+"://"+device.address+":"+device.port;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                context.startActivity(i);
            } catch(ActivityNotFoundException e) {
                Snackbar.make(v, R.string.notification_browser_not_found, Snackbar.LENGTH_LONG).show();
            }
        });

        ip_copy.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the bare address as plain text labelled IP.
            ClipData clip = ClipData.newPlainText("IP", device.address);
            clipboard.setPrimaryClip(clip);

            Snackbar snackbar = Snackbar.make(v, R.string.notification_ip_copied, Snackbar.LENGTH_LONG);
            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.snackbar_success_icon, 0, 0, 0);
            tv.setGravity(Gravity.CENTER);
            snackbar.show();
        });
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The placeholder row has no device, so it has no child to expand.
        return devices.get(groupPosition) == null ? 0 : 1;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null for a placeholder row; the callers below check for that.
        return devices.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count follows the filtered list, so it changes with each filter pass.
        return devices.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        DeviceInfo device = (DeviceInfo) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.lan_device_list_item, null);
        }

        //Update group state view
        ImageView status = (ImageView) convertView.findViewById(R.id.device_status_image);
        TextView name_text = (TextView) convertView.findViewById(R.id.lan_dev_name);
        TextView status_text = (TextView) convertView.findViewById(R.id.device_status_text);
        ImageView dropdown_indicator = (ImageView) convertView.findViewById(R.id.dropdown_indicator);
        // Marks the indicator selected while the group is expanded.
        dropdown_indicator.setSelected(isExpanded);

        // A null entry is a placeholder row, with hint text and no dropdown indicator.
        if (device == null) {
            //Show placeholder values.
            dropdown_indicator.setVisibility(View.GONE);
            name_text.setText(context.getResources().getString(R.string.text_lan_device_list_placeholder));
            status_text.setText(context.getResources().getString(R.string.text_lan_device_list_placeholder_hint));
            status.setImageResource(R.drawable.empty_lock_list);
        } else {
            // enabled picks the online or the offline icon and label.
            if (device.enabled) {
                status.setImageDrawable(context.getResources().getDrawable(R.drawable.lock_online));
                status_text.setText(context.getResources().getString(R.string.text_device_online_state));
            } else {
                status.setImageDrawable(context.getResources().getDrawable(R.drawable.lock_offline));
                status_text.setText(context.getResources().getString(R.string.text_device_offline_state));
            }

            // Shown again here because a recycled placeholder row may have hidden it.
            dropdown_indicator.setVisibility(View.VISIBLE);
            name_text.setText(device.name);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        DeviceInfo device = (DeviceInfo) getGroup(groupPosition);

        // Only rows of enabled devices let their child be selected; placeholder rows and offline
        // devices do not.
        if(device == null || !device.enabled) {
            return false;
        }
        return true;

    }
}
