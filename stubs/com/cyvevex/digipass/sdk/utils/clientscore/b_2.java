// Stand-in for the token SDK's client score (stubs/): the real SDK can't be had here.
package com.cyvevex.digipass.sdk.utils.clientscore;

import lombok.AllArgsConstructor;

import java.util.Vector;

/**
 * A group of client score factors, with the group's weight within the score.
 */
@AllArgsConstructor
public class b_2
{
    final Vector<c_2> factors;
    final float weight;
}
