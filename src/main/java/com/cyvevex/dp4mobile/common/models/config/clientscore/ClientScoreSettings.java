/*
 * Groups the client score's weights: one weight per factor, a PIN value and weight for each PIN
 * condition, and one weight per group of factors. Values are taken from the configuration as
 * given; nothing here checks their range, so a negative weight reaches the score computation
 * unchanged.
 */
package com.cyvevex.dp4mobile.common.models.config.clientscore;

import lombok.Getter;

/**
 * The weights of the client score's factors and groups, and the PIN values that lower the score,
 * one for each PIN condition 0..3.
 */
@Getter
public class ClientScoreSettings
{
    private double signatureTypeWeight;
    private String firstPinValue;
    private double firstPinWeight;
    private String secondPinValue;
    private double secondPinWeight;
    private String thirdPinValue;
    private double thirdPinWeight;
    private String fourthPinValue;
    private double fourthPinWeight;
    private double firstGroupWeight;
    private double passwordWeight;
    private double featureWeight;
    private double secondGroupWeight;
    private double integrityWeight;
    private double thirdGroupWeight;
}
