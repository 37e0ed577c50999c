/*
 * Keeps one session string per preferences namespace, encrypted with AES-GCM under one Android
 * Keystore key that every namespace shares. save stores Base64 "iv:ciphertext". read reverses
 * that, and on any decode or decrypt failure it wipes the namespace and returns an empty string,
 * like no session.
 */
package ai.flux.up;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private final Context context;
    private final String namespace;

    Vault(Context context) { this(context, "vault"); }
    Vault(Context context, String namespace) {
        this.context = context.getApplicationContext();
        this.namespace = namespace;
    }
    /**
     * Synchronized so that concurrent first calls cannot both create the key. The key is made once
     * under a fixed alias and then reused.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("fluxup-session")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("fluxup-session", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("fluxup-session", null);
    }

    void save(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // No IV is passed to init, so the cipher supplies one. It is stored before the colon so
        // read can rebuild the GCMParameterSpec.
        String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ':' +
                Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        context.getSharedPreferences(namespace, Context.MODE_PRIVATE).edit().putString("session", stored).apply();
    }

    String read() {
        try {
            String stored = context.getSharedPreferences(namespace, Context.MODE_PRIVATE).getString("session", "");
            if (stored.isEmpty()) return "";
            // A value with no colon leaves one element, so parts[1] throws and the catch handles
            // it.
            String[] parts = stored.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.DEFAULT)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // This clears the whole namespace, not just the session entry, so a corrupt value is
            // not retried on the next read.
            clear();
            return "";
        }
    }

    void clear() {
        context.getSharedPreferences(namespace, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
