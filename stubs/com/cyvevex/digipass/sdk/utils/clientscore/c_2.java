// Stand-in for the token SDK's client score (stubs/): the real SDK can't be had here.
package com.cyvevex.digipass.sdk.utils.clientscore;

import lombok.AllArgsConstructor;

/**
 * One factor of a client score: whether it holds, and its weight within its group.
 */
@AllArgsConstructor
public class c_2
{
    final boolean holds;
    final float weight;
}
