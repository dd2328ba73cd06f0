/*
 * One SipService is created when this class loads and is shared through a static field.
 */
package com.elrenix.app.ui.dialpad;

import android.app.Fragment;

import com.elrenix.stubs.SipService;

/**
 * The dial pad; holds the running SIP service.
 */
public class DialerFragment extends Fragment {
    public static SipService service = new SipService();
}
