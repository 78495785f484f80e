// Stand-in for the token SDK's engine results (stubs/): the real SDK can't be had here.
package engine.token.core.api.results;

import lombok.Getter;
import lombok.Setter;

/**
 * A password check, with the tries left before the token locks.
 */
@Getter
@Setter
public class PasswordCheckResult extends TokenResult
{
    private int remainingTries;
}
