/*
 * Wraps the body of a result screen, which holds its template.
 */
package com.cyvevex.dp4mobile.common.models.config.applications;

import lombok.Getter;

/**
 * The screen that shows an application's result.
 */
@Getter
public class ResultScreen
{
    private ScreenBody body;
}
