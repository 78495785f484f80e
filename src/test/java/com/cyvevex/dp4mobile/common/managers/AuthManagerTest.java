/*
 * Drives AuthManager end to end with real parts: the bundled configuration, a store file in a
 * temporary folder and accounts built from FAD texts. Each test checks both the thrown error codes
 * and texts and what reaches the file. Because the managers are static singletons, setUp reloads
 * the configuration and the store and resets every shared value before each test, and a test that
 * reloads the store must point the session at the reloaded account objects again.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.digipass.sdk.models.a_2;
import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.models.accounts.Account;
import com.cyvevex.dp4mobile.common.models.accounts.AccountStore;
import com.cyvevex.dp4mobile.common.models.config.GeneralSettings;
import com.cyvevex.dp4mobile.common.models.config.applications.Application;
import com.cyvevex.dp4mobile.common.models.config.messages.Messages;
import com.cyvevex.dp4mobile.common.models.errors.ErrorMessage;

import engine.token.core.api.TokenEngine;
import engine.token.core.api.results.GenerationResult;
import engine.token.core.api.results.TokenResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each job through AuthManager as the app calls it: the bundled configuration, a store file and
 * accounts made from FAD texts.
 */
class AuthManagerTest
{
    /**
     * The serial 1234567890 and the sequence 2 show up in the expected device info and responses,
     * and a minimum password length of 6 shows up in the expected error texts.
     */
    private static final String FAD = "SN=1234567890;SEQ=2;PWD=1;MIN=6;TRIES=3;DT=5;"
            + "KEY=00112233445566778899AABBCCDDEEFF;APP1=E;APP2=T;APP3=E,4,4";

    /**
     * JUnit gives each test a new empty folder, so the store file never exists at setUp and load
     * always starts an empty store.
     */
    @TempDir
    File folder;
    private File storeFile;
    private Account account;
    private GeneralSettings settings;

    @BeforeEach
    void setUp() throws IOException {
        ConfigurationManager.load(getClass().getResourceAsStream("/configuration.json"));
        settings = ConfigurationManager.getInstance().getGeneralSettings();
        storeFile = new File(folder, "store.json");
        StorageManager.load(storeFile);
        // Order matters here: the account can be added only after the store is loaded, and the
        // session must hold it before any AuthManager call.
        account = addAccount(FAD, "PWD=123456");
        SessionManager.getInstance().setCurrentAccount(account);
        SessionManager.getInstance().setSignatureType(0);
        // These statics outlive a test, so each one is reset here; otherwise one test's cached
        // password, PIN or device flags would change the next test's results.
        PasswordCache.setPassword(null);
        PinManager.getInstance().setPinValue(null);
        PinManager.getInstance().setPinCondition(0);
        FeatureManager.getInstance().setSupported(false);
        IntegrityManager.getInstance().setCompromised(false);
    }

    private static Account addAccount(String fad, String dynamicVector) {
        Account added = new Account();
        // Names accounts by their position, so the first is account0 and the next account1, which
        // the device info test expects.
        added.setIdentifier("account" + StorageManager.getInstance().getAccountStore().getAccounts().size());
        added.setStaticVector(fad.getBytes(StandardCharsets.UTF_8));
        added.setDynamicVector(dynamicVector.getBytes(StandardCharsets.UTF_8));
        StorageManager.getInstance().getAccountStore().getAccounts().add(added);
        return added;
    }

    private static String text(byte[] vector) {
        return new String(vector, StandardCharsets.UTF_8);
    }

    private static ErrorMessage error(Executable call) {
        // Returns the thrown exception's ErrorMessage so callers can check its code and its text
        // separately.
        return assertThrows(ControllerException.class, call).getErrorMessage();
    }

    private static void assertError(String errorCode, String message, Executable call) {
        ErrorMessage error = error(call);
        assertEquals(errorCode, error.getErrorCode());
        assertEquals(message, error.getMessage());
    }

    private AccountStore reloadStore() throws IOException {
        // Replaces the shared store with a fresh read of the file, so only saved changes survive,
        // and the returned accounts are new objects, not the ones the session holds.
        StorageManager.load(storeFile);
        return StorageManager.getInstance().getAccountStore();
    }

    private static void loadConfiguration(String json) throws IOException {
        ConfigurationManager.load(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void checkPasswordCountsTriesAndSavesThem() throws IOException {
        // With three tries allowed, the first wrong password leaves two, and the file already
        // holds FAIL=1, so checkPassword saves the vector itself.
        assertError("PasswordWrong", "Wrong password: 2 tries left.", () -> AuthManager.checkPassword("654321", settings));
        account = reloadStore().getAccounts().get(0);
        assertEquals("FAIL=1;PWD=123456", text(account.getDynamicVector()));
        // The session still held the object from before the reload, so it is pointed at the
        // reloaded one before the next check.
        SessionManager.getInstance().setCurrentAccount(account);
        AuthManager.checkPassword("123456", settings);
        assertEquals("FAIL=0;PWD=123456", text(reloadStore().getAccounts().get(0).getDynamicVector()));

        // With two failures already recorded, a third wrong password locks the application instead
        // of reporting zero tries left.
        account.setDynamicVector("FAIL=2;PWD=123456".getBytes(StandardCharsets.UTF_8));
        assertError("ApplicationLocked", "The application is locked.", () -> AuthManager.checkPassword("654321", settings));

        // A static vector the engine rejects comes out as InternalError, with the engine's code
        // filled into the text.
        account.setStaticVector("SN=123".getBytes(StandardCharsets.UTF_8));
        assertError("InternalError", "An internal error occurred with code -1.",
                () -> AuthManager.checkPassword("123456", settings));
    }

    @Test
    void checkPasswordAgainstAllRanksLockedOverWrongOverOtherCodesAndSavesEveryVector() throws IOException {
        // account0 accepts 123456 and this account rejects it, so the combined result is the
        // wrong-password error from its first failure.
        Account other = addAccount(FAD, "PWD=111111");
        assertError("PasswordWrong", "Wrong password: 2 tries left.",
                () -> AuthManager.checkPasswordAgainstAll("123456", settings, true));
        // A locked third account outranks the second account's wrong password, and every account
        // is still checked: the file shows account0 reset to FAIL=0 and the second account at
        // FAIL=2.
        addAccount(FAD, "FAIL=3;PWD=123456");
        assertError("ApplicationLocked", "The application is locked.",
                () -> AuthManager.checkPasswordAgainstAll("123456", settings, true));
        AccountStore stored = reloadStore();
        assertEquals("FAIL=0;PWD=123456", text(stored.getAccounts().get(0).getDynamicVector()));
        assertEquals("FAIL=2;PWD=111111", text(stored.getAccounts().get(1).getDynamicVector()));

        StorageManager.getInstance().getAccountStore().getAccounts().clear();
        StorageManager.getInstance().getAccountStore().getAccounts().add(other);
        // For 111111 the account with the invalid FAD is the only one that fails, so its
        // serial-number error is what comes out.
        addAccount("SN=12", "");
        addAccount(FAD, "PWD=111111");
        assertError("SerialNumberIncorrectLength", "The serial number has a wrong length.",
                () -> AuthManager.checkPasswordAgainstAll("111111", settings, true));

        // With false and the invalid account current, the same password raises nothing.
        SessionManager.getInstance().setCurrentAccount(StorageManager.getInstance().getAccountStore().getAccounts().get(1));
        AuthManager.checkPasswordAgainstAll("111111", settings, false);
    }

    @Test
    void generateOtpMovesTheCounterAndFallsBackToTheCachedPassword() throws IOException {
        String first = AuthManager.generateOtp("123456", null);
        // A null password falls back to the one cached by the first call. The second OTP differs
        // because the counter moved, and the saved C1=2 records both generations.
        String second = AuthManager.generateOtp(null, null);
        assertTrue(first.matches("\\d{6}"));
        assertNotEquals(first, second);
        assertEquals("FAIL=0;PWD=123456;C1=2", text(reloadStore().getAccounts().get(0).getDynamicVector()));

        SessionManager.getInstance().setCurrentAccount(StorageManager.getInstance().getAccountStore().getAccounts().get(0));
        // A wrong password here reports three tries left, and the cache keeps the last accepted
        // password, not the rejected one.
        assertError("PasswordWrong", "Wrong password: 3 tries left.", () -> AuthManager.generateOtp("654321", null));
        assertEquals("123456", PasswordCache.getPassword());
        PasswordCache.setPassword(null);
        // With the cache cleared, the OTP variant reports its own empty-password text.
        assertError("PasswordEmpty", "Enter your password to get an OTP.",
                () -> AuthManager.generateOtpWithOptions(null, null, true));
    }

    @Test
    void computeClientScoreWeighsFactorsAndGroups() throws ControllerException {
        // With every factor at its reset value, the score for application 1 is 50; the weights
        // behind it come from the bundled configuration.
        assertEquals(50, AuthManager.computeClientScore(settings, 1));

        SessionManager.getInstance().setSignatureType(2);
        FeatureManager.getInstance().setSupported(true);
        IntegrityManager.getInstance().setCompromised(true);
        // Changing the signature type, feature support and integrity together moves the score to
        // 63.
        assertEquals(63, AuthManager.computeClientScore(settings, 1));
    }

    @Test
    void computeClientScorePicksThePinSettingOfTheCondition() throws ControllerException {
        // Condition 1 selects one of the four PIN settings, so only the PIN value differs between
        // the two expected scores, 25 and 63.
        PinManager.getInstance().setPinCondition(1);
        PinManager.getInstance().setPinValue("1234");
        assertEquals(25, AuthManager.computeClientScore(settings, 1));
        PinManager.getInstance().setPinValue("0000");
        assertEquals(63, AuthManager.computeClientScore(settings, 1));
    }

    @Test
    void computeClientScoreErrorsBecomeInternalErrors() throws IOException {
        // Loads a configuration that holds only an InternalError text and a negative weight; setUp
        // reloads the bundled one for the next test.
        loadConfiguration("{\"generalSettings\": {\"InternalError\": \"Error %_ErrorCode_%\","
                + " \"clientScoreSettings\": {\"signatureTypeWeight\": -1}}}");
        Messages messages = ConfigurationManager.getInstance().getGeneralSettings();
        // The failed score comes back with a null code and the error code filled into the text,
        // here -1.
        assertError(null, "Error -1", () -> AuthManager.computeClientScore(messages, 1));

        SessionManager.getInstance().setCurrentAccount(null);
        // Without a current account, the error keeps the InternalError code and the text stays
        // unfilled.
        assertError("InternalError", "Error %_ErrorCode_%", () -> AuthManager.computeClientScore(messages, 1));
    }

    @Test
    void passwordCharactersCheckNumericFirstAndTheNewPasswordSettings() {
        AuthManager.checkPasswordCharacters("abc123", "PasswordCharactersNotAlphanumeric",
                "PasswordCharactersNotNumeric", settings);
        // Without messages, the error key itself serves as both the code and the text.
        assertError("PasswordCharactersNotAlphanumeric", "PasswordCharactersNotAlphanumeric",
                () -> AuthManager.checkPasswordCharacters("abc-12", "PasswordCharactersNotAlphanumeric",
                        "PasswordCharactersNotNumeric", null));

        settings.setNumericPasswordRequired(true);
        // With numeric required, the numeric error comes first, even though abc-12 also breaks the
        // alphanumeric rule.
        assertError("PasswordCharactersNotNumeric", "The password may hold digits only.",
                () -> AuthManager.checkPasswordCharacters("abc-12", "PasswordCharactersNotAlphanumeric",
                        "PasswordCharactersNotNumeric", settings));
        // True switches to the new-password flags, so abc123 passes while only the
        // current-password numeric flag is set.
        AuthManager.validatePasswordCharacters("abc123", "PasswordCharactersNotAlphanumeric",
                "PasswordCharactersNotNumeric", settings, true);
        settings.setNumericNewPasswordRequired(true);
        assertError("PasswordCharactersNotNumeric", "The password may hold digits only.",
                () -> AuthManager.validatePasswordCharacters("abc123", "PasswordCharactersNotAlphanumeric",
                        "PasswordCharactersNotNumeric", settings, true));
    }

    @Test
    void generateResponseDecryptsAndMapsBadMessagesByType() throws ControllerException {
        a_2 message = AuthManager.readTokenInfo(account, "123456");
        // A message read with the right password decrypts to the serial and sequence text.
        assertEquals("SN=1234567890;SEQ=2", AuthManager.generateResponse(message, settings));

        // Changing one bit of the last byte of a makes the check fail as an unauthentic instance
        // message.
        message.a[message.a.length - 1] ^= 1;
        assertError("MultiDeviceInstanceActivationMessageSignatureNotValid", "The instance message is not authentic.",
                () -> AuthManager.generateResponse(message, settings));
        // Four zero bytes with b set to 3 map to the transaction error instead.
        message.a = new byte[4];
        message.b = 3;
        assertError("TransactionMessageImageNotValid", "The transaction can't be read.",
                () -> AuthManager.generateResponse(message, settings));
    }

    @Test
    void readTokenInfoGivesAnInstanceMessageAndNullForAWrongPassword() {
        assertEquals(1, AuthManager.readTokenInfo(account, "123456").b);
        byte[] before = account.getDynamicVector();
        // A wrong password gives null and leaves the vector's content as it was.
        assertNull(AuthManager.readTokenInfo(account, "654321"));
        assertArrayEquals(before, account.getDynamicVector());
    }

    @Test
    void signTransactionSignsTheDecryptedMessage() throws Exception {
        // Builds the transaction directly through the engine, from the same vectors and password
        // the account holds.
        a_2 transaction = TokenEngine.createMessage(account.getStaticVector(), account.getDynamicVector(), "123456",
                (byte) 3, null).getMessage();
        GenerationResult signed = AuthManager.signTransaction("123456", transaction, 1, settings, false);
        assertTrue(signed.getResponse().matches("\\d{6}"));
        // Signing with application 1 saves C1=1 and caches the password.
        assertEquals("FAIL=0;PWD=123456;C1=1", text(reloadStore().getAccounts().get(0).getDynamicVector()));
        assertEquals("123456", PasswordCache.getPassword());

        // Corrupting byte 20 yields the license-message error when the last argument is true.
        transaction.a[20] ^= 1;
        assertError("MultiDeviceLicenseActivationMessageSignatureNotValid", "The license message is not authentic.",
                () -> AuthManager.signTransaction("123456", transaction, 1, settings, true));
    }

    @Test
    void buildMessageParamsFillsAFreshCopyOfTheTemplate() {
        Application application = (Application) ConfigurationManager.getInstance().getMainMenu().getItems().get(0);
        // No user identifier is set, so its placeholder stays in the text while the serial,
        // sequence, OTP and both data fields are filled.
        assertEquals("1234567890-2 123456 for 1234/5678 (%_UserIdentifier_%)",
                AuthManager.buildMessageParams(application, "123456", new String[]{"1234", "5678"}).getText());
        account.setUserIdentifier("alice");
        // The second fill starts again from the configured content: the first OTP and fields are
        // gone, and with only one data field the second placeholder remains.
        assertEquals("1234567890-2 654321 for 4321/%_DataField2_% (alice)",
                AuthManager.buildMessageParams(application, "654321", new String[]{"4321"}).getText());
    }

    @Test
    void deviceInfoReportsMenuCountersAndTheTimeOnlyWithATimeBasedApplication() {
        // One OTP moves application 1's counter to 1, while application 3's counter stays 0.
        AuthManager.generateOtp("123456", null);
        Map<String, String> info = AuthManager.getDeviceInfo();
        assertEquals("1234567890", info.get("SERIALNUMBER"));
        assertEquals("2", info.get("SEQUENCENUMBER"));
        assertEquals("account0", info.get("IDENTIFIER"));
        assertEquals("1", info.get("APPCOUNTER_1"));
        assertEquals("0", info.get("APPCOUNTER_3"));
        assertEquals("0", info.get("CSTIMESHIFT"));
        // Seven entries in all, one of them not checked by key.
        assertEquals(7, info.size());

        settings.setAllCountersReported(true);
        // This FAD has no sequence, and the expected map has no time shift. With every counter
        // reported, application 4's counter of 9 comes from C4=9 in the vector.
        Account eventOnly = addAccount("SN=0987654321;KEY=0F;APP1=E;APP4=E", "C4=9");
        eventOnly.setUserIdentifier("bob");
        assertEquals(Map.of("SERIALNUMBER", "0987654321", "IDENTIFIER", "account1", "USERID", "bob",
                "APPCOUNTER_1", "0", "APPCOUNTER_4", "9"), AuthManager.getDeviceInfoFor(eventOnly));
    }

    @Test
    void errorCodesMapToConfiguredTextsWithFadValues() throws ControllerException {
        // Engine codes map to configured error codes, and the texts get the current FAD's values
        // filled in, such as 6 and 4.
        assertEquals("SerialNumberEmpty", AuthManager.createErrorResult(-4009).getErrorCode());
        assertEquals("ActivationPasswordInvalid", AuthManager.createErrorFromCode(settings, -4524, (byte) 0).getErrorCode());
        assertEquals("ActivationCodeInvalid", AuthManager.createErrorFromCode(settings, -4023, (byte) 0).getErrorCode());
        assertEquals("The password needs at least 6 characters.",
                AuthManager.createError(settings, new TokenResult(-4026), 0).getMessage());
        assertEquals("The challenge needs at least 4 digits.",
                AuthManager.createErrorWithIndex(settings, -4035, 3).getMessage());
        assertEquals("Wrong password: 3 tries left.", AuthManager.createErrorWithIndex(settings, -4029, 0).getMessage());
        // A code with no mapping gives the internal-error text with the code in it.
        assertEquals("An internal error occurred with code -7.", AuthManager.createErrorResult(-7).getMessage());
    }

    @Test
    void errorMappingWithoutMessagesOrConfiguration() throws Exception {
        // Null messages give an ErrorMessage with both fields null, while an empty Messages makes
        // the lookup throw.
        ErrorMessage none = AuthManager.createErrorWithIndex(null, -4029, 0);
        assertNull(none.getErrorCode());
        assertNull(none.getMessage());
        assertThrows(ControllerException.class, () -> AuthManager.createErrorWithIndex(new Messages(), -4029, 0));

        // Clears the configuration through reflection to reach the path with no configuration at
        // all; setUp restores it for the next test.
        Field instance = ConfigurationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ErrorMessage fixed = AuthManager.createErrorResultFromCode(new TokenResult(-4009));
        assertNull(fixed.getErrorCode());
        // That path uses a fixed text, with the code after a colon and no error code.
        assertEquals("An internal error occurred with code : -4009.", fixed.getMessage());
    }

    @Test
    void handleResultSavesTheVectorBeforeItThrows() throws IOException {
        // A zero return code passes without throwing.
        AuthManager.checkReturnCode(settings, new TokenResult(0), false, 0, (byte) 0);
        TokenResult failed = new TokenResult(-4030);
        failed.setDynamicVector("FAIL=3;PWD=123456".getBytes(StandardCharsets.UTF_8));
        // The locked result's vector is on file afterwards, so handleResult saves before it
        // throws.
        assertError("ApplicationLocked", "The application is locked.",
                () -> AuthManager.handleResult(settings, failed, false, null, 0, (byte) 0));
        assertEquals("FAIL=3;PWD=123456", text(reloadStore().getAccounts().get(0).getDynamicVector()));
    }

    @Test
    void generateChallengeResponseSignsDataFieldsOrMakesAnOtp() throws ControllerException {
        String[] challenges = {"1234", null};
        // The null second challenge is replaced by an empty string in the caller's own array.
        String signature = AuthManager.generateChallengeResponse(settings, 3, "123456", challenges, false).getResponse();
        assertEquals("", challenges[1]);
        assertTrue(signature.matches("\\d{6}"));
        // Application 3's counter moves to 1 in the account object itself, with no reload needed.
        assertEquals("FAIL=0;PWD=123456;C3=1", text(account.getDynamicVector()));
        // Application 1 works with a null password and no challenges, taking the password the
        // first call cached.
        assertTrue(AuthManager.generateChallengeResponse(settings, 1, null, null, true).getResponse().matches("\\d{6}"));

        // Challenges are checked for length before characters: 12 is too short, while 12ab has the
        // length but not digits only.
        assertError("ChallengeTooShort", "The challenge needs at least 4 digits.",
                () -> AuthManager.generateChallengeResponse(settings, 3, "123456", new String[]{"12", ""}, false));
        assertError("DataFieldsCharactersInvalid", "The data fields may hold digits only.",
                () -> AuthManager.generateChallengeResponse(settings, 3, "123456", new String[]{"12ab", ""}, false));
    }

    @Test
    void resolvePasswordChecksTheGivenOrCachedPassword() {
        // An empty password is rejected before its length is checked, and 12345 falls one short of
        // the minimum of 6.
        assertError("PasswordEmpty", "Enter your password.",
                () -> AuthManager.generateChallengeResponse(settings, 1, "", null, false));
        assertError("PasswordTooShort", "The password needs at least 6 characters.",
                () -> AuthManager.generateChallengeResponse(settings, 1, "12345", null, false));

        // A null password takes the cached one, which then gets the same character checks as a
        // typed password.
        PasswordCache.setPassword("abc123");
        settings.setNumericPasswordRequired(true);
        assertError("PasswordCharactersNotNumeric", "The password may hold digits only.",
                () -> AuthManager.generateChallengeResponse(settings, 1, null, null, false));
        PasswordCache.setPassword("123456");
        settings.setSharedPassword(true);
        addAccount(FAD, "PWD=111111");
        // With a shared password every account is checked, so the second account's different
        // password costs a try.
        assertError("PasswordWrong", "Wrong password: 2 tries left.",
                () -> AuthManager.generateChallengeResponse(settings, 1, null, null, false));
    }

    @Test
    void theDeviceTypeDecidesWhetherTheFingerprintIsSent() throws ControllerException {
        // With DT=56, turning fingerprintRequired on changes the response, so for this value the
        // fingerprint is sent only on request.
        account.setStaticVector(FAD.replace("DT=5", "DT=56").getBytes(StandardCharsets.UTF_8));
        String without = AuthManager.generateChallengeResponse(settings, 1, "123456", null, false).getResponse();
        // Resets the vector the first call moved, so both responses start from the same counter.
        account.setDynamicVector("PWD=123456".getBytes(StandardCharsets.UTF_8));
        settings.setFingerprintRequired(true);
        String with = AuthManager.generateChallengeResponse(settings, 1, "123456", null, false).getResponse();
        assertNotEquals(without, with);

        account.setStaticVector(FAD.getBytes(StandardCharsets.UTF_8));
        account.setDynamicVector("PWD=123456".getBytes(StandardCharsets.UTF_8));
        settings.setFingerprintRequired(false);
        // With the original DT=5, the response equals the fingerprinted one even with the flag
        // off, so this device type always sends the fingerprint.
        assertEquals(with, AuthManager.generateChallengeResponse(settings, 1, "123456", null, false).getResponse());
    }

    @Test
    void changePasswordSetsTheNewPasswordAndMode() throws ControllerException {
        // A change puts the new password in the vector and the cache and sets a password mode of
        // 1.
        AuthManager.changePassword("123456", "abc123", "abc123");
        AuthManager.checkPassword("abc123", settings);
        assertEquals("abc123", PasswordCache.getPassword());
        assertEquals(1, account.getPasswordMode());

        // With PWD=0 in the FAD, the short old password abc is accepted, and def456 passes because
        // only the current-password numeric flag is set.
        account.setStaticVector(FAD.replace("PWD=1", "PWD=0").getBytes(StandardCharsets.UTF_8));
        settings.setNumericPasswordRequired(true);
        AuthManager.changePassword("abc", "def456", "def456");
        assertEquals("def456", PasswordCache.getPassword());
    }

    @Test
    void changePasswordChecksInOrder() {
        // Each call passes every check before it and fails exactly one, so the expected codes
        // spell out the order: old empty, new empty, old too short, new too short, characters,
        // confirmation, weakness, then the old password itself.
        assertError("OldPasswordEmpty", "Enter your current password.", () -> AuthManager.changePassword("", "", ""));
        assertError("NewPasswordEmpty", "Enter a new password.", () -> AuthManager.changePassword("1", "", ""));
        assertError("OldPasswordTooShort", "The current password has at least 6 characters.",
                () -> AuthManager.changePassword("1", "2", ""));
        assertError("NewPasswordTooShort", "The new password needs at least 6 characters.",
                () -> AuthManager.changePassword("123456", "2", ""));
        assertError("NewPasswordCharactersNotAlphanumeric", "The new password may hold letters and digits only.",
                () -> AuthManager.changePassword("123456", "abc-123", "abc-123"));
        assertError("ConfirmationPasswordIncorrect", "The confirmation differs from the new password.",
                () -> AuthManager.changePassword("123456", "abc123", "abc124"));
        assertError("PasswordWeak", "The new password is too weak.",
                () -> AuthManager.changePassword("123456", "aaaaaa", "aaaaaa"));
        // The change-password screen supplies its own wording for a wrong current password.
        assertError("PasswordWrong", "The current password is wrong: 3 tries left.",
                () -> AuthManager.changePassword("654321", "abc123", "abc123"));
    }

    @Test
    void sharedChangePasswordRanksErrorsAndUpdatesEveryAccount() throws Exception {
        settings.setSharedPassword(true);
        addAccount(FAD, "PWD=123456");
        // With a shared password the change reaches every account, and each is saved with FAIL=0,
        // the new password and mode 1.
        AuthManager.changePassword("123456", "abc123", "abc123");
        AccountStore stored = reloadStore();
        for (Account each : stored.getAccounts()) {
            assertEquals("FAIL=0;PWD=abc123", text(each.getDynamicVector()));
            assertEquals(1, each.getPasswordMode());
        }

        // Changes the second reloaded account, which is in the shared store, to a different
        // password.
        stored.getAccounts().get(1).setDynamicVector("PWD=xyz789".getBytes(StandardCharsets.UTF_8));
        // Weakness is checked before any account's password, so this fails as weak despite the
        // mismatch.
        assertError("PasswordWeak", "The new password is too weak.",
                () -> AuthManager.changePassword("abc123", "bbbbbb", "bbbbbb"));
        // A mismatch on one account gives the wrong-password text with the tries placeholder
        // unfilled.
        assertError("PasswordWrong", "The current password is wrong: %_RemainingTries_% tries left.",
                () -> AuthManager.changePassword("abc123", "def456", "def456"));
        // A locked account outranks the mismatch.
        addAccount(FAD, "FAIL=3;PWD=abc123");
        assertError("ApplicationLocked", "The application is locked.",
                () -> AuthManager.changePassword("abc123", "def456", "def456"));
    }

    @Test
    void syncServerTimeStoresTheShiftInSeconds() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Server time is an hour ahead plus 999 ms; the shift is whole seconds, 3600, or 3599 if
        // the clock crosses a second between the two reads.
        AuthManager.syncServerTime((now + 3600) * 1000 + 999);
        AccountStore stored = reloadStore();
        assertTrue(stored.getTimeShift() == 3600 || stored.getTimeShift() == 3599);
        // The store's shift and the current account's shift are set to the same value.
        assertEquals(stored.getTimeShift(), stored.getAccounts().get(0).getTimeShift());
    }
}
