/*
 * Shows one lock with a header and an expandable list of devices on the lock's local network. The
 * header holds the lock's name and a button that opens the lock's web page. The lock is looked up
 * by the "device" argument in onCreate, before any view exists. Two LiveData observers drive the
 * screen. The connection state observer creates or updates a progress dialog, offers a retry on
 * timeout and closes the fragment when the lock goes offline or disconnects. The LAN device
 * observer dismisses that dialog and fills the list.
 */
package com.zaltatec.mobileclient.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.DeviceInfo;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.Logger;
import com.zaltatec.mobileclient.model.MobileKey;
import com.zaltatec.mobileclient.model.ZaltatecConnection.ConnectionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LockDetailFragment extends Fragment {

    /**
     * Application object, used only in onCreate to reach the client manager's device list.
     */
    private MobileKey app;
    /**
     * Set in onCreate to the model whose id matches the "device" argument; it stays null when none
     * matches, and the view callbacks dereference it without a check.
     */
    private LockModel lock;
    /**
     * Holds whatever list the lock's LiveData last emitted, by reference and not a copy. An empty
     * emission gets a single null entry added.
     */
    private List<DeviceInfo> lanDevices = new ArrayList<>();
    private ExpandableListView lanDevicesView;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each device to itself; filled in onLanDevicesFetched and passed to the adapter together
     * with the list. Only the disconnect button clears it.
     */
    private HashMap<DeviceInfo, DeviceInfo> lanDeviceMap = new HashMap<>();
    private View lanView;
    private TextView subtitle;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Connection progress dialog, created by showProgressDialog; every explicit dismissal in this
     * class also sets it back to null.
     */
    Dialog progressDialog;

    /**
     * Assumes progressDialog is non-null and its layout has con_info_text; callers check the field
     * or have just created the dialog.
     */
    private void setProgressText(String text) {
        ((TextView) progressDialog.findViewById(R.id.con_info_text)).setText(text);
    }

    /**
     * Builds a full-screen, cancelable dialog with a translucent background and a running
     * SpinnerView placed in the layout's spinner frame. It is not shown here; showProgressDialog
     * adds the cancel handler and shows it.
     */
    private Dialog createProgressDialog() {
        Dialog progressDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_NoActionBar);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_white)));
        progressDialog.setContentView(R.layout.lock_connecting_loading_screen);
        FrameLayout spinner = progressDialog.findViewById(R.id.con_dialog_spinner);
        SpinnerView spinnerView = new SpinnerView(getActivity());
        spinnerView.startSpinning();
        spinner.addView(spinnerView);
        return progressDialog;
    }

    /**
     * Rebuilds a visible dialog after a configuration change so it uses the new configuration,
     * then copies the current connection status into it. A hidden or absent dialog is left alone.
     */
    private void refreshProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            showProgressDialog();
            setProgressText(lock.getConnection().getStateString());
            progressDialog.show();
        }
    }

    /**
     * Leaves the detail screen: it dismisses the dialog, then removes this fragment by a
     * transaction if it sits in lock_detail_container, and otherwise pops the back stack. Removing
     * the state observers afterwards keeps later state changes from reaching this screen again.
     */
    private void closeDetail() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        LockDetailFragment f = (LockDetailFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.lock_detail_container);
        if (f != null) {
            FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(f);
            transaction.commit();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
        lock.getStateData().removeObservers(getViewLifecycleOwner());
    }

    /**
     * Inflates the header with the lock's name and the web button and adds it above the device
     * rows. Keeps subtitle for later status text. It must run before onLanDevicesFetched or
     * filterDevices, which write to subtitle.
     */
    private void setupHeader() {
        lanView =  getLayoutInflater().inflate(R.layout.lan_device_list_header, null);
        lanDevicesView.addHeaderView(lanView);

        final TextView name = (TextView) lanView.findViewById(R.id.det_lock_name);

        Button openLock = (Button) lanView.findViewById(R.id.lock_web_btn);
        subtitle = (TextView) lanView.findViewById(R.id.det_list_title);

        name.setText(lock.getName());

        // Opens the lock's web interface over plain HTTP at the connection's remote name. It
        // replaces the main container and adds to the back stack, so Back returns here.
        openLock.setOnClickListener((view) -> {
            String strUrl = "http://" + lock.getConnection().getRemoteName();
            LockWebFragment lockWebDetail = new LockWebFragment();
            Bundle args = new Bundle();
            args.putString("lock_url", strUrl);
            lockWebDetail.setArguments(args);
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, lockWebDetail);
            transaction.addToBackStack(null);
            transaction.commit();
        });

    }

    /**
     * Creates and shows a new dialog and stores it in the field. Cancelling it pops the back
     * stack; the getActivity check covers a cancel that arrives after the fragment has been
     * detached.
     */
    private void showProgressDialog() {
        Logger.debug("LockDetailFragment", "setupProgressDialog ");

        progressDialog = createProgressDialog();
        progressDialog.setOnCancelListener(
                dialog -> {
                    if (getActivity() != null) getActivity()
                            .getSupportFragmentManager()
                            .popBackStack(); // back to lock list
                });
        progressDialog.show();
    }

    /**
     * Shown on a timeout: the positive button calls lock.connect() again and the negative button
     * calls lock.disconnect().
     */
    private void showConnectionTimeoutAlert() {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.text_connection_establishment_alert_title))
                .setMessage(
                        getResources().getString(R.string.text_connection_establishment_alert_help))
                .setPositiveButton(
                        getResources().getString(R.string.text_connection_establishment_alert_button_retry),
                        (dialog, which) -> lock.connect())
                .setNegativeButton(
                        getResources().getString(R.string.text_connection_establishment_alert_button_cancel),
                        (dialog, which) -> lock.disconnect())
                .create()
                .show();
    }

    /**
     * Dismisses the dialog and drops it so no window outlives the paused screen. The next state
     * emission creates a new one if isConnecting() is still true.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Observes with the view lifecycle owner, so the observer goes away with the view;
        // LiveData also replays the latest state when the view becomes active.
        lock.getStateData().observe(getViewLifecycleOwner(), (ConnectionState state) -> {
            Logger.debug("LockDetailFragment", "getConnectionState observer:  " + state);
            // On timeout ask whether to retry, show the load dialog while connecting
            // and close this fragment once the lock is offline, disconnected or exiting.
            if (state == ConnectionState.TIMEOUT) {
                showConnectionTimeoutAlert();
            }

            // Example: the first state emitted while isConnecting() is true and the state is not
            // CONNECTED creates a dialog. Later emissions only update its text, and a CONNECTED
            // state never creates one.
            if (lock.getConnection().isConnecting()
                    && state != ConnectionState.CONNECTED
                    && progressDialog == null) {
                showProgressDialog();
            }

            if (progressDialog != null) {
                setProgressText(lock.getConnection().getStateString());
            }

            // Any of these three states ends the screen, and closeDetail also dismisses a dialog
            // that was created earlier in this same call.
            if (state == ConnectionState.OFFLINE || state == ConnectionState.DISCONNECTED || state == ConnectionState.EXITING)
            {
                // disconnected
                closeDetail();
            }
        });

        return inflater.inflate(R.layout.fragment_lock_detail, container, false);
    }

    @Override
    public  void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lanDevicesView = (ExpandableListView) view.findViewById(R.id.lanDeviceListView);
        // A transparent child divider removes the lines between expanded child rows.
        lanDevicesView.setChildDivider(getResources().getDrawable(android.R.color.transparent));
        setupHeader();

        // Fetch lan devices
        lock.getLanDevicesData().observe(getViewLifecycleOwner(), (List<DeviceInfo> data) -> {
            // Keeps the emitted list itself, so the null placeholder and clear() calls made later
            // act on the object the model published.
            lanDevices = data;
            onLanDevicesFetched();
        });

        Button disconnect = (Button) view.findViewById(R.id.lock_disconnect_btn);
        // Clears the list and map and refreshes any adapter, then disconnects and leaves the
        // screen.
        disconnect.setOnClickListener((v) -> {
            lanDevices.clear();
            lanDeviceMap.clear();

            LanDeviceAdapter adapter = (LanDeviceAdapter) lanDevicesView.getExpandableListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            if (lock != null) {
                // Disconnect from the lock
                lock.disconnect();
                closeDetail();
            }
        });

    }

    /**
     * Applies a search string to the device adapter and switches the subtitle between the
     * search-results text and the normal title. It does nothing before an adapter exists, which
     * happens only once a device list arrives while CONNECTED. It also does nothing when the
     * fragment is not added. The filter must be non-null.
     */
    public void filterDevices(String filter) {
        LanDeviceAdapter adapter = (LanDeviceAdapter) lanDevicesView.getExpandableListAdapter();
        if (adapter != null && isAdded()) {
            if (filter.length() > 0) {
                subtitle.setText(getResources().getString(R.string.search_results));
            } else {
                subtitle.setText(getResources().getString(R.string.text_detail_subtitle));
            }
            adapter.getFilter().filter(filter);
        }
    }

    /**
     * Resolves the lock before any view callback runs. Arguments must be present. If several
     * models share the id, the last match wins.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (MobileKey)getActivity().getApplication();
        lanDeviceMap = new HashMap<>();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        // Reports this screen to analytics, using the class name as both the screen name and the
        // class.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), LockDetailFragment.class.getSimpleName(), LockDetailFragment.class.getSimpleName());

        String deviceId = getArguments().getString("device", "");
        for (LockModel lockModel: app.getClientManager().getDevices()) {
            if (deviceId.equals(lockModel.getDeviceId())) {
                lock = lockModel;
            }
        }
    }

    /**
     * Rebuilds a visible progress dialog so it matches the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshProgressDialog();
    }

    /**
     * Runs for each device-list emission. It closes the progress dialog and sets the subtitle and
     * list state for empty or non-empty data. Only when the connection reports CONNECTED does it
     * create or refresh the adapter and sort by name. A list that arrives before CONNECTED updates
     * the subtitle but adds no rows.
     */
    public void onLanDevicesFetched() {
        Logger.debug("LockDetailFragment", "doLANDevicesFetched " + lanDevices.size());

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // An empty list gets one null entry as a placeholder row, and the list view is disabled.
        // Example: an emission of [] becomes [null], and the subtitle shows the no-devices text in
        // the dark brand color.
        if (lanDevices.isEmpty()) {
            lanDevices.add(null);
            subtitle.setText(getResources().getString(R.string.text_lan_device_no_devices));
            subtitle.setTextColor(getResources().getColor(R.color.brand_color_dark));
            lanDevicesView.setEnabled(false);
        }
        else {
            lanDevicesView.setEnabled(true);
            subtitle.setText(getResources().getString(R.string.text_detail_subtitle));
            subtitle.setTextColor(getResources().getColor(R.color.dark));
            // Each device is its own key, so a device equal to an existing key overwrites that
            // entry instead of adding a second one.
            for (DeviceInfo item : lanDevices) {
                lanDeviceMap.put(item, item);
            }
        }

        // Check if connection has been established
        if (lock.getConnection().getState() == ConnectionState.CONNECTED) {
            // Connection was established
            mFirebaseAnalytics.logEvent("lock_connected", null);

            // The adapter is created once with the current list and map; later emissions only
            // notify it.
            if (lanDevicesView.getExpandableListAdapter() == null) {
                LanDeviceAdapter adapter = new LanDeviceAdapter(getContext(), lanDevices, lanDeviceMap);
                lanDevicesView.setAdapter(adapter);
            }
            else {
                LanDeviceAdapter adapter = (LanDeviceAdapter) lanDevicesView.getExpandableListAdapter();

                // Update with new devices
                adapter.notifyDataSetChanged();
            }
            if (lanDevices.size() > 0) {
                // Orders devices by name, ignoring case. Example: "beta", "Alpha" becomes "Alpha",
                // "beta".
                Collections.sort(lanDevices, (lhs, rhs) -> lhs.name.compareToIgnoreCase(rhs.name));
            }
        }
    }
}
