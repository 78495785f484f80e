// Stand-in: holds the PIN state that the mobile platform reports; the app sets it.
package com.cyvevex.dp4mobile.common.managers;

import lombok.Getter;
import lombok.Setter;

/**
 * The device PIN's value and the condition (0..3) that picks the client score's PIN setting.
 */
@Getter
@Setter
public class PinManager
{
    /**
     * One shared instance; pinValue starts null and pinCondition starts 0, and both keep the last
     * values set.
     */
    @Getter
    private static final PinManager instance = new PinManager();

    private String pinValue;
    /**
     * Picks one of the four PIN value and weight pairs in ClientScoreSettings.
     */
    private int pinCondition;
}
