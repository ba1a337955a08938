/*
 * Shows the user's locks in a RecyclerView fed by LockListViewModel, with a blocking loading
 * dialog until the first list arrives. Tapping a row or swiping it goes to the hosting activity to
 * connect, and a search string filters the rows. An empty list becomes a header and a placeholder
 * row, and the help section is shown. On each non-empty list it also handles a link in the
 * activity's intent. The link's host is connect or disconnect and its lockname parameter names the
 * lock; the link is cleared after use.
 */
package com.zaltatec.mobileclient.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.MainActivity;
import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.locklist.HeaderItem;
import com.zaltatec.mobileclient.locklist.ListItem;
import com.zaltatec.mobileclient.locklist.LockItem;
import com.zaltatec.mobileclient.locklist.LockListViewModel;

import java.util.ArrayList;

public class LockListFragment extends Fragment {

    /**
     * Callbacks to the hosting activity. openLock passes true as the second argument, the intent
     * link passes false, and a swipe passes the activity's own isConnecting value.
     */
    public interface LockListListener {
        void connectLock(LockModel lm, boolean openLockDetail);

        boolean isConnecting();
    }

    /**
     * Package-visible so LockSwipeHandler can read the item under a swipe.
     */
    LockListAdapter adapter;
    private LockListViewModel viewModel;
    private LinearLayout helpSection;
    private Button supportButton;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView lockListView;
    /**
     * Set in onAttach; LockSwipeHandler also calls it.
     */
    LockListListener listener;
    private FirebaseAnalytics mFirebaseAnalytics;

    public LockListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lock_list_recycler, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be MainActivity, which implements LockListListener; any other context
        // makes this cast throw.
        listener = (MainActivity) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), LockListFragment.class.getSimpleName(), LockListFragment.class.getSimpleName());

        // The view model is scoped to this fragment, so its loaded items survive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(LockListViewModel.class);

        lockListView = (RecyclerView) view.findViewById(R.id.lock_list_recyclerview);
        helpSection = (LinearLayout)  view.findViewById(R.id.help_section);
        supportButton = (Button) view.findViewById(R.id.support_button);
        layoutManager = new LinearLayoutManager(getContext());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new LockListAdapter(this);
        lockListView.setAdapter(adapter);

        lockListView.setLayoutManager(layoutManager);

        supportButton.setOnClickListener((View viewButton) -> {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/support/"));
                startActivity(browserIntent);
        });

        // One SwipeCallback drives both the touch helper and the decoration, so the decoration can
        // paint the swipe in progress.
        SwipeCallback callback = new SwipeCallback(getContext(), new LockSwipeHandler(this));
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(lockListView);

        lockListView.addItemDecoration(new LockListDecoration(this,callback));

        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.list_divider));
        // Index 0 puts the divider ahead of the swipe decoration in drawing order.
        lockListView.addItemDecoration(divider, 0);

        // Non-cancelable loading dialog. It is a local variable, so only the observer below
        // dismisses it, on the first emission.
        final Dialog loadingDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_NoActionBar);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.loading_locklist_screen);
        FrameLayout spinner = (FrameLayout) loadingDialog.findViewById(R.id.listloading_dialog_spinner);
        SpinnerView spinnerView = new SpinnerView(getActivity());
        spinnerView.startSpinning();
        spinner.addView(spinnerView);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        viewModel.getLockItems().observe(getViewLifecycleOwner(), (items) -> {
            loadingDialog.dismiss();
            // An empty result shows the help section plus a header and a LockItem with a null
            // lock, which the adapter draws as the add-a-lock row.
            if(items.isEmpty()) {
                helpSection.setVisibility(View.VISIBLE);
                ArrayList<ListItem> emptyListItems = new ArrayList<>();
                emptyListItems.add(new HeaderItem(getResources().getString(R.string.locklist_no_locks_header)));
                emptyListItems.add(new LockItem(null));
                adapter.setItems(emptyListItems);
            } else {
                helpSection.setVisibility(View.GONE);
                adapter.setItems(items);
                // Example: a link with host connect and lockname " Front Door " matches a lock
                // named "front door" after trimming and lowercasing. It then calls
                // connectLock(lock, false).
                final Uri data = getActivity().getIntent().getData();
                if(null != data){
                    if(null != data.getHost()) {
                        final String deviceName = data.getQueryParameter("lockname");
                        if(null != deviceName){
                            for (ListItem item: items) {
                                if(item.getViewType() == 0) {
                                    LockModel lock = ((LockItem) item).getLock();
                                    if(lock.getName().trim().toLowerCase().equals(deviceName.trim().toLowerCase())) {
                                        if (data.getHost().equals("connect")) {
                                            listener.connectLock(lock, false);
                                        } else if (data.getHost().equals("disconnect")) {
                                            lock.disconnect();
                                        }
                                        // The link is taken once, not again on the next list update
                                        getActivity().getIntent().setData(null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Called by the adapter on a row tap; passes true as the second argument to connectLock.
     */
    public void openLock(LockModel lock) {
        listener.connectLock(lock, true);
    }

    /**
     * Ignored until onViewCreated has built the adapter; otherwise filtering runs asynchronously
     * and publishes into the adapter.
     */
    public void filterLocks(String filter) {
       if(adapter != null) {
           adapter.getFilter().filter(filter);

       }
    }
}
