// Stand-in: holds the device integrity that the mobile platform reports; the app sets it.
package com.cyvevex.dp4mobile.common.managers;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether the device is compromised (rooted or tampered with).
 */
@Getter
@Setter
public class IntegrityManager
{
    /**
     * One shared instance; compromised starts false and keeps the last value set until the app or
     * a test sets it again.
     */
    @Getter
    private static final IntegrityManager instance = new IntegrityManager();

    private boolean compromised;
}
