// Stand-in for the token SDK's engine results (stubs/): the real SDK can't be had here.
package engine.token.core.api.results;

import com.cyvevex.digipass.sdk.models.a_2;

import lombok.Getter;
import lombok.Setter;

/**
 * A secure message made by the token.
 */
@Getter
@Setter
public class MessageResult extends TokenResult
{
    private a_2 message;
}
