// Stand-in for the token SDK's secure message (stubs/): the real SDK can't be had here.
package com.cyvevex.digipass.sdk.models;

/**
 * A secure message between the server and the token.
 */
public class a_2
{
    /** The 12-byte initialisation vector followed by the AES-GCM cipher text. */
    public byte[] a;
    /** The message type: 0 license activation, 1 instance activation, 2 deactivation, 3 transaction. */
    public byte b;
}
