// Stand-in for the token SDK's engine results (stubs/): the real SDK can't be had here.
package engine.token.core.api.results;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The outcome of an engine call: 0 or an error code, and the token's new dynamic vector.
 */
@Getter
@Setter
@NoArgsConstructor
public class TokenResult
{
    private int returnCode;
    private byte[] dynamicVector;

    public TokenResult(int returnCode) {
        this.returnCode = returnCode;
    }
}
