/*
 * Runs an Android VPN service that gathers pending tunnel settings (addresses, routes, DNS
 * servers, search domain) and turns them into a TUN interface in establishTunnel, which then
 * clears them. onStartCommand replaces any earlier session with a new VpnManager and OvpnProcess.
 * getOpenMode compares the settings gathered since the last establish with the signature that
 * establish saved. State changes and revocation go to listeners kept in a static list of weak
 * references, and the stop paths all finish in tearDown.
 */
package com.zaltatec.mobileclient.vpnservice;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.zaltatec.mobileclient.model.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

public class OvpnVpnService extends VpnService {
    static String TAG = "OvpnVpnService";
    /**
     * Shared by every service instance. Weak references let listeners be collected without
     * unregistering, and cleared entries are removed while iterating.
     */
    private static Vector<WeakReference<StateListener>> listeners = new Vector<>();
    private final Vector<String> dnsServers = new Vector<>();
    private final Vector<CidrAddress> routes = new Vector<>();
    private final Vector<String> routes6 = new Vector<>();
    private int mtu;
    private VpnManager manager;
    private OvpnProcess process = null;
    private String searchDomain = null;
    private String sessionName;
    private CidrAddress ipv4Address = null;
    private String ipv6Address = null;
    private String configSignature;
    private Handler handler = new Handler();

    public static void addListener(OvpnVpnService.StateListener stateListener) {
        OvpnVpnService.listeners.add(new WeakReference<>(stateListener));
    }

    private void tearDown() {
        if (this.process != null && this.process.isAlive()) {
            // The process is copied to a local before the field is nulled, so the task posted 3000
            // ms later still holds it.
            OvpnProcess hndl = this.process;
            handler.postDelayed(new DelayedStopTask(this, hndl), 3000L);
        }
        this.process = null;

        // Always stop foreground when stopping vpn
        stopForeground(false);

        // stopSelf is requested even when no process was running, so stop, disconnect and
        // revocation all end the service.
        stopSelf();

    }

    /**
     * Builds an equality signature of the pending settings, not a parseable format. Pieces are
     * concatenated with few separators and a null search domain shows as "null", so the result is
     * only useful for comparing with another signature.
     */
    private String describeConfig() {
        String cfg = "TUNCFG UNQIUE STRING ips:";
        if (this.ipv4Address != null) {
            cfg = cfg + this.ipv4Address.toString();
        }

        if (this.ipv6Address != null) {
            cfg = cfg + this.ipv6Address;
        }

        cfg = cfg + "routes: " + TextUtils.join("|", this.routes) + TextUtils.join("|", this.routes6);
        cfg = cfg + "dns: " + TextUtils.join("|", this.dnsServers);
        cfg = cfg + "domain: " + this.searchDomain;
        cfg = cfg + "mtu: " + this.mtu;
        return cfg;
    }

    /**
     * Delivers newState synchronously on the caller's thread and prunes listeners whose referents
     * have been collected.
     */
    void notifyState(OvpnVpnService.ConnectionState newState) {
        Iterator<WeakReference<StateListener>> iterator = OvpnVpnService.listeners.iterator();

        while (iterator.hasNext()) {
            WeakReference<OvpnVpnService.StateListener> sLR = iterator.next();
            OvpnVpnService.StateListener sl = sLR.get();
            if (sl != null) {
                sl.onStateChanged(newState);
            } else {
                iterator.remove();
            }
        }

    }

    public void addDnsServer(String address) {
        this.dnsServers.add(address);
    }

    public void addRoute(String dest, String mask) {
        long routeLong = CidrAddress.ipToLong(dest);
        int prefixLen = CidrAddress.prefixLength(mask);
        long mask2 = 0xFFFFFFFFL << 32 - prefixLen;
        long newRouteBase = routeLong & mask2;
        if (newRouteBase != routeLong) {
            String correctedDest = String.format("%d.%d.%d.%d", (newRouteBase & ~0xFFFFFFL) >> 24, (newRouteBase & 0xFF0000L) >> 16, (newRouteBase & 0xFF00L) >> 8, newRouteBase & 0xFFL);
            Logger.debug(TAG, "addRoute Corrected route " + dest + "/" + prefixLen + " to " + correctedDest + "/" + prefixLen);
            dest = correctedDest;
        }

        CidrAddress cidradr = new CidrAddress(dest, mask);
        this.routes.add(cidradr);
    }

    /**
     * Replaces any earlier pending IPv4 address. The MTU stored here is not reset by
     * establishTunnel, unlike the address.
     */
    public void setIpv4Address(String address, String mask, int mtu, String unused) {
        this.ipv4Address = new CidrAddress(address, mask);
        this.mtu = mtu;
    }

    /**
     * Escalates in steps: the manager is asked to stop first, the process is stopped only if the
     * manager returns false, and DISCONNECTED is sent only if that also returns false. tearDown
     * runs in every case, including when the manager is null.
     */
    public void handleRevoke() {
        if (this.manager != null) {
            boolean runningViaManager = this.manager.stop();
            if (!runningViaManager && this.process != null) {
                Logger.debug(TAG, "onRevoke stop via manager fail: kill process");
                if (!this.process.stopProcess()) {
                    Logger.debug(TAG, "onRevoke process not running -> DISCONNECTED");
                    this.notifyState(OvpnVpnService.ConnectionState.DISCONNECTED);
                }
            }
        } else {
            Logger.error(TAG, "onRevoke null mManager");
        }

        this.tearDown();
    }

    public void addRoute6(String address) {
        this.routes6.add(address);
    }

    public void stop() {
        this.tearDown();
    }

    /**
     * The first domain given wins; later calls are ignored until establishTunnel resets the field
     * to null.
     */
    public void setSearchDomain(String domain) {
        if (this.searchDomain == null) {
            this.searchDomain = domain;
        }

    }

    /**
     * Requires at least one pending address. An invalid IPv4 or IPv6 address aborts with null,
     * while bad DNS servers or routes are only logged and skipped, so the tunnel still comes up
     * without them.
     */
    public ParcelFileDescriptor establishTunnel() {
        Builder builder = new Builder();
        if (this.ipv4Address == null && this.ipv6Address == null) {
            Logger.error(TAG, "establish no IP");
            return null;
        }

        if (this.ipv4Address != null) {
            try {
                builder.addAddress(this.ipv4Address.address, this.ipv4Address.prefix);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "establish illegal address " + e.getLocalizedMessage(), e);
                return null;
            }
        }

        if (this.ipv6Address != null) {
            // The IPv6 address is expected as "address/prefix". A non-numeric prefix throws
            // NumberFormatException, a subclass of IllegalArgumentException, so it is caught
            // below.
            String[] pieces = this.ipv6Address.split("/");

            try {
                builder.addAddress(pieces[0], Integer.parseInt(pieces[1]));
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "establish illegal 6address " + e.getLocalizedMessage(), e);
                return null;
            }
        }

        Iterator<String> dnsIterator = this.dnsServers.iterator();

        while (dnsIterator.hasNext()) {
            String address = dnsIterator.next();

            try {
                builder.addDnsServer(address);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "establish dns err " + e.getLocalizedMessage(), e);
            }
        }

        builder.setMtu(this.mtu);
        Iterator<CidrAddress> routeIterator = this.routes.iterator();

        while (routeIterator.hasNext()) {
            CidrAddress router = routeIterator.next();

            try {
                builder.addRoute(router.address, router.prefix);
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "establish route err " + router + " " + e.getLocalizedMessage(), e);
            }
        }

        Iterator<String> route6Iterator = this.routes6.iterator();

        while (route6Iterator.hasNext()) {
            String route6 = route6Iterator.next();

            try {
                String[] pieces = route6.split("/");
                builder.addRoute(pieces[0], Integer.parseInt(pieces[1]));
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "establish route 6 err " + route6 + " " + e.getLocalizedMessage(), e);
            }
        }

        if (this.searchDomain != null) {
            builder.addSearchDomain(this.searchDomain);
        }

        String session = this.sessionName;
        if (this.routes.size() > 0 && this.routes6.size() > 0) {
            session = session + " " + this.routes.get(0) + " " + this.routes6.get(0);
        } else if (this.routes.size() > 0) {
            session = session + " " + this.routes.get(0);
        }

        builder.setSession(session);
        if (this.dnsServers.size() == 0) {
            Logger.debug(TAG, "establish no dns");
        }

        // The signature is taken before the clearing so getOpenMode can later compare the next
        // batch of settings with what this call used. Clearing makes each establish start from an
        // empty set.
        this.configSignature = this.describeConfig();
        this.dnsServers.clear();
        this.routes.clear();
        this.routes6.clear();
        this.ipv4Address = null;
        this.ipv6Address = null;
        this.searchDomain = null;

        try {
            // Any failure from establish, not only argument errors, is logged and returned to the
            // caller as null.
            return builder.establish();
        } catch (Exception e) {
            Logger.error(TAG, "establish error " + e.toString(), e);
            return null;
        }
    }

    /**
     * Returns NOACTION when the settings added since the last establishTunnel match its signature.
     * Otherwise, API 19 releases other than 4.4.3 through 4.4.6 get OPEN_AFTER_CLOSE and all other
     * devices get OPEN_BEFORE_CLOSE.
     */
    public String getOpenMode() {
        String newCfg = this.describeConfig();
        if (newCfg.equals(this.configSignature)) {
            return "NOACTION";
        } else {
            String sdkVersion = Build.VERSION.RELEASE;
            return Build.VERSION.SDK_INT == 19 && !sdkVersion.startsWith("4.4.3") && !sdkVersion.startsWith("4.4.4") && !sdkVersion.startsWith("4.4.5") && !sdkVersion.startsWith("4.4.6") ? "OPEN_AFTER_CLOSE" : "OPEN_BEFORE_CLOSE";
        }
    }

    public void setIpv6Address(String address) {
        this.ipv6Address = address;
    }

    /**
     * Listeners hear DISCONNECTED before tearDown nulls the process and stops the service.
     */
    public void disconnect() {
        this.notifyState(OvpnVpnService.ConnectionState.DISCONNECTED);
        this.tearDown();
    }

    @Override
    public void onDestroy() {
        // Acts only when a process exists: the manager is stopped if present, and then the process
        // is interrupted.
        if (this.process != null) {
            if (this.manager != null) {
                this.manager.stop();
            }

            this.process.interrupt();
        }
    }

    @Override
    public void onRevoke() {
        // Listeners get onRevoked before handleRevoke stops the session; collected references are
        // pruned as in notifyState.
        Iterator<WeakReference<StateListener>> iterator = OvpnVpnService.listeners.iterator();

        while (iterator.hasNext()) {
            WeakReference<OvpnVpnService.StateListener> sLR = iterator.next();
            OvpnVpnService.StateListener sl = sLR.get();
            if (sl != null) {
                sl.onRevoked();
            } else {
                iterator.remove();
            }
        }

        this.handleRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system delivers when it restarts a sticky service, is refused
        // with START_NOT_STICKY.
        if (intent == null) {
            Logger.error(TAG, "onStartCommand intent is NULL");
            return Service.START_NOT_STICKY;
        } else {
            // An action of the package name plus ".STOP" takes the same path as a system revoke
            // and starts no new session.
            if (intent.getAction() != null && intent.getAction().equals(this.getPackageName() + ".STOP")) {
                this.handleRevoke();
                return Service.START_NOT_STICKY;
            }

            // Any previous session is wound down first: a one-second pause follows a manager that
            // reported stopping, and another follows interrupting the old process.
            if (this.manager != null && this.manager.stop()) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (this.process != null) {
                this.process.interrupt();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Config, credentials and session name arrive as string extras keyed by the package
            // name plus a suffix. The credentials go only to VpnManager and the config only to
            // OvpnProcess.
            String config = intent.getStringExtra(this.getPackageName() + ".CONFIG");
            String credentials = intent.getStringExtra(this.getPackageName() + ".PASS");
            this.sessionName = intent.getStringExtra(this.getPackageName() + ".NAME");
            String nativeLibDir = this.getApplicationInfo().nativeLibraryDir;
            this.manager = new VpnManager(this, credentials);
            // The manager is started before the process, and only if prepare succeeds; otherwise
            // listeners get DISCONNECTED and the service stops itself.
            if (this.manager.prepare(this)) {
                this.manager.start();
                this.process = new OvpnProcess(this, config, nativeLibDir);
                this.process.start();
            } else {
                Logger.debug(TAG, "onStartCommand failed to start");
                this.notifyState(OvpnVpnService.ConnectionState.DISCONNECTED);
                this.stopSelf();
            }

            return Service.START_STICKY;
        }
    }

    /**
     * Callback contract for the static listener list: onStateChanged comes from notifyState and
     * onRevoked from onRevoke.
     */
    public interface StateListener {
        void onStateChanged(OvpnVpnService.ConnectionState state);

        void onRevoked();
    }

    /**
     * Connection phases passed to StateListener.onStateChanged; within this class, only
     * DISCONNECTED is sent.
     */
    public enum ConnectionState {
        TIMEOUT,
        UNKNOWN,
        PREPARE,
        START,
        TCP_CONNECT,
        WAIT,
        AUTH,
        GET_CONFIG,
        ASSIGN_IP,
        ADD_ROUTES,
        PERSIST_TUN_ACTION,
        CONNECTED,
        RECONNECTING,
        EXITING,
        DISCONNECTED
    }
}
