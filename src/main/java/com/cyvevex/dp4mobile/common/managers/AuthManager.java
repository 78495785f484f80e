/*
 * Drives the token engine for the account held in SessionManager: it checks and changes passwords,
 * generates OTPs, challenge responses and transaction signatures, computes a client score and
 * collects device data for message templates. Most operations read the account's static and
 * dynamic vectors, call a TokenEngine method, store the returned dynamic vector on the account and
 * save through StorageManager, so the vector advances even when the call fails. Non-zero engine
 * return codes pass through handleResult or checkReturnCode into buildErrorResult, which maps each
 * code to a message key and an error code that are thrown as a ControllerException. PasswordCache
 * supplies a password when none is given, and the operations that write it do so only after they
 * succeed. Lombok's @SneakyThrows lets the checked ControllerException escape methods that declare
 * no throws clause.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.utils.clientscore.ClientScoreSDKException;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FadParseException;
import com.cyvevex.dp4mobile.common.models.accounts.Account;
import com.cyvevex.dp4mobile.common.models.config.applications.Application;
import com.cyvevex.dp4mobile.common.models.config.applications.LoginApplication;
import com.cyvevex.dp4mobile.common.models.config.clientscore.ClientScoreSettings;
import com.cyvevex.dp4mobile.common.models.config.messages.Messages;
import com.cyvevex.dp4mobile.common.models.config.otp.OtpEntry;
import com.cyvevex.dp4mobile.common.models.config.otp.OtpMessages;
import com.cyvevex.dp4mobile.common.models.config.otp.OtpScreen;
import com.cyvevex.dp4mobile.common.models.config.templates.MessageTemplate;
import com.cyvevex.dp4mobile.common.models.errors.ErrorMessage;
import com.cyvevex.dp4mobile.common.models.settings.SettingsHelper;
import com.cyvevex.dp4mobile.common.utils.FadConfiguration;
import com.cyvevex.dp4mobile.common.utils.StringUtils;

import engine.token.core.api.TokenEngine;
import engine.token.core.api.results.DecryptionResult;
import engine.token.core.api.results.GenerationResult;
import engine.token.core.api.results.MessageResult;
import engine.token.core.api.results.PasswordCheckResult;
import engine.token.core.api.results.ResponseResult;
import engine.token.core.api.results.TokenProperties;
import engine.token.core.api.results.TokenResult;
import engine.token.text.fields.placeholders.DataFieldPlaceholders;

import lombok.SneakyThrows;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Final class with static methods only and no fields of its own; the state it reads and writes
 * lives in the SessionManager, StorageManager, ConfigurationManager and PasswordCache singletons.
 */
public final class AuthManager
{

    /**
     * Verifies one password against every stored account, or against every account except the
     * current one when checkCurrentAccount is false. It gathers the outcomes, saves once, and then
     * throws the most severe outcome: a lock wins over a wrong password, and a wrong password wins
     * over any other non-zero code. It does nothing when b_2.v is true for the password or when no
     * accounts are stored.
     */
    @SneakyThrows
    public static void checkPasswordAgainstAll(String uiPassword, Messages messages, boolean checkCurrentAccount) {
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(uiPassword)) {
            List<Account> accounts = StorageManager.getInstance().getAccountStore().getAccounts();

            if (accounts != null && accounts.size() > 0) {
                PasswordCheckResult result = null;
                boolean isValid = true;
                boolean isApplicationLocked = false;
                // indexOf gives -1 when the session account is not in the list; no loop index
                // matches -1, so in that case no account is skipped.
                int currentAccountIndex = accounts.indexOf(SessionManager.getInstance().getCurrentAccount());
                // Both values use -1 to mean "not seen". remainingTries changes only on a -4029
                // result, and otherReturnCode only on codes outside 0, -4029 and -4030.
                int remainingTries = -1;
                int otherReturnCode = -1;

                for (int i = 0; i < accounts.size(); i++) {
                    // When checkCurrentAccount is false, the session account is skipped, so a
                    // caller that has already verified it does not use up another try on it.
                    if (!checkCurrentAccount && i == currentAccountIndex) {
                        continue;
                    }

                    Account account = accounts.get(i);
                    String deviceInfo = FingerprintManager.getInstance().getAccountFingerprint(account);
                    result = TokenEngine.checkPassword(account.getStaticVector(), account.getDynamicVector(), uiPassword,
                            deviceInfo);
                    // The returned vector is stored before the code is inspected, so a failed
                    // attempt is recorded on the account whatever the result.
                    account.setDynamicVector(result.getDynamicVector());
                    if (result.getReturnCode() == -4029) {
                        isValid = false;
                        // This is overwritten on each -4029, so the message shows the count from
                        // the last failing account. For example, if account A reports 2 tries left
                        // and account B reports 1, the text shows 1.
                        remainingTries = result.getRemainingTries();
                    } else if (result.getReturnCode() == -4030) {
                        isApplicationLocked = true;
                    } else if (result.getReturnCode() != 0) {
                        otherReturnCode = result.getReturnCode();
                    }
                }
                // One save covers the updated vectors of every account checked, and it runs before
                // any exception is thrown, so failed tries persist.
                StorageManager.getInstance().save();

                if (isApplicationLocked) {
                    String lockedMsg = messages != null ? messages.getMessage("ApplicationLocked").getText()
                            : "ApplicationLocked";
                    throw new ControllerException("ApplicationLocked", lockedMsg);
                } else if (!isValid) {
                    String pwdError = messages != null ? messages.getMessage("PasswordWrong").getText() : "PasswordWrong";
                    pwdError = StringUtils.replace(pwdError, "%_RemainingTries_%", Integer.toString(remainingTries));
                    throw new ControllerException("PasswordWrong", pwdError);
                } else if (otherReturnCode != -1) {
                    // Any other failure code goes through the general error mapping with
                    // application index 0.
                    throw new ControllerException(createError(messages, new TokenResult(otherReturnCode), 0));
                }
            }
        }
    }

    /**
     * Checks the password against the current account only. The vector is replaced in memory on
     * every outcome, and storage is written when the engine returns 0, -4029 or -4030, so the
     * failed tries are kept. Other non-zero codes become an InternalError built for code -1.
     */
    @SneakyThrows
    public static void checkPassword(String uiPassword, Messages messages) {
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(uiPassword)) {
            Account account = SessionManager.getInstance().getCurrentAccount();
            String deviceInfo = FingerprintManager.getInstance().getAccountFingerprint(account);
            PasswordCheckResult result = TokenEngine.checkPassword(account.getStaticVector(), account.getDynamicVector(),
                    uiPassword, deviceInfo);
            account.setDynamicVector(result.getDynamicVector());

            if (result.getReturnCode() == -4029) {
                StorageManager.getInstance().save();
                String pwdError = messages != null ? messages.getMessage("PasswordWrong").getText() : "PasswordWrong";
                pwdError = StringUtils.replace(pwdError, "%_RemainingTries_%", result.getRemainingTries() + "");
                throw new ControllerException("PasswordWrong", pwdError);
            } else if (result.getReturnCode() == -4030) {
                StorageManager.getInstance().save();
                String lockedMsg = messages != null ? messages.getMessage("ApplicationLocked").getText() : "ApplicationLocked";
                throw new ControllerException("ApplicationLocked", lockedMsg);
            } else if (result.getReturnCode() != 0) {
                // The engine's own code is not passed on here; createErrorWithIndex receives -1,
                // so the InternalError text always shows -1 on this path.
                throw new ControllerException(createErrorWithIndex(messages, -1, 0));
            } else {
                StorageManager.getInstance().save();
            }
        }
    }

    /**
     * Delegates with currentAccountOnly set to false; that flag only changes which time shift the
     * account store returns.
     */
    public static String generateOtp(String uiPassword, String interactionCode) {
        return generateOtpWithOptions(uiPassword, interactionCode, false);
    }

    /**
     * Produces an OTP for the current account. Texts and the application index come from the first
     * OTP screen entry, a null password falls back to the cache, and the password-required rule is
     * enforced. The engine result then goes through handleResult, which saves the new vector and
     * throws on a non-zero code, and the password is cached before the response is returned.
     */
    @SneakyThrows
    public static String generateOtpWithOptions(String uiPassword, String interactionCode, boolean currentAccountOnly) {
        FadConfiguration fadConfiguration = StorageManager.getFadConfiguration();
        OtpMessages otpMessages = null;

        OtpScreen otpScreen = ConfigurationManager.getInstance().getOtpScreen();

        if (otpScreen != null) {
            // The OTP screen must have at least one entry; only the first entry provides the
            // messages and the application index used below.
            OtpEntry firstEntry = otpScreen.getEntries().get(0);
            otpMessages = firstEntry.getMessages();
        }

        if (uiPassword == null) {
            // Only null triggers the cache lookup; any other value is used as given, even one for
            // which b_2.v is true.
            uiPassword = PasswordCache.getPassword();
        }

        // With no FAD configuration the password requirement is not checked, and the engine
        // receives whatever password is present.
        if (fadConfiguration != null && fadConfiguration.isPasswordRequired()
                && com.cyvevex.digipass.sdk.utils.utilities.b_2.v(uiPassword)) {
            String emptyPwdError = otpMessages != null ? otpMessages.getMessage("PasswordEmpty").getText()
                    : "PasswordEmpty";
            throw new ControllerException("PasswordEmpty", emptyPwdError);
        }

        byte[] staticVector = SessionManager.getInstance().getCurrentAccount().getStaticVector();
        byte[] dynamicVector = SessionManager.getInstance().getCurrentAccount().getDynamicVector();
        long timeShift = StorageManager.getInstance().getAccountStore().getTimeShift(currentAccountOnly);
        // Application index 0 is used when there is no OTP screen to supply one.
        int applicationId = otpMessages != null ? otpMessages.getApplicationIndex() : 0;

        ResponseResult result = TokenEngine.generateOtpWithData(staticVector, dynamicVector, uiPassword, timeShift,
                applicationId, FingerprintManager.getInstance().getDeviceFingerprint(), interactionCode);


        // Passing a null FAD string makes -4026 and -4035 messages read their minimum lengths from
        // the stored configuration. Signature type 0 selects the licence-activation message
        // variants.
        handleResult(otpMessages, result, false, null, applicationId, (byte) 0);
        // This is reached only when handleResult did not throw, so a password is cached only after
        // a successful OTP.
        PasswordCache.setPassword(uiPassword);
        return result.getResponse();
    }

    /**
     * Builds three weighted groups from ClientScoreSettings and passes them to a_2.e, returning
     * its byte result. Each c_2 is built from a boolean and a float weight, and each b_2 from a
     * vector of c_2 entries and a group weight. Group one holds the signature-type and PIN
     * entries, group two the password and optional feature entries, and group three the integrity
     * entry. Failures are turned into ControllerException with InternalError text.
     */
    public static byte computeClientScore(Messages messages, int applicationId) throws ControllerException {
        try {
            ClientScoreSettings settings = ConfigurationManager.getInstance().getGeneralSettings().getClientScoreSettings();

            Vector<com.cyvevex.digipass.sdk.utils.clientscore.c_2> group1 =
                    new Vector<com.cyvevex.digipass.sdk.utils.clientscore.c_2>();
            // True only when the session reports signature type 2; that boolean is paired with the
            // signature-type weight.
            boolean isSelfSigned = SessionManager.getInstance().getSignatureType() == 2;
            group1.add(new com.cyvevex.digipass.sdk.utils.clientscore.c_2(isSelfSigned,
                    (float) settings.getSignatureTypeWeight()));
            String pinValue = PinManager.getInstance().getPinValue();
            int pinCondition = PinManager.getInstance().getPinCondition();
            boolean pinOK = false;
            double pinWeight = 0;

            // The PIN condition selects which configured PIN value and weight apply. The entry is
            // true when the current PIN differs from that value. For example, with condition 1, a
            // PIN of 1234 and a second PIN value of 1234, the entry is false and weighted by the
            // second PIN weight. A condition outside 0 to 3 leaves the entry false with weight 0.
            switch (pinCondition) {
                case 0:
                    pinOK = !StringUtils.isEqual(pinValue, settings.getFirstPinValue());
                    pinWeight = settings.getFirstPinWeight();
                    break;
                case 1:
                    pinOK = !StringUtils.isEqual(pinValue, settings.getSecondPinValue());
                    pinWeight = settings.getSecondPinWeight();
                    break;
                case 2:
                    pinOK = !StringUtils.isEqual(pinValue, settings.getThirdPinValue());
                    pinWeight = settings.getThirdPinWeight();
                    break;
                case 3:
                    pinOK = !StringUtils.isEqual(pinValue, settings.getFourthPinValue());
                    pinWeight = settings.getFourthPinWeight();
                    break;
            }
            group1.addElement(new com.cyvevex.digipass.sdk.utils.clientscore.c_2(pinOK, (float) pinWeight));
            com.cyvevex.digipass.sdk.utils.clientscore.b_2 sg1 =
                    new com.cyvevex.digipass.sdk.utils.clientscore.b_2(group1, (float) settings.getFirstGroupWeight());

            Vector<com.cyvevex.digipass.sdk.utils.clientscore.c_2> group2 =
                    new Vector<com.cyvevex.digipass.sdk.utils.clientscore.c_2>();
            // True when the FAD configuration does not require a password.
            // StorageManager.getFadConfiguration must not be null here; if it is, the generic
            // catch below reports InternalError.
            group2.addElement(new com.cyvevex.digipass.sdk.utils.clientscore.c_2(
                    !StorageManager.getFadConfiguration().isPasswordRequired(), (float) settings.getPasswordWeight()));
            // The feature entry is added only when the feature is supported, so group two holds
            // either one entry or two.
            if (FeatureManager.getInstance().isSupported()) {
                group2.addElement(new com.cyvevex.digipass.sdk.utils.clientscore.c_2(!SettingsHelper.isFeatureEnabled(),
                        (float) settings.getFeatureWeight()));
            }
            com.cyvevex.digipass.sdk.utils.clientscore.b_2 sg2 =
                    new com.cyvevex.digipass.sdk.utils.clientscore.b_2(group2, (float) settings.getSecondGroupWeight());

            Vector<com.cyvevex.digipass.sdk.utils.clientscore.c_2> group3 =
                    new Vector<com.cyvevex.digipass.sdk.utils.clientscore.c_2>();
            // The integrity entry is true when IntegrityManager does not report the device as
            // compromised.
            group3.addElement(new com.cyvevex.digipass.sdk.utils.clientscore.c_2(
                    !IntegrityManager.getInstance().isCompromised(), (float) settings.getIntegrityWeight()));
            com.cyvevex.digipass.sdk.utils.clientscore.b_2 sg3 =
                    new com.cyvevex.digipass.sdk.utils.clientscore.b_2(group3, (float) settings.getThirdGroupWeight());

            return com.cyvevex.digipass.sdk.utils.clientscore.a_2.e(sg1, sg2, sg3);
        } catch (ClientScoreSDKException e) {
            // SDK score failures use the caller's messages, or the bare key when none are given,
            // and substitute the exception's a() value as the error code.
            String message = messages != null ? messages.getMessage("InternalError").getText() : "InternalError";
            message = StringUtils.replace(message, "%_ErrorCode_%", Integer.toString(e.a()));
            throw new ControllerException(message, e);
        } catch (Exception e) {
            // Any other failure takes its text from the general settings rather than from the
            // messages argument, with InternalError as the error code.
            String message = ConfigurationManager.getInstance().getGeneralSettings().getMessage("InternalError").getText();
            throw new ControllerException("InternalError", message, e);
        }
    }

    /**
     * Applies the character rules for an existing password; the same check with isNewPassword true
     * applies the rules for a new password.
     */
    public static void checkPasswordCharacters(String uiPassword,
                                               String alphanumericErrorCode,
                                               String numericErrorCode,
                                               Messages messages) {
        validatePasswordCharacters(uiPassword, alphanumericErrorCode, numericErrorCode,
                messages, false);
    }

    /**
     * Enforces the numeric or alphanumeric character rule configured for either the current
     * password or a new one, and throws at most one error. The caller supplies the message keys,
     * and these double as error codes and as fallback text when messages is null.
     */
    @SneakyThrows
    public static void validatePasswordCharacters(String uiPassword,
                                                  String alphanumericErrorCode,
                                                  String numericErrorCode,
                                                  Messages messages,
                                                  boolean isNewPassword) {
        boolean requiresNumeric = SettingsHelper.isNumericPasswordRequired();
        boolean requiresAlphanumeric = SettingsHelper.isAlphanumericPasswordRequired();

        // The new-password flags replace the current-password flags instead of combining with
        // them.
        if (isNewPassword) {
            requiresNumeric = SettingsHelper.isNumericNewPasswordRequired();
            requiresAlphanumeric = SettingsHelper.isAlphanumericNewPasswordRequired();
        }

        // The numeric rule is tested first, so when both flags are set and b_2.t fails, only the
        // numeric error is reported.
        if (requiresNumeric && !com.cyvevex.digipass.sdk.utils.utilities.b_2.t(uiPassword)) {
            String message = messages != null ? messages.getMessage(numericErrorCode).getText() : numericErrorCode;
            throw new ControllerException(numericErrorCode, message);
        } else if (requiresAlphanumeric && !com.cyvevex.digipass.sdk.utils.utilities.b_2.q(uiPassword)) {
            String message = messages != null ? messages.getMessage(alphanumericErrorCode).getText() : alphanumericErrorCode;
            throw new ControllerException(alphanumericErrorCode, message);
        }
    }

    /**
     * Decrypts a challenge message with the current account's vectors and the device fingerprint,
     * and returns the decrypted text. On a non-zero code, challenge.b is passed as the type byte,
     * which chooses between the signature and image message variants in buildErrorResult. No
     * dynamic vector is stored and nothing is saved on this path.
     */
    public static String generateResponse(com.cyvevex.digipass.sdk.models.a_2 challenge, Messages messages)
            throws ControllerException {
        DecryptionResult result = TokenEngine.decryptMessage(SessionManager.getInstance().getCurrentAccount().getStaticVector(),
                SessionManager.getInstance().getCurrentAccount().getDynamicVector(), challenge,
                FingerprintManager.getInstance().getDeviceFingerprint());

        if (result.getReturnCode() != 0) {
            throw new ControllerException(createErrorFromCode(messages, result.getReturnCode(),
                    challenge.b));
        } else {
            return result.getMessage();
        }
    }


    /**
     * Same as handleResult without a FAD string, so minimum lengths in error texts come from the
     * stored configuration.
     */
    public static void checkReturnCode(Messages messages, TokenResult result,
                                       boolean activation, int applicationId, byte signatureType) {
        handleResult(messages, result, activation, null, applicationId, signatureType);
    }

    /**
     * Stores the result's dynamic vector on the current account when one is present, always saves,
     * and then throws the mapped error for any non-zero code. A null result counts as code -1 and
     * is therefore a failure.
     */
    @SneakyThrows
    public static void handleResult(Messages messages, TokenResult result,
                                    boolean activation, String fadString, int applicationId, byte signatureType) {
        if (result != null && result.getDynamicVector() != null)
            SessionManager.getInstance().getCurrentAccount().setDynamicVector(result.getDynamicVector());
        // Saving comes before the code check so that the vector from a failed attempt, such as a
        // wrong password, is kept.
        StorageManager.getInstance().save();
        int code = result != null ? result.getReturnCode() : -1;
        if (code != 0) {
            throw new ControllerException(buildErrorResult(messages, result, activation, signatureType, fadString,
                    applicationId));
        }

    }


    /**
     * Asks the engine to create a message of type 1 for the given account with its own
     * fingerprint. Any non-zero code gives null instead of an exception, and the account's vectors
     * are neither updated nor saved.
     */
    public static com.cyvevex.digipass.sdk.models.a_2 readTokenInfo(Account account, String pass) {
        MessageResult result = TokenEngine.createMessage(account.getStaticVector(), account.getDynamicVector(), pass,
                (byte) 1, FingerprintManager.getInstance().getAccountFingerprint(account));

        if (result.getReturnCode() == 0) {
            return result.getMessage();
        } else {
            return null;
        }
    }


    /**
     * Signs transaction data for the current account. resolvePassword first applies the cache
     * fallback and the validation rules. Then either the score-based or the plain signing call
     * runs, the result is checked (the vector is saved and any failure throws), and the password
     * is cached only after success.
     */
    public static GenerationResult signTransaction(String uiPassword,
                                                   com.cyvevex.digipass.sdk.models.a_2 transactionData,
                                                   int applicationId, Messages messages, boolean useActiveAlgorithm)
            throws ControllerException {
        FadConfiguration fadConfiguration = StorageManager.getFadConfiguration();

        // resolvePassword can throw validation errors and, when the password is shared, runs a
        // check against every account that advances their vectors before signing starts.
        uiPassword = resolvePassword(uiPassword, fadConfiguration, messages);
        Account currentAccount = SessionManager.getInstance().getCurrentAccount();
        String devInfo = FingerprintManager.getInstance().getAccountFingerprint(currentAccount);
        // The time shift comes from the account store with currentAccountOnly false, the same as
        // generateOtp.
        long timeShift = StorageManager.getInstance().getAccountStore().getTimeShift(false);
        GenerationResult result = null;

        if (useActiveAlgorithm) {
            // The score is computed before the engine call, so a scoring failure aborts the
            // operation without touching the vectors.
            byte clientScore = computeClientScore(messages, applicationId);
            result = TokenEngine.signMessageWithScore(currentAccount.getStaticVector(), currentAccount.getDynamicVector(),
                    transactionData, uiPassword, timeShift, applicationId, devInfo, clientScore);
        } else {
            result = TokenEngine.signMessage(currentAccount.getStaticVector(), currentAccount.getDynamicVector(),
                    transactionData, uiPassword, timeShift, applicationId, devInfo);
        }


        checkReturnCode(messages, result, false, applicationId, (byte) 0);

        PasswordCache.setPassword(uiPassword);
        return result;
    }


    /**
     * Takes the template from the application's result screen body, runs TemplateResolver.resolve
     * on it and returns that same object.
     */
    public static MessageTemplate getApplicationSettings(Application app) {
        MessageTemplate settings = app.getResultScreen().getBody().getTemplate();
        TemplateResolver.resolve(settings);
        return settings;
    }

    /**
     * Returns the password to use for an operation. The cache is used when b_2.v is true for the
     * given value. When the configuration requires a password, the empty, character,
     * minimum-length and shared-password checks all run, in that order. With no configuration, or
     * when no password is required, the value is returned unchecked.
     */
    @SneakyThrows
    private static String resolvePassword(String uiPassword, FadConfiguration fadConfiguration, Messages messages) {
        String password = uiPassword;
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(password)) {
            password = PasswordCache.getPassword();
        }

        if (fadConfiguration != null && fadConfiguration.isPasswordRequired()) {
            if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(password)) {
                String emptyPwdError = messages != null ? messages.getMessage("PasswordEmpty").getText() : "PasswordEmpty";
                throw new ControllerException("PasswordEmpty", emptyPwdError);
            }
            // Uses the current-password character rules and the message keys for the operation
            // screens, not those of the change-password screen.
            checkPasswordCharacters(password, "PasswordCharactersNotAlphanumeric",
                    "PasswordCharactersNotNumeric", messages);

            int appPasswordMinLength = fadConfiguration.getPasswordMinLength();

            // For example, with a minimum length of 6, the password 1234 fails and the text has
            // %_MinLength_% replaced by 6.
            if (password.length() < appPasswordMinLength) {
                String shortPwdError = messages != null ? messages.getMessage("PasswordTooShort").getText()
                        : "PasswordTooShort";
                shortPwdError = StringUtils.replace(shortPwdError, "%_MinLength_%", appPasswordMinLength + "");
                throw new ControllerException("PasswordTooShort", shortPwdError);
            }

            if (SettingsHelper.isSharedPassword()) {
                // With a shared password, every account, the current one included, must accept it;
                // a wrong password or a lock on any account stops the operation here.
                checkPasswordAgainstAll(password, messages, true);
            }
        }

        return password;
    }

    /**
     * Scans all engine applications for one whose index matches and returns its event counter. If
     * several match, the last one wins; if none match, 0 is returned.
     */
    private static long findAppCounter(TokenProperties properties, int applicationId) {
        long appCounter = 0;
        for (int i = 0; i < properties.getApplications().length; i++) {
            TokenProperties.ApplicationInfo application = properties.getApplications()[i];
            if (application.getIndex() == applicationId) {
                appCounter = application.getEventCounter();
            }
        }
        return appCounter;
    }

    /**
     * Fills the application's result template: serial and sequence numbers from the FAD
     * configuration (empty when it is absent), the OTP, the data-field values in placeholder
     * order, the challenge when the application needs one, and the user identifier when it is
     * present.
     */
    public static MessageTemplate buildMessageParams(Application application, String otp,
                                                     String[] cyphered) {
        MessageTemplate messageParams = getApplicationSettings(application);

        FadConfiguration fadConfiguration = StorageManager.getFadConfiguration();
        StringUtils.replaceInTemplate(messageParams, "%_SerialNumber_%",
                fadConfiguration != null ? fadConfiguration.getSerialNumber() : "");

        StringUtils.replaceInTemplate(messageParams, "%_SequenceNumber_%",
                fadConfiguration != null ? Integer.toString(fadConfiguration.getSequenceNumber()) : "");
        StringUtils.replaceInTemplate(messageParams, "%_OTP_%", otp);

        if (cyphered != null) {
            for (int i = 0; i < cyphered.length; i++) {
                // Entry i fills placeholder i, so cyphered must not have more entries than
                // DataFieldPlaceholders.PLACEHOLDERS.
                StringUtils.replaceInTemplate(messageParams, DataFieldPlaceholders.PLACEHOLDERS[i], cyphered[i]);
            }
        }

        if (fadConfiguration != null && SettingsHelper.isChallengeRequired(fadConfiguration,
                application.getApplicationIndex())) {
            // The challenge placeholder reuses the first data-field value, or receives null when
            // there are no values.
            StringUtils.replaceInTemplate(
                    messageParams,
                    "%_Challenge_%",
                    cyphered != null ? cyphered[0] : null);
        }
        String userIdentifier = SessionManager.getInstance().getCurrentAccount().getUserIdentifier();

        // When b_2.v is true for the identifier, its placeholder is left in the template
        // unchanged.
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(userIdentifier)) {
            StringUtils.replaceInTemplate(messageParams, "%_UserIdentifier_%", userIdentifier);
        }

        return messageParams;
    }


    /**
     * Device data for the session's current account; see getDeviceInfoFor.
     */
    public static Hashtable<String, String> getDeviceInfo() {
        return getDeviceInfoFor(SessionManager.getInstance().getCurrentAccount());
    }

    /**
     * Collects key/value pairs from the token properties. SERIALNUMBER is always present.
     * SEQUENCENUMBER, IDENTIFIER and USERID are added when available, along with
     * APPCOUNTER_<index> for reported event counters, and GMTTIME and CSTIMESHIFT when any
     * reported application is time based. Which applications are reported depends on the
     * counter-report settings or on the main menu.
     */
    public static Hashtable<String, String> getDeviceInfoFor(Account account) {
        Hashtable<String, String> deviceMap = new Hashtable<String, String>();
        TokenProperties deviceEntry = TokenEngine.getTokenProperties(account.getStaticVector(), account.getDynamicVector());
        deviceMap.put("SERIALNUMBER", deviceEntry.getSerialNumber());
        if (deviceEntry.hasSequenceNumber()) {
            deviceMap.put("SEQUENCENUMBER", deviceEntry.getSequenceNumber() + "");
        }
        String identifier = account.getIdentifier();
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(identifier)) {
            deviceMap.put("IDENTIFIER", identifier);
        }
        String userId = account.getUserIdentifier();
        if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(userId)) {
            deviceMap.put("USERID", userId);
        }
        List<Object> menuItems = ConfigurationManager.getInstance().getMainMenu().getItems();

        boolean withTimeshift = false;

        // With both counter-report settings on, every active engine application is inspected.
        // Otherwise only the applications and login applications in the main menu are inspected,
        // and only when their counters are enabled.
        if (SettingsHelper.isCounterReportEnabled() && SettingsHelper.isAllCountersReported()) {
            TokenProperties.ApplicationInfo[] applications = deviceEntry.getApplications();
            for (int i = 0; i < applications.length; i++) {
                if (applications[i].isActive()) {

                    if (applications[i].isTimeBased()) {
                        withTimeshift = true;
                    }

                    if (applications[i].isEventBased()) {
                        // For example, an active event-based application at index 2 with counter
                        // 17 gives the entry APPCOUNTER_2 = 17.
                        deviceMap.put("APPCOUNTER_" + applications[i].getIndex(),
                                Long.toString(applications[i].getEventCounter()));
                    }
                }
            }
        } else {
            for (int i = 0; i < menuItems.size(); i++) {
                if (menuItems.get(i) instanceof Application) {
                    Application app = (Application) menuItems.get(i);

                    if (SettingsHelper.hasEventCounter(app) && app.isCounterEnabled()) {
                        // Minus 1 because the Digipass SDK index starts from 1
                        TokenProperties.ApplicationInfo appEntry = deviceEntry.getApplications()[app.getApplicationIndex() - 1];
                        // The array position found by index minus one is used for the active and
                        // type tests, while the counter value is looked up again by matching
                        // getIndex in findAppCounter.
                        if (appEntry != null && appEntry.isActive()) {

                            if (appEntry.isTimeBased()) {
                                withTimeshift = true;
                            }

                            if (appEntry.isEventBased()) {
                                deviceMap.put("APPCOUNTER_" + app.getApplicationIndex(),
                                        Long.toString(findAppCounter(deviceEntry, app.getApplicationIndex())));
                            }
                        }
                    }
                } else if (menuItems.get(i) instanceof LoginApplication) {
                    LoginApplication appLogin = (LoginApplication) menuItems.get(i);

                    // A login application is reported only when both its actual and its wrapper
                    // application are active. Either one being time based adds the time fields,
                    // and each event-based one gets its own counter key; equal indexes would write
                    // the same key twice with the same value.
                    if (SettingsHelper.hasLoginCounters(appLogin)) {
                        // Minus 1 because the Digipass SDK index starts from 1
                        TokenProperties.ApplicationInfo actualApp = deviceEntry.getApplications()[appLogin
                                .getActualApplicationIndex() - 1];
                        TokenProperties.ApplicationInfo wrapperApp = deviceEntry
                                .getApplications()[appLogin.getWrapperApplicationIndex() - 1];
                        if (actualApp != null && actualApp.isActive() && wrapperApp != null && wrapperApp.isActive()) {

                            if (actualApp.isTimeBased() || wrapperApp.isTimeBased()) {
                                withTimeshift = true;
                            }
                            if (actualApp.isEventBased()) {
                                deviceMap.put("APPCOUNTER_" + appLogin.getActualApplicationIndex(),
                                        Long.toString(findAppCounter(deviceEntry, appLogin.getActualApplicationIndex())));
                            }
                            if (wrapperApp.isEventBased()) {
                                deviceMap.put("APPCOUNTER_" + appLogin.getWrapperApplicationIndex(),
                                        Long.toString(findAppCounter(deviceEntry, appLogin.getWrapperApplicationIndex())));
                            }
                        }
                    }
                }
            }
        }

        // GMTTIME comes from the token properties, while CSTIMESHIFT is the session's time shift,
        // the value set by syncServerTime.
        if (withTimeshift) {
            deviceMap.put("GMTTIME", Long.toString(deviceEntry.getGmtTime()));
            deviceMap.put("CSTIMESHIFT", SessionManager.getInstance().getTimeShift() + "");
        }

        return deviceMap;
    }


    /**
     * Returns the stored FAD configuration when no FAD string is given, and otherwise parses the
     * string. A parse failure becomes a ControllerException built from the parser's error code.
     * That mapping passes a null FAD string, so any nested lookup uses the stored configuration
     * instead of parsing again.
     */
    private static FadConfiguration parseFadConfig(Messages messages, String fad,
                                                   int applicationId) throws ControllerException {
        FadConfiguration result;
        if (fad == null) {
            result = StorageManager.getFadConfiguration();
        } else {
            try {
                result = new FadConfiguration(fad);
            } catch (FadParseException e) {
                throw new ControllerException(createError(messages, new TokenResult(e.errorCode),
                        applicationId), e);
            }
        }
        return result;
    }

    public static ErrorMessage createErrorResult(int returnCode)
            throws ControllerException {
        return createErrorResultFromCode(new TokenResult(returnCode));
    }

    /**
     * Without a ConfigurationManager instance, it returns a fixed English text with a null error
     * code; for example, code -4029 gives "An internal error occurred with code : -4029.".
     * Otherwise the general settings' messages are mapped with type 0 and application 0.
     */
    public static ErrorMessage createErrorResultFromCode(
            TokenResult result) throws ControllerException {
        ErrorMessage message = null;
        if (ConfigurationManager.getInstance() == null) {
            message = new ErrorMessage(null, StringUtils.replace(
                    "An internal error occurred with code : %_ErrorCode_%.",
                    "%_ErrorCode_%", Integer.toString(result.getReturnCode())));
        } else {
            message = buildErrorResult(ConfigurationManager.getInstance().getGeneralSettings(), result, false,
                    (byte) 0, null, 0);
        }

        return message;
    }


    /**
     * activationType is passed as the type byte, which picks among the licence, instance,
     * deactivate and transaction variants for codes -4068 to -4071.
     */
    public static ErrorMessage createErrorFromCode(Messages messages,
                                                   int errorCode, byte activationType)
            throws ControllerException {
        return buildErrorResult(messages, new TokenResult(errorCode), false,
                activationType, null, 0);
    }

    public static ErrorMessage createErrorWithIndex(Messages messages,
                                                    int errorCode, int applicationId)
            throws ControllerException {
        return createError(messages, new TokenResult(errorCode), applicationId);
    }

    /**
     * Maps a code without an activation password, with type 0 and no FAD string, for the given
     * application index.
     */
    public static ErrorMessage createError(Messages messages, TokenResult error,
                                           int applicationId) throws ControllerException {
        return buildErrorResult(messages, error, false, (byte) 0, null,
                applicationId);
    }

    /**
     * Turns an engine return code into an ErrorMessage holding a message key as error code and its
     * text. When messages is null, both fields stay null. hasActivationPassword chooses between
     * the Data and Code variants of activation errors, and type 0, 1, 2 or 3 chooses the licence,
     * instance, deactivate or transaction variant. Unlisted codes become InternalError with the
     * code substituted.
     */
    private static ErrorMessage buildErrorResult(Messages messages, TokenResult result, boolean hasActivationPassword,
                                                 byte type, String fadString, int applicationId) throws ControllerException {
        String message = null;
        String errorCode = null;

        if (messages != null) {
            try { // Map the return code to a message and an error code
                switch (result.getReturnCode()) {
                    case -4029: {
                        message = messages.getMessage("PasswordWrong").getText();
                        errorCode = "PasswordWrong";
                        break;
                    }
                    case -4030: {
                        message = messages.getMessage("ApplicationLocked").getText();
                        errorCode = "ApplicationLocked";
                        break;
                    }
                    case -4021: {
                        message = messages.getMessage("EventReactivationCounterIncorrectFormat").getText();
                        errorCode = "EventReactivationCounterIncorrectFormat";
                        break;
                    }
                    case -4020: {
                        message = messages.getMessage("EventReactivationCounterIncorrectLength").getText();
                        errorCode = "EventReactivationCounterIncorrectLength";
                        break;
                    }
                    case -4019: {
                        message = messages.getMessage("ActivationDataIncorrectFormat").getText();
                        errorCode = "ActivationDataIncorrectFormat";
                        break;
                    }
                    case -4018: {
                        message = messages.getMessage("ActivationDataIncorrectLength").getText();
                        errorCode = "ActivationDataIncorrectLength";
                        break;
                    }
                    case -4016: {
                        message = messages.getMessage("EventReactivationCounterInvalid").getText();
                        errorCode = "EventReactivationCounterInvalid";
                        break;
                    }
                    case -4015: {
                        message = messages.getMessage("EventReactivationCounterIncorrectFormat").getText();
                        errorCode = "EventReactivationCounterIncorrectFormat";
                        break;
                    }
                    case -4014: {
                        message = messages.getMessage("EventReactivationCounterIncorrectLength").getText();
                        errorCode = "EventReactivationCounterIncorrectLength";
                        break;
                    }
                    case -4013: {
                        if (hasActivationPassword) {
                            message = messages.getMessage("ActivationDataIncorrectFormat").getText();
                            errorCode = "ActivationDataIncorrectFormat";
                        } else {
                            message = messages.getMessage("ActivationCodeIncorrectFormat").getText();
                            errorCode = "ActivationCodeIncorrectFormat";
                        }
                        break;
                    }
                    case -4012: {
                        if (hasActivationPassword) {
                            message = messages.getMessage("ActivationDataIncorrectLength").getText();
                            errorCode = "ActivationDataIncorrectLength";
                        } else {
                            message = messages.getMessage("ActivationCodeIncorrectLength").getText();
                            errorCode = "ActivationCodeIncorrectLength";
                        }
                        break;
                    }
                    case -4003: {
                        message = messages.getMessage("StaticVectorIncorrectFormat").getText();
                        errorCode = "StaticVectorIncorrectFormat";
                        break;
                    }
                    case -4002:
                    case -4001: {
                        message = messages.getMessage("StaticVectorIncorrectLength").getText();
                        errorCode = "StaticVectorIncorrectLength";
                        break;
                    }
                    case -4026: {
                        // The minimum length comes from the given FAD string when there is one,
                        // and otherwise from the stored configuration.
                        int minPasswordLength = parseFadConfig(messages, fadString, applicationId).getPasswordMinLength();
                        message = messages.getMessage("PasswordTooShort").getText();
                        message = StringUtils.replace(message, "%_MinLength_%", Integer.toString(minPasswordLength));
                        errorCode = "PasswordTooShort";
                        break;
                    }
                    case -4077: {
                        message = messages.getMessage("MultiDeviceInstanceActivationMessageDeviceIdIncorrect").getText();
                        errorCode = "MultiDeviceInstanceActivationMessageDeviceIdIncorrect";
                        break;
                    }
                    case -4076: {
                        message = messages.getMessage("MultiDeviceInstanceActivationMessageLicenseIncorrect").getText();
                        errorCode = "MultiDeviceInstanceActivationMessageLicenseIncorrect";
                        break;
                    }
                    case -4074: {
                        message = messages.getMessage("MultiDeviceLicenseActivationMessageGroupIncorrect").getText();
                        errorCode = "MultiDeviceLicenseActivationMessageGroupIncorrect";
                        break;
                    }
                    case -4071: {
                        // Type 2 maps to the deactivate text and type 3 to the transaction text,
                        // despite the order of the tests.
                        if (type == 0) {
                            message = messages.getMessage("MultiDeviceLicenseActivationMessageSignatureNotValid").getText();
                            errorCode = "MultiDeviceLicenseActivationMessageSignatureNotValid";
                        } else if (type == 1) {
                            message = messages.getMessage("MultiDeviceInstanceActivationMessageSignatureNotValid").getText();
                            errorCode = "MultiDeviceInstanceActivationMessageSignatureNotValid";
                        } else if (type == 3) {
                            message = messages.getMessage("TransactionMessageSignatureNotValid").getText();
                            errorCode = "TransactionMessageSignatureNotValid";
                        } else if (type == 2) {
                            message = messages.getMessage("DeactivateMessageSignatureNotValid").getText();
                            errorCode = "DeactivateMessageSignatureNotValid";
                        }
                        break;
                    }
                    case -4070:
                    case -4069:
                    case -4068: {
                        if (type == 0) {
                            message = messages.getMessage("MultiDeviceLicenseActivationMessageImageNotValid").getText();
                            errorCode = "MultiDeviceLicenseActivationMessageImageNotValid";
                        } else if (type == 1) {
                            message = messages.getMessage("MultiDeviceInstanceActivationMessageImageNotValid").getText();
                            errorCode = "MultiDeviceInstanceActivationMessageImageNotValid";
                        } else if (type == 3) {
                            message = messages.getMessage("TransactionMessageImageNotValid").getText();
                            errorCode = "TransactionMessageImageNotValid";
                        } else if (type == 2) {
                            message = messages.getMessage("DeactivateMessageNotValid").getText();
                            errorCode = "DeactivateMessageNotValid";
                        }
                        break;
                    }
                    case -4065: {
                        message = messages.getMessage("DataFieldsNotContiguous").getText();
                        errorCode = "DataFieldsNotContiguous";
                        break;
                    }
                    case -4044: {
                        message = messages.getMessage("DataFieldsCharactersInvalid").getText();
                        errorCode = "DataFieldsCharactersInvalid";
                        break;
                    }
                    case -4025: {
                        message = messages.getMessage("PasswordEmpty").getText();
                        errorCode = "PasswordEmpty";
                        break;
                    }
                    case -4028: {
                        message = messages.getMessage("PasswordWeak").getText();
                        errorCode = "PasswordWeak";
                        break;
                    }
                    case -4010: {
                        message = messages.getMessage("SerialNumberIncorrectLength").getText();
                        errorCode = "SerialNumberIncorrectLength";
                        break;
                    }
                    case -4009: {
                        message = messages.getMessage("SerialNumberEmpty").getText();
                        errorCode = "SerialNumberEmpty";
                        break;
                    }
                    case -4524: {
                        // There is no break here on purpose: -4524 sets the flag and falls into
                        // the -4023 case, so it always yields ActivationPasswordInvalid.
                        hasActivationPassword = true;
                    }
                    case -4023: {
                        if (hasActivationPassword) {
                            message = messages.getMessage("ActivationPasswordInvalid").getText();
                            errorCode = "ActivationPasswordInvalid";
                        } else {
                            message = messages.getMessage("ActivationCodeInvalid").getText();
                            errorCode = "ActivationCodeInvalid";
                        }
                        break;
                    }
                    case -4063: {
                        message = messages.getMessage("TokenDerivationNotSupported").getText();
                        errorCode = "TokenDerivationNotSupported";
                        break;
                    }
                    case -4035: {
                        // Reads the first data field's minimum length for the given application
                        // from the FAD configuration.
                        byte minChallengeLength = parseFadConfig(messages, fadString, applicationId)
                                .getApplicationInfo(applicationId).getDataFieldMinLengths()[0];
                        message = messages.getMessage("ChallengeTooShort").getText();
                        message = StringUtils.replace(message, "%_MinLength_%", Integer.toString(minChallengeLength));
                        errorCode = "ChallengeTooShort";
                        break;
                    }
                    default: {
                        message = messages.getMessage("InternalError").getText();
                        // For example, an unlisted code -4099 gives InternalError with
                        // %_ErrorCode_% replaced by -4099.
                        message = StringUtils.replace(message, "%_ErrorCode_%", Integer.toString(result.getReturnCode()));
                        errorCode = "InternalError";
                    }
                }

                // Any selected text that contains the remaining-tries placeholder gets the
                // configured maximum number of tries, not a count reported by the engine.
                if (message.indexOf("%_RemainingTries_%") != -1) {
                    message = StringUtils.replace(message, "%_RemainingTries_%",
                            Integer.toString(parseFadConfig(messages, fadString, applicationId).getMaxPasswordTries()));
                }
            } catch (Exception e) {
                // Any failure during mapping, such as a missing message key or a FAD parse error
                // already wrapped by parseFadConfig, is rethrown as a ControllerException carrying
                // the cause's message.
                throw new ControllerException(e.getMessage(), e);
            }
        }

        return new ErrorMessage(errorCode, message);
    }

    /**
     * Generates a response for the selected application of the current account. It resolves and
     * validates the password, chooses whether to send the device fingerprint, and then calls one
     * of four engine methods: data-field signature or plain OTP, each with or without a client
     * score. Finally it checks the result (saving the vector and throwing on failure) and caches
     * the password after success.
     */
    public static GenerationResult generateChallengeResponse(Messages messages,
                                                             int appIdOfSelectedAccount, String uiPassword, String[] challenges,
                                                             boolean isSigned) throws ControllerException {
        FadConfiguration fadConfiguration = StorageManager.getFadConfiguration();
        uiPassword = resolvePassword(uiPassword, fadConfiguration, messages);

        TokenProperties.ApplicationInfo appInformation = null;

        if (fadConfiguration != null) {
            appInformation = fadConfiguration.getApplicationInfo(appIdOfSelectedAccount);
        }

        byte deviceType = 0;
        if (fadConfiguration != null) {
            deviceType = fadConfiguration.getDeviceType();
        }
        String devInfo = null;

        // Because && binds before ||, the fingerprint is sent when the device type is at least 3
        // and not 56, or whenever the settings require a fingerprint. For example, type 2 without
        // that setting sends null. With no FAD configuration the type is 0, so only the setting
        // decides.
        if (deviceType != 56
                && deviceType >= 3
                || SettingsHelper.isFingerprintRequired()) {
            devInfo = FingerprintManager.getInstance().getDeviceFingerprint();
        }

        GenerationResult operationResponse = null;

        // The data-field path needs application info with at least one field and a non-null
        // challenges array; otherwise the OTP path runs and any challenges are ignored.
        if (appInformation != null && appInformation.getDataFieldCount() > 0 && challenges != null) {
            for (int i = 0; i < appInformation.getDataFieldCount(); i++) {
                // Nulls are replaced by empty strings in place, so the caller's array changes, and
                // it must hold at least getDataFieldCount entries.
                challenges[i] = challenges[i] == null ? "" : challenges[i];
            }

            if (isSigned) {
                // This path takes its time shift from SessionManager, while signTransaction and
                // generateOtp read theirs from the account store.
                operationResponse = TokenEngine.generateSignatureWithScore(
                        SessionManager.getInstance().getCurrentAccount().getStaticVector(), SessionManager.getInstance()
                                .getCurrentAccount().getDynamicVector(), challenges, uiPassword,
                        SessionManager.getInstance().getTimeShift(),
                        appIdOfSelectedAccount, devInfo, computeClientScore(
                                messages,
                                appIdOfSelectedAccount));
            } else {
                operationResponse = TokenEngine.generateSignature(
                        SessionManager.getInstance().getCurrentAccount().getStaticVector(),
                        SessionManager.getInstance().getCurrentAccount().getDynamicVector(), challenges,
                        uiPassword, SessionManager.getInstance().getTimeShift(),
                        appIdOfSelectedAccount, devInfo);
            }
        } else {
            if (isSigned) {
                operationResponse = TokenEngine.generateOtpWithScore(SessionManager.getInstance()
                                .getCurrentAccount().getStaticVector(),
                        SessionManager.getInstance().getCurrentAccount().getDynamicVector(),
                        uiPassword, SessionManager.getInstance().getTimeShift(),
                        appIdOfSelectedAccount, devInfo,
                        computeClientScore(messages, appIdOfSelectedAccount));
            } else {
                operationResponse = TokenEngine.generateOtp(SessionManager.getInstance()
                                .getCurrentAccount().getStaticVector(),
                        SessionManager.getInstance().getCurrentAccount().getDynamicVector(),
                        uiPassword, SessionManager.getInstance().getTimeShift(), appIdOfSelectedAccount, devInfo);
            }
        }


        checkReturnCode(messages, operationResponse, false,
                appIdOfSelectedAccount, (byte) 0);

        PasswordCache.setPassword(uiPassword);
        return operationResponse;
    }


    /**
     * Changes the password either on every account (shared password) or on the current account
     * only. Inputs are validated in a fixed order: old password empty, new password empty, old too
     * short, new too short, old characters, new characters, confirmation. All texts come from the
     * change-password screen's messages, and the new password is cached on success.
     */
    public static void changePassword(String oldPassword, String newPassword,
                                      String confirmationPassword) throws ControllerException {
        Messages messages = ConfigurationManager.getInstance().getChangePasswordScreen().getMessages();
        FadConfiguration fadConfiguration = StorageManager.getFadConfiguration();

        // The FAD configuration is dereferenced without a null test, so it must exist. The old
        // password is required only when the configuration requires a password.
        if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(oldPassword) && fadConfiguration.isPasswordRequired()) {
            String emptyOldPwdError = messages.getMessage("OldPasswordEmpty").getText();
            throw new ControllerException("OldPasswordEmpty", emptyOldPwdError);
        } else if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(newPassword)) {
            String emptyNewPwdError = messages.getMessage("NewPasswordEmpty").getText();
            throw new ControllerException("NewPasswordEmpty", emptyNewPwdError);
        }

        int appPasswordMinLength = fadConfiguration.getPasswordMinLength();

        // && stops before oldPassword.length() when no password is required, so a null old
        // password is accepted in that case.
        if (fadConfiguration.isPasswordRequired() && oldPassword.length() < appPasswordMinLength) {
            String oldPwdError = messages.getMessage("OldPasswordTooShort").getText();
            oldPwdError = StringUtils.replace(oldPwdError, "%_MinLength_%",
                    Integer.toString(appPasswordMinLength));
            throw new ControllerException("OldPasswordTooShort", oldPwdError);
        } else if (newPassword.length() < appPasswordMinLength) {
            String newPwdError = messages.getMessage("NewPasswordTooShort").getText();
            newPwdError = StringUtils.replace(newPwdError, "%_MinLength_%",
                    Integer.toString(appPasswordMinLength));
            throw new ControllerException("NewPasswordTooShort", newPwdError);
        }


        if (fadConfiguration.isPasswordRequired()) {
            // The old password is checked with the current-password rules and the new one with the
            // new-password rules.
            validatePasswordCharacters(oldPassword, "OldPasswordCharactersNotAlphanumeric",
                    "OldPasswordCharactersNotNumeric", messages, false);
        }
        validatePasswordCharacters(newPassword, "NewPasswordCharactersNotAlphanumeric",
                "NewPasswordCharactersNotNumeric", messages, true);

        // Check if the new password and its confirmation are the same
        if (SettingsHelper.isPasswordConfirmationRequired()
                && !newPassword.equals(confirmationPassword)) {
            String confirmationPwdError = messages.getMessage(
                    "ConfirmationPasswordIncorrect").getText();
            throw new ControllerException("ConfirmationPasswordIncorrect",
                    confirmationPwdError);
        }

        // Shared mode runs the engine change on every account, stores each returned vector and
        // saves once. It then throws the most severe outcome: lock, then weak password, then wrong
        // password, then any other code. Accounts that returned 0 keep their new vectors even when
        // another account causes a throw.
        if (SettingsHelper.isSharedPassword()) {
            List<Account> accounts = StorageManager.getInstance().getAccountStore().getAccounts();

            int result = -1;
            boolean hasAllValidPassword = true;
            boolean isApplicationLocked = false;
            boolean isPasswordWeak = false;

            for (Account account : accounts) {
                String deviceInfo = FingerprintManager.getInstance().getAccountFingerprint(account);
                TokenResult changeResult = TokenEngine.changePassword(account.getStaticVector(),
                        account.getDynamicVector(), oldPassword, newPassword, deviceInfo);
                account.setDynamicVector(changeResult.getDynamicVector());
                if (changeResult.getReturnCode() == -4029) {
                    hasAllValidPassword = false;
                } else if (changeResult.getReturnCode() == -4028) {
                    isPasswordWeak = true;
                } else if (changeResult.getReturnCode() == -4030) {
                    isApplicationLocked = true;
                } else if (changeResult.getReturnCode() != 0) {
                    result = changeResult.getReturnCode();
                }
            }
            StorageManager.getInstance().save();
            if (isApplicationLocked) {
                String lockedMsg = messages.getMessage("ApplicationLocked").getText();
                throw new ControllerException("ApplicationLocked", lockedMsg);
            } else if (isPasswordWeak) {
                String weakPwdError = messages.getMessage("PasswordWeak").getText();
                throw new ControllerException("PasswordWeak", weakPwdError);
            } else if (!hasAllValidPassword) {
                String wrongPwdMsg = messages.getMessage("PasswordWrong").getText();
                throw new ControllerException("PasswordWrong", wrongPwdMsg);
            } else if (result != -1) {
                String pwdError = messages.getMessage("InternalError").getText();
                pwdError = StringUtils.replace(pwdError, "%_ErrorCode_%",
                        Integer.toString(result));
                throw new ControllerException("InternalError", pwdError);
            } else if (SettingsHelper.getStoredPasswordMode() != SettingsHelper
                    .getPasswordMode()) {
                for (Account account : accounts) {
                    account.setPasswordMode(SettingsHelper.getPasswordMode());
                }
                StorageManager.getInstance().save();
            }
        } else {
            Account account = SessionManager.getInstance().getCurrentAccount();
            String devInfo = FingerprintManager.getInstance().getAccountFingerprint(account);
            TokenResult changeResult = TokenEngine.changePassword(account.getStaticVector(),
                    account.getDynamicVector(), oldPassword, newPassword, devInfo);
            // handleResult saves the vector and throws the mapped error, so the password mode
            // below is updated only after a successful change.
            handleResult(messages, changeResult, false, null, 0, (byte) 0);

            if (SettingsHelper.getStoredPasswordMode() != SettingsHelper
                    .getPasswordMode()) {
                SessionManager.getInstance().getCurrentAccount().setPasswordMode(SettingsHelper.getPasswordMode());
                StorageManager.getInstance().save();
            }
        }
        // Reached only when no check or engine call threw, so the cache always holds the new
        // password after success.
        PasswordCache.setPassword(newPassword);
    }

    /**
     * Converts the server time from milliseconds to seconds with integer division (123456789 ms
     * becomes 123456 s) and asks the engine for the offset. The result is stored in the session
     * and saved; generateChallengeResponse uses it, and getDeviceInfoFor reports it as
     * CSTIMESHIFT.
     */
    public static void syncServerTime(long servertimeInMillis) throws ControllerException {
        long newOffset = TokenEngine.computeTimeShift(servertimeInMillis / 1000);
        SessionManager.getInstance().setTimeShift(newOffset);
        StorageManager.getInstance().save();
    }
}
