/*
 * Holds one token's vectors as raw bytes, together with its identifier and the settings stored for
 * it. Jackson writes and reads it as part of the store file, with the byte arrays as Base64 text.
 */
package com.cyvevex.dp4mobile.common.models.accounts;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored token account: the token's static vector (its FAD) and dynamic vector, and the account's
 * own settings.
 */
@Getter
@Setter
public class Account
{
    private byte[] staticVector;
    private byte[] dynamicVector;
    private String identifier;
    private String userIdentifier;
    private int passwordMode;
    /** Server time minus this machine's, in seconds. */
    private long timeShift;
}
