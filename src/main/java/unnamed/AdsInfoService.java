/*
 * Declares a remote interface: an android.os.IInterface whose every method can throw
 * RemoteException. It stores and lists entries, values, bundles and payloads, either for a
 * CallerInfo or for an owner string. Callers are registered, refreshed, reset and released through
 * their CallerInfo. Four of the five list methods also take a key and a prefix string.
 */
package unnamed;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The List results are raw-typed, so this interface does not fix their element type. Many methods
 * come in pairs, one taking a CallerInfo and one taking an owner string, such as listEntries and
 * listEntriesFor.
 */
public interface AdsInfoService extends IInterface {
    void putEntry(EntryParcel entry) throws RemoteException;

    void registerCaller(CallerInfo caller) throws RemoteException;

    void refreshCaller(CallerInfo caller) throws RemoteException;

    void recordValue(long timestamp, String name, String label, String key) throws RemoteException;

    void resetCaller(CallerInfo caller) throws RemoteException;

    List listEntries(String key, String prefix, CallerInfo caller) throws RemoteException;

    void putValue(ValueParcel value, CallerInfo caller) throws RemoteException;

    void putEntryForCaller(EntryParcel entry, CallerInfo caller) throws RemoteException;

    List listValues(String key, String prefix, boolean includeAll, CallerInfo caller) throws RemoteException;

    List listAllValues(CallerInfo caller, boolean includeAll) throws RemoteException;

    void releaseCaller(CallerInfo caller) throws RemoteException;

    String getCallerId(CallerInfo caller) throws RemoteException;

    void putBundle(Bundle bundle, CallerInfo caller) throws RemoteException;

    List listEntriesFor(String owner, String key, String prefix) throws RemoteException;

    byte[] encodePayload(PayloadParcel payload, String owner) throws RemoteException;

    List listValuesFor(String owner, String key, String prefix, boolean includeAll) throws RemoteException;

    void sendPayload(PayloadParcel payload, String owner, String origin) throws RemoteException;

    void sendPayloadForCaller(PayloadParcel payload, CallerInfo caller) throws RemoteException;
}
