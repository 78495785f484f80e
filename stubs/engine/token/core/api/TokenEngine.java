// Stand-in for the token SDK's engine (stubs/): the real SDK can't be had here.
package engine.token.core.api;

import com.cyvevex.digipass.sdk.models.a_2;

import engine.token.core.api.results.DecryptionResult;
import engine.token.core.api.results.GenerationResult;
import engine.token.core.api.results.MessageResult;
import engine.token.core.api.results.PasswordCheckResult;
import engine.token.core.api.results.ResponseResult;
import engine.token.core.api.results.TokenProperties;
import engine.token.core.api.results.TokenResult;

import java.util.function.Consumer;

/**
 * The token engine: each call reads the static vector (the FAD) and the dynamic vector, and
 * returns 0 or an error code with the new dynamic vector, failures included.
 */
public final class TokenEngine
{

    private static <R extends TokenResult> R run(R result, byte[] staticVector, byte[] dynamicVector,
                                                 Consumer<Token> operation) {
        result.setDynamicVector(dynamicVector);
        try {
            Token token = new Token(staticVector, dynamicVector);
            try {
                operation.accept(token);
            } finally {
                result.setDynamicVector(token.dynamicVector());
            }
        } catch (Token.TokenError e) {
            result.setReturnCode(e.code);
        }
        return result;
    }

    public static PasswordCheckResult checkPassword(byte[] staticVector, byte[] dynamicVector, String password,
                                                    String fingerprint) {
        PasswordCheckResult result = new PasswordCheckResult();
        return run(result, staticVector, dynamicVector, token -> {
            try {
                token.checkPassword(password);
            } finally {
                result.setRemainingTries(token.remainingTries());
            }
        });
    }

    public static TokenResult changePassword(byte[] staticVector, byte[] dynamicVector, String oldPassword,
                                             String newPassword, String fingerprint) {
        return run(new TokenResult(), staticVector, dynamicVector, token -> {
            token.checkPassword(oldPassword);
            token.changePassword(newPassword);
        });
    }

    private static <R extends ResponseResult> R generate(R result, byte[] staticVector, byte[] dynamicVector,
                                                         String[] dataFields, String password, long timeShift,
                                                         int application, Object... inputs) {
        return run(result, staticVector, dynamicVector, token -> {
            token.checkPassword(password);
            if (dataFields != null) {
                token.checkDataFields(application, dataFields);
            }
            result.setResponse(token.response(application, timeShift, dataFields, inputs));
        });
    }

    public static GenerationResult generateOtp(byte[] staticVector, byte[] dynamicVector, String password,
                                               long timeShift, int application, String fingerprint) {
        return generate(new GenerationResult(), staticVector, dynamicVector, null, password, timeShift, application,
                fingerprint);
    }

    public static GenerationResult generateOtpWithScore(byte[] staticVector, byte[] dynamicVector, String password,
                                                        long timeShift, int application, String fingerprint,
                                                        byte clientScore) {
        return generate(new GenerationResult(), staticVector, dynamicVector, null, password, timeShift, application,
                fingerprint, clientScore);
    }

    public static ResponseResult generateOtpWithData(byte[] staticVector, byte[] dynamicVector, String password,
                                                     long timeShift, int application, String fingerprint,
                                                     String data) {
        return generate(new ResponseResult(), staticVector, dynamicVector, null, password, timeShift, application,
                fingerprint, data);
    }

    public static GenerationResult generateSignature(byte[] staticVector, byte[] dynamicVector, String[] dataFields,
                                                     String password, long timeShift, int application,
                                                     String fingerprint) {
        return generate(new GenerationResult(), staticVector, dynamicVector, dataFields, password, timeShift,
                application, fingerprint);
    }

    public static GenerationResult generateSignatureWithScore(byte[] staticVector, byte[] dynamicVector,
                                                              String[] dataFields, String password, long timeShift,
                                                              int application, String fingerprint, byte clientScore) {
        return generate(new GenerationResult(), staticVector, dynamicVector, dataFields, password, timeShift,
                application, fingerprint, clientScore);
    }

    /**
     * A secure message of the given type holding the token's serial and sequence number.
     */
    public static MessageResult createMessage(byte[] staticVector, byte[] dynamicVector, String password, byte type,
                                              String fingerprint) {
        MessageResult result = new MessageResult();
        return run(result, staticVector, dynamicVector, token -> {
            token.checkPassword(password);
            result.setMessage(token.encrypt("SN=" + token.serialNumber
                    + (token.sequenceNumber != null ? ";SEQ=" + token.sequenceNumber : ""), type));
        });
    }

    public static DecryptionResult decryptMessage(byte[] staticVector, byte[] dynamicVector, a_2 message,
                                                  String fingerprint) {
        DecryptionResult result = new DecryptionResult();
        return run(result, staticVector, dynamicVector, token -> result.setMessage(token.decrypt(message)));
    }

    public static GenerationResult signMessage(byte[] staticVector, byte[] dynamicVector, a_2 message,
                                               String password, long timeShift, int application, String fingerprint) {
        return sign(staticVector, dynamicVector, message, password, timeShift, application, fingerprint, null);
    }

    public static GenerationResult signMessageWithScore(byte[] staticVector, byte[] dynamicVector, a_2 message,
                                                        String password, long timeShift, int application,
                                                        String fingerprint, byte clientScore) {
        return sign(staticVector, dynamicVector, message, password, timeShift, application, fingerprint, clientScore);
    }

    private static GenerationResult sign(byte[] staticVector, byte[] dynamicVector, a_2 message, String password,
                                         long timeShift, int application, String fingerprint, Byte clientScore) {
        GenerationResult result = new GenerationResult();
        return run(result, staticVector, dynamicVector, token -> {
            token.checkPassword(password);
            String text = token.decrypt(message);
            result.setResponse(token.response(application, timeShift, text, clientScore, fingerprint));
        });
    }

    public static TokenProperties getTokenProperties(byte[] staticVector, byte[] dynamicVector) {
        TokenProperties properties = new TokenProperties();
        return run(properties, staticVector, dynamicVector, token -> {
            properties.setSerialNumber(token.serialNumber);
            properties.setHasSequenceNumber(token.sequenceNumber != null);
            properties.setSequenceNumber(token.sequenceNumber != null ? token.sequenceNumber : 0);
            properties.setGmtTime(Token.now());
            properties.setPasswordRequired(token.passwordRequired);
            properties.setPasswordMinLength(token.passwordMinLength);
            properties.setMaxPasswordTries(token.maxPasswordTries);
            properties.setDeviceType(token.deviceType);
            TokenProperties.ApplicationInfo[] applications = new TokenProperties.ApplicationInfo[Token.APPLICATIONS];
            for (int n = 0; n < Token.APPLICATIONS; n++) {
                byte[] minLengths = token.dataFieldMinLengths[n];
                boolean active = minLengths != null;
                applications[n] = new TokenProperties.ApplicationInfo((byte) (n + 1), active,
                        active && token.timeBased[n], active && !token.timeBased[n], token.counters[n],
                        active ? minLengths : new byte[0]);
            }
            properties.setApplications(applications);
        });
    }

    /**
     * The server's time minus this machine's, in seconds.
     */
    public static long computeTimeShift(long serverSeconds) {
        return serverSeconds - Token.now();
    }
}
