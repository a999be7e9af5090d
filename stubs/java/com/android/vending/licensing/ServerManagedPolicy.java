/*
 * Stand-in for the Google Play licensing library's ServerManagedPolicy
 * (com.android.vending.licensing), which is not available here. The stand-in licence service
 * refuses every check, so the policy has nothing to decide.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
