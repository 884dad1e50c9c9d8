/*
 * Encrypts and decrypts byte arrays with an AES-256-GCM key kept in the Android Keystore under one
 * alias. Both seal and open call key(), which loads the store and creates the key on first use, so
 * no setup call is needed. seal emits the cipher's IV followed by ciphertext and tag, and open
 * splits that layout back apart.
 */
package com.belvatec.remdesk.auth

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Android-backed [SecretBox]: the AES key never leaves the Keystore.
 *
 * Sealed data is the GCM IV followed by the ciphertext. If the key is gone,
 * [seal] creates a fresh one and [open] returns null for anything sealed before.
 *
 * @param alias the Keystore entry holding the key.
 */
internal class KeystoreSecretBox(
    private val alias: String = "remdesk_session_v1",
) : SecretBox {
    private fun key(): SecretKey {
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        // getKey returns null for an absent alias; that, or any entry that is not a SecretKey,
        // falls through to generating a new key under the same alias.
        val existing = store.getKey(alias, null)
        if (existing is SecretKey) return existing

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        // The key is limited to GCM with no padding, matching TRANSFORMATION, so the cipher would
        // reject it in any other mode.
        generator.init(
            KeyGenParameterSpec
                .Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
        // The provider picks a random IV during init, and it is prepended so open can recover it;
        // a 10-byte plaintext seals to 12 IV + 10 + 16 tag = 38 bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun open(sealed: ByteArray): ByteArray? {
        // Input of 12 bytes or fewer holds no ciphertext after the IV and is rejected before any
        // Keystore access.
        if (sealed.size <= IV_BYTES) return null
        return try {
            val cipher =
                Cipher.getInstance(TRANSFORMATION).apply {
                    init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
                }
            // doFinal checks the 128-bit tag, so a different key or altered bytes throw here
            // instead of returning wrong plaintext.
            cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
        } catch (_: Exception) {
            // Every failure becomes null, including data sealed under a key that key() has since
            // replaced.
            null
        }
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
