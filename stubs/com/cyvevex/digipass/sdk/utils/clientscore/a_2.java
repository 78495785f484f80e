// Stand-in for the token SDK's client score (stubs/): the real SDK can't be had here.
package com.cyvevex.digipass.sdk.utils.clientscore;

/**
 * Computes a client score from weighted groups of weighted factors.
 */
public final class a_2
{

    /**
     * Sum of group weight x (weight of its true factors / weight of all its factors), divided by
     * the sum of group weights, as a rounded percentage 0..100.
     */
    public static byte e(b_2... groups) throws ClientScoreSDKException {
        double score = 0;
        double groupWeights = 0;
        for (b_2 group : groups) {
            double all = 0;
            double holding = 0;
            for (c_2 factor : group.factors) {
                if (factor.weight < 0) {
                    throw new ClientScoreSDKException(ClientScoreSDKException.NEGATIVE_WEIGHT);
                }
                all += factor.weight;
                holding += factor.holds ? factor.weight : 0;
            }
            if (group.weight < 0) {
                throw new ClientScoreSDKException(ClientScoreSDKException.NEGATIVE_WEIGHT);
            }
            groupWeights += group.weight;
            score += all > 0 ? group.weight * holding / all : 0;
        }
        if (groupWeights == 0) {
            throw new ClientScoreSDKException(ClientScoreSDKException.NO_WEIGHT);
        }
        return (byte) Math.round(score / groupWeights * 100);
    }
}
