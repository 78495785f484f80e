// Stand-in for the token SDK's engine results (stubs/): the real SDK can't be had here.
package engine.token.core.api.results;

import lombok.Getter;
import lombok.Setter;

/**
 * A generated response code.
 */
@Getter
@Setter
public class ResponseResult extends TokenResult
{
    private String response;
}
