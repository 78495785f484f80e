// Stand-in for the token SDK's engine results (stubs/): the real SDK can't be had here.
package engine.token.core.api.results;

/**
 * A generated OTP or signature.
 */
public class GenerationResult extends ResponseResult
{
}
