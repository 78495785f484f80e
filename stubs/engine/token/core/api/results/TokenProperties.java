// Stand-in for the token SDK's engine results (stubs/): the real SDK can't be had here.
package engine.token.core.api.results;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * What the static and dynamic vectors say about a token.
 */
@Getter
@Setter
public class TokenProperties extends TokenResult
{
    private String serialNumber;
    @Getter(AccessLevel.NONE)
    private boolean hasSequenceNumber;
    private int sequenceNumber;
    /** This machine's time, in seconds. */
    private long gmtTime;
    private boolean passwordRequired;
    private int passwordMinLength;
    private int maxPasswordTries;
    private byte deviceType;
    /** Eight slots: application n in slot n-1, an undefined one inactive. */
    private ApplicationInfo[] applications;

    public boolean hasSequenceNumber() {
        return hasSequenceNumber;
    }

    /**
     * One application of the token.
     */
    @Getter
    @AllArgsConstructor
    public static class ApplicationInfo
    {
        private byte index;
        private boolean active;
        private boolean timeBased;
        private boolean eventBased;
        private long eventCounter;
        private byte[] dataFieldMinLengths;

        public int getDataFieldCount() {
            return dataFieldMinLengths.length;
        }
    }
}
