// Stand-in for the token SDK's client score (stubs/): the real SDK can't be had here.
package com.cyvevex.digipass.sdk.utils.clientscore;

/**
 * Raised when weights can't make a client score.
 */
public class ClientScoreSDKException extends Exception
{
    /** A factor or a group has a negative weight. */
    public static final int NEGATIVE_WEIGHT = -1;
    /** The group weights add up to 0. */
    public static final int NO_WEIGHT = -2;

    private final int code;

    public ClientScoreSDKException(int code) {
        super("Client score error " + code);
        this.code = code;
    }

    /**
     * The error code.
     */
    public int a() {
        return code;
    }
}
