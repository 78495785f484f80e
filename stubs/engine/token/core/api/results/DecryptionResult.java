// Stand-in for the token SDK's engine results (stubs/): the real SDK can't be had here.
package engine.token.core.api.results;

import lombok.Getter;
import lombok.Setter;

/**
 * The plain text of a secure message.
 */
@Getter
@Setter
public class DecryptionResult extends TokenResult
{
    private String message;
}
