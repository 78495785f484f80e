// Stand-in: holds whether the mobile platform reports the client score's device feature; the app sets it.
package com.cyvevex.dp4mobile.common.managers;

import lombok.Getter;
import lombok.Setter;

/**
 * Whether the device supports the feature that the client score weighs.
 */
@Getter
@Setter
public class FeatureManager
{
    /**
     * One shared instance for the whole process; supported starts false and keeps the last value
     * set, so tests reset it before each case.
     */
    @Getter
    private static final FeatureManager instance = new FeatureManager();

    private boolean supported;
}
