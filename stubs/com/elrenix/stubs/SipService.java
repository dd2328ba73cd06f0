/*
 * Records each account's last registration value and clears running on sipStop.
 */
package com.elrenix.stubs;

import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SIP stack's service, an engine this program does not hold.
 * It registers nothing: it keeps each account's registration state and whether the stack runs.
 */
public class SipService {
    /** Account id to its last registration request (0 drops the registration). */
    public final Map<Integer, Integer> registrations = new HashMap<>();
    public boolean running = true;

    public void setAccountRegistration(int accountId, int renew) throws RemoteException {
        registrations.put(accountId, renew);
    }

    public void sipStop() throws RemoteException {
        running = false;
    }
}
