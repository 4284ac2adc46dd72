/*
 * Each bind() call is one OAID request with its own connection object, which is registered in the
 * shared PENDING list before the service is bound. onServiceConnected reads the id through the
 * RemoteCaller. finish then removes the connection from PENDING, unbinds it and reports to the
 * getter exactly once. cancelAll unbinds whatever is still pending and does not notify those
 * getters.
 */
package com.quanenix.oaid.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quanenix.oaid.IGetter;
import com.quanenix.oaid.OAIDException;
import com.quanenix.oaid.OAIDLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds a vendor's OAID system service, reads the id over its Binder and reports it to the
 * getter. Connections still waiting are kept so that cancelAll() can unbind them.
 */
public final class OAIDService implements ServiceConnection {

    /** Reads the OAID from the vendor service's Binder. */
    interface RemoteCaller {
        String callRemoteInterface(IBinder binder) throws Exception;
    }

    /**
     * Shared by every request, and every access to it goes through synchronized (PENDING).
     */
    private static final List<OAIDService> PENDING = new ArrayList<>();

    private final Context context;
    private final IGetter getter;
    private final RemoteCaller caller;

    private OAIDService(Context context, IGetter getter, RemoteCaller caller) {
        this.context = context;
        this.getter = getter;
        this.caller = caller;
    }

    static void bind(Context context, Intent intent, IGetter getter, RemoteCaller caller) {
        // The connection is registered before bindService is called, so a cancelAll that runs
        // during the bind still finds it and unbinds it.
        OAIDService connection = new OAIDService(context, getter, caller);
        synchronized (PENDING) {
            PENDING.add(connection);
        }
        boolean bound;
        try {
            // BIND_AUTO_CREATE starts the service if it is not running. A thrown exception counts
            // the same as a refused bind.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            bound = false;
        }
        OAIDLog.print("bind " + intent.getAction() + ": " + bound);
        if (!bound) {
            // A failed bind reports its error right away, so the getter hears back exactly once
            // whether or not binding worked.
            connection.finish(null, new OAIDException("Service binding failed"));
        }
    }

    /** Unbinds every connection still waiting for its service. */
    public static void cancelAll() {
        List<OAIDService> pending;
        synchronized (PENDING) {
            // The list is copied and cleared under the lock, and the unbinding happens outside it.
            pending = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (OAIDService connection : pending) {
            // Connections cancelled here never call their getters.
            connection.unbind();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        OAIDLog.print("service connected: " + name);
        // A missing binder, and a null or empty id, are turned into errors, so the getter receives
        // either a non-empty id or an exception.
        try {
            if (service == null) throw new OAIDException("Service has no binder");
            String oaid = caller.callRemoteInterface(service);
            if (oaid == null || oaid.isEmpty()) throw new OAIDException("OAID query failed");
            finish(oaid, null);
        } catch (Exception e) {
            finish(null, e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        OAIDLog.print("service disconnected: " + name);
    }

    private void finish(String oaid, Exception error) {
        // finish is the single exit for a request. Removing the connection from PENDING first
        // keeps cancelAll from unbinding it again, and with a null getter the connection is only
        // released.
        synchronized (PENDING) {
            PENDING.remove(this);
        }
        unbind();
        if (getter == null) return;
        if (error == null) getter.onOAIDGetComplete(oaid);
        else getter.onOAIDGetError(error);
    }

    private void unbind() {
        try {
            // unbindService throws for a connection that is not registered, such as one already
            // unbound by cancelAll, and that exception is ignored.
            context.unbindService(this);
        } catch (Exception ignored) {
        }
    }
}
