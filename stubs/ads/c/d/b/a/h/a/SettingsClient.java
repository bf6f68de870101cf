// Stand-in for the ads SDK's settings-manager client: records what it is given, starts nothing, no ad server.
package c.d.b.a.h.a;

import android.os.RemoteException;

import c.d.b.a.f.a_2;

public class SettingsClient {
    private zs initCallback;
    private v40 adapterCreator;
    private boolean initializeCalled;
    private String appId;
    private a_2 contextWrapper;

    public void B0(zs callback) throws RemoteException {
        initCallback = callback;
    }

    public void B1(v40 creator) throws RemoteException {
        adapterCreator = creator;
    }

    public void b() throws RemoteException {
        initializeCalled = true;
    }

    public void n0(String appId, a_2 wrapper) throws RemoteException {
        this.appId = appId;
        contextWrapper = wrapper;
    }
}
