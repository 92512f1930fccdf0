/*
 * Runs every JmDNS operation on one background thread: the public methods check their arguments
 * and post messages to a Handler on a HandlerThread, and handleMessage does the JmDNS work there,
 * one message at a time. The class keeps the registered services and listener entries so that
 * ensureJmdns can rebuild JmDNS on the current local address and replay them. JmDNS is created on
 * demand by register and add-listener messages. closeJmdnsIfIdle closes it again once both lists
 * are empty. getInstance hands out one shared instance.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.ServiceInfoImpl;

final public class BonjourManager implements Handler.Callback
{
    /**
     * Creates the shared instance under the class lock on first use, bound to the application
     * context so a short-lived context passed in is not kept.
     */
    final static public BonjourManager getInstance(Context ctx)
    {
        synchronized (BonjourManager.class)
        {
            if (instance == null)
                instance = new BonjourManager(ctx.getApplicationContext());

            return instance;
        }
    }

    /**
     * Does nothing until getInstance has run once; otherwise it queues a refresh that rechecks the
     * local address.
     */
    static public void refreshInstance()
    {
        synchronized (BonjourManager.class)
        {
            if (instance != null)
                instance.refresh();
        }
    }

    /**
     * Pairs a service type with its listener; equals compares both, so contains and remove on the
     * listeners list match entries by value. The public methods reject null type and listener
     * before building an entry, so equals can read both fields.
     */
    static public class ListenerEntry
    {
        public ListenerEntry(String type, ServiceListener listener)
        {
            this.type = type; this.listener = listener;
        }
        public String type;
        public ServiceListener listener;
        @Override
        final public boolean equals(Object obj)
        {
            return ((obj instanceof ListenerEntry) && 
                    type.equals(((ListenerEntry)obj).type) &&
                    listener.equals(((ListenerEntry)obj).listener));
        }
    }

    /**
     * The thread must be started before getLooper is asked for, since the Handler needs its
     * looper.
     */
    public BonjourManager(Context ctx)
    {
        context = ctx;
        handlerThread = new HandlerThread("BonjourManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
    }

    private static final String TAG = "BonjourManager";

    /**
     * Message codes, dispatched in handleMessage on the handler thread.
     */
    private static final int REGISTER_SERVICE = 1;
    private static final int UNREGISTER_SERVICE = 2;
    private static final int ADD_LISTENER = 3;
    private static final int REMOVE_LISTENER = 4;
    private static final int NUDGE_SERVICE = 5;
    private static final int REFRESH_SERVICE = 6;
    private static final int REQUEST_INFO = 7;

    public static BonjourManager instance = null;

    public Context context = null;
    public JmDNS jmdns = null;
    public Handler handler = null;
    public HandlerThread handlerThread = null;
    /**
     * Services meant to be registered; ensureJmdns replaces each entry with a clone bound to a
     * newly created JmDNS.
     */
    public ArrayList<ServiceInfo> registeredServices = new ArrayList<ServiceInfo>();
    /**
     * Read from caller threads by queueAddListener, so changes to it are made while holding its
     * lock.
     */
    public ArrayList<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    /**
     * Queued so that ensureJmdns(false) runs on the handler thread; it rebuilds only an existing
     * JmDNS whose address has changed.
     */
    final public void refresh()
    {
        handler.sendMessage(handler.obtainMessage(REFRESH_SERVICE));
    }

    /**
     * Closes only when no service and no listener remain. The field is cleared even if close
     * throws, so the next allocating call starts fresh.
     */
    final public void closeJmdnsIfIdle()
    {
        if (listeners.size() + registeredServices.size() <= 0)
        {
            if (jmdns != null)
            {
                try { jmdns.close(); }
                catch (Exception e) { Log.e(TAG, "JmDNS close error", e); }
                jmdns = null;

            }
        }
    }

    final public JmDNS ensureJmdns(boolean allocate)
    {
        InetAddress inet = NetworkUtils.getInetAddress(context);

        if (inet == null)
            return null;

        try
        {
            // Recreate JmDNS when the local address changed, then re-register services and listeners
            if (((jmdns == null && allocate)) ||
                (jmdns != null && !jmdns.getInetAddress().equals(inet)))
            {
                if (jmdns != null)
                    jmdns.close();

                jmdns = null;

                String name = inet.getHostAddress().replace(".", "-");
                jmdns = JmDNS.create(inet, name);

                ArrayList<ServiceInfo> servs = new ArrayList<ServiceInfo>();
                ListIterator<ServiceInfo> it = registeredServices.listIterator();
                while (it.hasNext())
                {
                    // Each service is cloned before it is registered on the new JmDNS, and the
                    // list entry is replaced, so later nudges, which compare getDns with the
                    // current instance, find objects owned by it.
                    ServiceInfo clonedSrv = it.next().clone();
                    it.set(clonedSrv);
                    jmdns.registerService(clonedSrv);
                    servs.add(clonedSrv);
                }
                registeredServices = servs;

                // Listeners are replayed as well, or they would stop getting events after the
                // address change.
                for (ListenerEntry entry : listeners)
                    jmdns.addServiceListener(entry.type, entry.listener);
            }
        }
        catch (Exception ex)
        {
            // A partly built instance is closed and null is returned; callers log the failure and
            // skip their work.
            Log.e(TAG, "JmDNS create error", ex);
            if (jmdns != null)
            {
                try { jmdns.close(); }
                catch (Exception e) { Log.e(TAG, "JmDNS close error", e); }
            }
            jmdns = null;
        }
        catch (Error e)
        {
            Log.e(TAG, "JmDNS create error", e);
            jmdns = null;
        }

        return jmdns;
    }

    /**
     * Queues an unregister, a two-second pause, then a re-register of the same service.
     */
    public void nudgeService(ServiceInfo service)
    {
        if (service == null)
            throw new IllegalArgumentException("null argument");

        Message msg = handler.obtainMessage(NUDGE_SERVICE, service);
        handler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Stays true except for unknown codes, so the Handler reports only those as unhandled.
        boolean hit = true;
        ServiceInfo srv = null;
        ListenerEntry le = null;
        Object obj = msg.obj;

        // Only one of srv and le is set; each case reads only the one its message carries.
        if (obj instanceof ServiceInfo)
            srv = (ServiceInfo)obj;
        else if (obj instanceof ListenerEntry)
            le = (ListenerEntry)obj;

        switch (msg.what)
        {
            case REGISTER_SERVICE:
            {
                // A duplicate by ServiceInfo equality is ignored.
                if (!registeredServices.contains(srv))
                {
                    JmDNS jmdns = ensureJmdns(true);
                    if (jmdns != null)
                    {
                        try
                        {
                            // Added before registering, so if registerService throws, the service
                            // stays listed and is replayed on the next rebuild.
                            registeredServices.add(srv);
                            jmdns.registerService(srv);
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "registerService error", ex);
                        }
                    }
                    else Log.e(TAG, "REGISTER_SERVICE: null JmDNS");
                }
                break;
            }

            case UNREGISTER_SERVICE:
            {
                if (registeredServices.contains(srv))
                {
                    // No JmDNS is created just to unregister; if none exists the service stays
                    // listed.
                    JmDNS jmdns = ensureJmdns(false);
                    if (jmdns != null)
                    {
                        try
                        {
                            // Removed from the list only after JmDNS accepts the unregister; then
                            // JmDNS is closed if nothing is left.
                            jmdns.unregisterService(srv);
                            registeredServices.remove(srv);
                            closeJmdnsIfIdle();
                        }
                        catch (Exception ex)
                        {
                            Log.e(TAG, "unregisterService error", ex);
                        }
                    }
                    else Log.e(TAG, "UNREGISTER_SERVICE: null JmDNS");
                }
                break;
            }

            case NUDGE_SERVICE:
            {
                JmDNS jmdns = ensureJmdns(false);
                if (jmdns != null)
                {
                    try
                    {
                        // The cast expects a ServiceInfoImpl; any other type ends in the logged
                        // exception.
                        ServiceInfoImpl info = (ServiceInfoImpl)srv;
                        // Only a service owned by the current instance is nudged; one left over
                        // from a replaced instance is skipped.
                        if (info.getDns() == jmdns)
                        {
                            jmdns.unregisterService(srv);
                            // Blocks the handler thread, so every queued message waits these two
                            // seconds.
                            SystemClock.sleep(2000);
                            jmdns.registerService(srv);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "nudge error", ex);
                    }
                }
                else Log.e(TAG, "NUDGE_SERVICE: null JmDNS");
                break;
            }

            case ADD_LISTENER:
            {
                JmDNS jmdns = ensureJmdns(true);
                if (jmdns != null)
                {
                    try
                    {
                        // arg1 of 1 means replace: an existing registration is dropped first so
                        // JmDNS does not hold the listener twice.
                        if (msg.arg1 == 1 && listeners.contains(le))
                            jmdns.removeServiceListener(le.type, le.listener);
                        jmdns.addServiceListener(le.type, le.listener);
                        synchronized (listeners)
                        {
                            // Checked again here because several add requests for the same entry
                            // may be queued before any runs.
                            if (!listeners.contains(le))
                                listeners.add(le);
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "addServiceListener error", ex);
                    }
                }
                else Log.e(TAG, "ADD_LISTENER called with null JmDNS");
                break;
            }

            case REMOVE_LISTENER:
            {
                JmDNS jmdns = ensureJmdns(false);
                if (jmdns != null)
                {
                    try
                    {
                        // Removed from JmDNS first; the list entry and a possible close of JmDNS
                        // follow only if that succeeds.
                        jmdns.removeServiceListener(le.type, le.listener);
                        synchronized (listeners)
                        {
                            listeners.remove(le);
                        }
                        closeJmdnsIfIdle();
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "removeServiceListener error", ex);
                    }
                }
                else Log.e(TAG, "REMOVE_LISTENER: null JmDNS");
                break;
            }

            case REQUEST_INFO:
            {
                JmDNS jmdns = ensureJmdns(false);
                if (jmdns != null)
                {
                    try
                    {
                        // srv is null when the event had no info; the resulting exception is
                        // caught and logged below.
                        jmdns.requestServiceInfo(
                            srv.getType(), srv.getName(), true);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "requestServiceInfo error", ex);
                    }
                }
                else Log.e(TAG, "REQUEST_INFO: null JmDNS");
                break;
            }

            case REFRESH_SERVICE:
                // Rechecks the address without creating JmDNS when none exists.
                ensureJmdns(false);
                break;

            default:
                hit = false;
                break;
        }

        return hit;
    }

    /**
     * Only queues the request; registration happens later on the handler thread.
     */
    final public void registerService(ServiceInfo service)
    {
        if (service == null)
            throw new IllegalArgumentException("null argument");

        Message msg = handler.obtainMessage(REGISTER_SERVICE, service);
        handler.sendMessage(msg);
    }

    final public void unregisterService(ServiceInfo service)
    {
        if (service == null)
            throw new IllegalArgumentException("null argument");

        Message msg = handler.obtainMessage(UNREGISTER_SERVICE, service);
        handler.sendMessage(msg);
    }

    final public void addServiceListener(String type, ServiceListener listener)
    {
        queueAddListener(type, listener, false);
    }

    /**
     * Without replace, an entry already in the list returns at once; with replace it is always
     * queued so the handler re-adds it.
     */
    final public void queueAddListener(String type, ServiceListener listener, boolean replace)
    {
        if (type == null || listener == null)
            throw new IllegalArgumentException("null argument");

        ListenerEntry le = new ListenerEntry(type, listener);
        if (!replace)
        {
            synchronized (listeners)
            {
                if (listeners.contains(le))
                    return;
            }
        }

        Message msg = handler.obtainMessage(ADD_LISTENER, le);
        msg.arg1 = replace ? 1 : 0;
        handler.sendMessage(msg);
    }

    final public void removeServiceListener(String type, ServiceListener listener)
    {
        if (type == null || listener == null)
            throw new IllegalArgumentException("null argument");

        ListenerEntry le = new ListenerEntry(type, listener);
        Message msg = handler.obtainMessage(REMOVE_LISTENER, le);
        handler.sendMessage(msg);
    }

    /**
     * A null record throws here on the caller thread; the event's info is posted as is.
     */
    public void requestServiceInfo(ServiceEvent record)
    {
        Message msg = handler.obtainMessage(REQUEST_INFO, record.getInfo());
        handler.sendMessage(msg);
    }
}
