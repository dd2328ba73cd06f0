/*
 * A bare activity that carries one static flag, shared across the whole process.
 */
package com.elrenix.app.ui;

import android.app.Activity;

/**
 * The dialer's home screen, opened once the account is provisioned.
 */
public class SipHome extends Activity {
    public static boolean home_status;
}
