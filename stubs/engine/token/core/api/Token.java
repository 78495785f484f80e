// Stand-in for the token SDK's engine (stubs/): the real SDK can't be had here.
package engine.token.core.api;

import com.cyvevex.digipass.sdk.models.a_2;

import lombok.SneakyThrows;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * A token read from its static vector (the FAD) and its dynamic vector, both UTF-8 texts of
 * ';'-separated NAME=VALUE pairs. The engine's rules work on it; dynamicVector() gives its new state.
 */
final class Token
{
    static final int APPLICATIONS = 8;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    String serialNumber;
    Integer sequenceNumber;
    boolean passwordRequired;
    int passwordMinLength;
    int maxPasswordTries;
    byte deviceType;
    private byte[] key;
    /** Per application slot: null when undefined, else the minimum length of each data field. */
    byte[][] dataFieldMinLengths = new byte[APPLICATIONS][];
    boolean[] timeBased = new boolean[APPLICATIONS];

    private String password;
    private int failures;
    long[] counters = new long[APPLICATIONS];

    Token(byte[] staticVector, byte[] dynamicVector) {
        if (staticVector == null || staticVector.length == 0) {
            throw new TokenError(-4001);
        }
        Map<String, String> fad = parse(staticVector);
        Map<String, String> state = dynamicVector == null || dynamicVector.length == 0 ? Map.of()
                : parse(dynamicVector);
        serialNumber = fad.get("SN");
        if (serialNumber == null) {
            throw new TokenError(-4009);
        } else if (serialNumber.length() != 10) {
            throw new TokenError(-4010);
        }
        try {
            sequenceNumber = fad.containsKey("SEQ") ? Integer.parseInt(fad.get("SEQ")) : null;
            passwordRequired = Integer.parseInt(fad.getOrDefault("PWD", "0")) == 1;
            passwordMinLength = Integer.parseInt(fad.getOrDefault("MIN", "0"));
            maxPasswordTries = Integer.parseInt(fad.getOrDefault("TRIES", "0"));
            deviceType = Byte.parseByte(fad.getOrDefault("DT", "0"));
            key = HexFormat.of().parseHex(fad.getOrDefault("KEY", ""));
            for (int n = 0; n < APPLICATIONS; n++) {
                String application = fad.get("APP" + (n + 1));
                if (application != null) {
                    String[] parts = application.split(",");
                    if (!parts[0].equals("T") && !parts[0].equals("E")) {
                        throw new TokenError(-4003);
                    }
                    timeBased[n] = parts[0].equals("T");
                    dataFieldMinLengths[n] = new byte[parts.length - 1];
                    for (int i = 1; i < parts.length; i++) {
                        dataFieldMinLengths[n][i - 1] = Byte.parseByte(parts[i]);
                    }
                }
                counters[n] = Long.parseLong(state.getOrDefault("C" + (n + 1), "0"));
            }
            failures = Integer.parseInt(state.getOrDefault("FAIL", "0"));
        } catch (IllegalArgumentException e) {
            throw new TokenError(-4003);
        }
        if (key.length == 0) {
            throw new TokenError(-4003);
        }
        password = state.get("PWD");
    }

    private static Map<String, String> parse(byte[] vector) {
        Map<String, String> values = new HashMap<>();
        for (String pair : new String(vector, StandardCharsets.UTF_8).split(";")) {
            int separator = pair.indexOf('=');
            if (separator < 0) {
                throw new TokenError(-4003);
            }
            values.put(pair.substring(0, separator), pair.substring(separator + 1));
        }
        return values;
    }

    byte[] dynamicVector() {
        StringBuilder vector = new StringBuilder("FAIL=").append(failures);
        if (password != null) {
            vector.append(";PWD=").append(password);
        }
        for (int n = 0; n < APPLICATIONS; n++) {
            if (counters[n] != 0) {
                vector.append(";C").append(n + 1).append('=').append(counters[n]);
            }
        }
        return vector.toString().getBytes(StandardCharsets.UTF_8);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    int remainingTries() {
        return maxPasswordTries - failures;
    }

    /**
     * The password rule, applied only when the FAD requires a password. A wrong password counts a
     * failed try; the right one clears them.
     */
    void checkPassword(String given) {
        if (!passwordRequired) {
            return;
        } else if (failures >= maxPasswordTries) {
            throw new TokenError(-4030);
        } else if (given == null || given.isEmpty()) {
            throw new TokenError(-4025);
        } else if (given.length() < passwordMinLength) {
            throw new TokenError(-4026);
        } else if (!given.equals(password)) {
            failures++;
            throw new TokenError(failures >= maxPasswordTries ? -4030 : -4029);
        }
        failures = 0;
    }

    void changePassword(String newPassword) {
        if (newPassword == null || newPassword.isEmpty()) {
            throw new TokenError(-4025);
        } else if (newPassword.length() < passwordMinLength) {
            throw new TokenError(-4026);
        } else if (newPassword.chars().distinct().count() == 1) {
            throw new TokenError(-4028);
        }
        password = newPassword;
    }

    private byte[] application(int index) {
        if (index < 1 || index > APPLICATIONS || dataFieldMinLengths[index - 1] == null) {
            throw new TokenError(-4034);
        }
        return dataFieldMinLengths[index - 1];
    }

    void checkDataFields(int index, String[] dataFields) {
        byte[] minLengths = application(index);
        boolean emptySeen = false;
        for (String field : dataFields) {
            if (field == null || field.isEmpty()) {
                emptySeen = true;
            } else if (emptySeen) {
                throw new TokenError(-4065);
            } else if (!field.chars().allMatch(c -> c >= '0' && c <= '9')) {
                throw new TokenError(-4044);
            }
        }
        if (minLengths.length > 0 && dataFields[0].length() < minLengths[0]) {
            throw new TokenError(-4035);
        }
    }

    /**
     * A 6-digit HOTP-style code (RFC 4226 truncation of an HMAC-SHA1 under the secret) over the
     * application, its moving factor and every non-null input. An event based application counts
     * one event.
     */
    @SneakyThrows
    String response(int index, long timeShift, Object... inputs) {
        application(index);
        long movingFactor = timeBased[index - 1] ? (now() + timeShift) / 30 : counters[index - 1]++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(index);
        out.writeLong(movingFactor);
        write(out, inputs);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(bytes.toByteArray());
        int offset = hash[hash.length - 1] & 0x0f;
        int binary = (hash[offset] & 0x7f) << 24 | (hash[offset + 1] & 0xff) << 16
                | (hash[offset + 2] & 0xff) << 8 | (hash[offset + 3] & 0xff);
        return String.format("%06d", binary % 1_000_000);
    }

    @SneakyThrows
    private static void write(DataOutputStream out, Object input) {
        if (input instanceof Object[] inputs) {
            for (Object each : inputs) {
                write(out, each);
            }
        } else if (input instanceof Byte score) {
            out.writeByte(score);
        } else if (input != null) {
            out.writeUTF(input.toString());
        }
    }

    @SneakyThrows
    private Cipher cipher(int mode, byte[] iv) {
        byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(TAG_LENGTH * 8, iv));
        return cipher;
    }

    @SneakyThrows
    a_2 encrypt(String text, byte type) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        a_2 message = new a_2();
        message.a = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
        System.arraycopy(sealed, 0, message.a, IV_LENGTH, sealed.length);
        message.b = type;
        return message;
    }

    @SneakyThrows
    String decrypt(a_2 message) {
        if (message == null || message.a == null || message.a.length < IV_LENGTH + TAG_LENGTH) {
            throw new TokenError(-4068);
        }
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(message.a, IV_LENGTH));
            return new String(cipher.doFinal(message.a, IV_LENGTH, message.a.length - IV_LENGTH),
                    StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            throw new TokenError(-4071);
        }
    }

    /**
     * An engine error code, ending the call.
     */
    static class TokenError extends RuntimeException
    {
        final int code;

        TokenError(int code) {
            super("Token engine error " + code);
            this.code = code;
        }
    }
}
