package com.zaltatec.mobileclient.locklist;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.zaltatec.mobileclient.R;
import com.zaltatec.mobileclient.model.LockListModel;
import com.zaltatec.mobileclient.model.LockModel;
import com.zaltatec.mobileclient.model.MobileKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ViewModel for lock list.
 */
public class LockListViewModel extends AndroidViewModel {

    // list of lock title items (ListItem)
    private MutableLiveData<List<ListItem>> lockItems;
    // items posted to lockItems
    private List<ListItem> items;
    // lock list model
    private LockListModel repository;
    // should offline locks be shown
    private boolean showOffline;
    // observation of the lock list model's devices, ended when this view model is cleared
    private Observer<List<LockModel>> devicesObserver;


    public LockListViewModel(Application application) {
        super(application);
        lockItems = new MutableLiveData<>();
        items = new ArrayList<>();
        // The application must be a MobileKey, or this cast throws ClassCastException.
        repository = ((MobileKey)getApplication()).getClientManager();
        // set observation on device data changes
        repository.getDevicesData().observeForever(devicesObserver = devices -> {
            // Every devices update re-sorts and refills the same items list. That same list
            // instance is then handed to lockItems.
            rebuildItems( devices );
            lockItems.setValue(items);
        });
    }

    @Override
    protected void onCleared() {
        repository.getDevicesData().removeObserver(devicesObserver);
    }

    /**
     * Populate viewmodel items with sorted list of devices
     * @param devices - list of lock models
     */
    private void rebuildItems(List<LockModel> devices){
        // Sorts the caller's list in place. The online-first order puts the offline header once,
        // just before the first offline lock.
        Collections.sort(devices, new LockComparator(this));
        items.clear();
        // After sorting, the first lock is online only if any lock is online, so one check decides
        // the online header. An empty list gets no header.
        boolean online = devices.size() > 0 && devices.get(0).isOnline();
        boolean offlineHeader = false;

        if (online) {
            items.add(new HeaderItem(getApplication().getString(R.string.text_locklist_header)));
        }

        for (final LockModel device : devices ) {
            if (!device.isOnline() && !offlineHeader ) {
                offlineHeader = true;
                items.add(new HeaderItem(getApplication().getString(R.string.offline_locks_header)));
            }
            items.add(new LockItem(device));
        }
    }

    public void setShowOffline(boolean show) { showOffline = show; }
    @Override
    public <T extends Application> T getApplication() { return super.getApplication(); }
    public LiveData<List<ListItem>> getLockItems(){ return lockItems; }
    public boolean isShowOffline(){ return showOffline; }

}
