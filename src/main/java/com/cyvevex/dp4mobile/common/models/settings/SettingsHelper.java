/*
 * Answers settings questions from three sources. The flags come straight from the loaded
 * configuration's general settings, the counter and challenge questions parse FADs through the
 * token engine, and the stored password mode comes from the current account. The configuration
 * must be loaded before any flag method runs, and the stored-FAD methods read whichever account
 * the session holds at the moment of the call.
 */
package com.cyvevex.dp4mobile.common.models.settings;

import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.SessionManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.dp4mobile.common.models.config.GeneralSettings;
import com.cyvevex.dp4mobile.common.models.config.applications.Application;
import com.cyvevex.dp4mobile.common.models.config.applications.LoginApplication;
import com.cyvevex.dp4mobile.common.utils.FadConfiguration;

import engine.token.core.api.results.TokenProperties;

/**
 * The flags of the general settings, and what the stored FAD and the current account say.
 */
public final class SettingsHelper
{

    /**
     * Reads the instance again on each call, so a reload takes effect at once; before any load it
     * throws NullPointerException.
     */
    private static GeneralSettings settings() {
        return ConfigurationManager.getInstance().getGeneralSettings();
    }

    public static boolean isNumericPasswordRequired() {
        return settings().isNumericPasswordRequired();
    }

    public static boolean isAlphanumericPasswordRequired() {
        return settings().isAlphanumericPasswordRequired();
    }

    public static boolean isNumericNewPasswordRequired() {
        return settings().isNumericNewPasswordRequired();
    }

    public static boolean isAlphanumericNewPasswordRequired() {
        return settings().isAlphanumericNewPasswordRequired();
    }

    public static boolean isSharedPassword() {
        return settings().isSharedPassword();
    }

    public static boolean isCounterReportEnabled() {
        return settings().isCounterReportEnabled();
    }

    public static boolean isAllCountersReported() {
        return settings().isAllCountersReported();
    }

    public static boolean isFingerprintRequired() {
        return settings().isFingerprintRequired();
    }

    public static boolean isPasswordConfirmationRequired() {
        return settings().isPasswordConfirmationRequired();
    }

    public static boolean isFeatureEnabled() {
        return settings().isFeatureEnabled();
    }

    public static int getPasswordMode() {
        return settings().getPasswordMode();
    }

    /**
     * True when the application has data fields in the given FAD.
     */
    public static boolean isChallengeRequired(FadConfiguration fad, int applicationIndex) {
        // Example: index 3 reads the FAD's third application; index 0, or an index past the FAD's
        // application count, gives null and so false, as does an application with no data fields.
        TokenProperties.ApplicationInfo application = fad.getApplicationInfo(applicationIndex);
        return application != null && application.getDataFieldCount() > 0;
    }

    /**
     * True when the item's application is event based in the stored FAD.
     */
    public static boolean hasEventCounter(Application application) {
        return isEventBased(application.getApplicationIndex());
    }

    /**
     * True when the login's actual or wrapper application is event based in the stored FAD.
     */
    public static boolean hasLoginCounters(LoginApplication application) {
        // Short-circuits, so the wrapper application is looked up only when the actual one isn't
        // event based.
        return isEventBased(application.getActualApplicationIndex())
                || isEventBased(application.getWrapperApplicationIndex());
    }

    private static boolean isEventBased(int applicationIndex) {
        // Parses the current account's FAD on every call. With no current account the answer is
        // false, and a FAD that fails to parse throws instead.
        FadConfiguration fad = StorageManager.getFadConfiguration();
        TokenProperties.ApplicationInfo application = fad != null ? fad.getApplicationInfo(applicationIndex) : null;
        return application != null && application.isEventBased();
    }

    /**
     * The password mode of the current account.
     */
    public static int getStoredPasswordMode() {
        // Needs a current account. It reads the mode stored on the account, not the configured
        // mode that getPasswordMode returns.
        return SessionManager.getInstance().getCurrentAccount().getPasswordMode();
    }
}
