/*
 * Symmetric string encryption helpers. `encrypt` turns UTF-8 text into Base64 ciphertext, and
 * `decrypt` reverses it. Each call builds a fresh Cipher, so no cipher state is shared between
 * calls or threads. A round trip succeeds only when both sides use the same transformation, key
 * and IV.
 */
package app.interceptor

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

fun encrypt(
    inputText: String,
    transformation: String = "AES/CBC/PKCS5Padding",
    key: SecretKeySpec = SecretKeySpec("AES_KEY_16_BYTES".toByteArray(), "AES"),
    iv: IvParameterSpec = IvParameterSpec("AES_KEY_16_BYTES".toByteArray()),
): String {

    val cipher = Cipher.getInstance(transformation)
    cipher.init(Cipher.ENCRYPT_MODE, key, iv)
    val encoded = inputText.toByteArray()
    val encryptedBytes = cipher.doFinal(encoded)
    // `Base64.DEFAULT` inserts line breaks, so the returned text can span several lines; `decrypt`
    // decodes with the same flag and accepts them.
    return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
}

@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
fun decrypt(
    cipherText: String,
    transformation: String = "AES/CBC/PKCS5Padding",
    key: SecretKeySpec = SecretKeySpec("AES_KEY_16_BYTES".toByteArray(), "AES"),
    iv: IvParameterSpec = IvParameterSpec("AES_KEY_16_BYTES".toByteArray()),
): String {
    val cipher = Cipher.getInstance(transformation)
    cipher.init(Cipher.DECRYPT_MODE, key, iv)
    // Text that is not valid Base64 makes `Base64.decode` throw `IllegalArgumentException`, which
    // is outside the declared `@Throws` list.
    val decodedBytes = Base64.decode(cipherText, Base64.DEFAULT)
    // Under CBC with PKCS5 padding, decoded input whose length is not a multiple of 16 throws
    // `IllegalBlockSizeException` here.
    val decryptedBytes = cipher.doFinal(decodedBytes)
    return String(decryptedBytes)
}
