/*
 * Protects login passwords in two separate ways. rsaEncrypt encrypts a password with an RSA public
 * key read from a raw resource and returns it Base64-encoded. generateHashedPassword and
 * validatePassword create and check PBKDF2 hashes stored as "iterations:saltHex:hashHex". The
 * hashing pair shares toHex, fromHex and the random-salt helper, so a string from
 * generateHashedPassword is exactly what validatePassword parses.
 */
package com.dalledor.apps.iform.core.server;

import com.dalledor.apps.iform.core.EMApplication;
import com.dalledor.apps.iform.core.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.xmlrpc.android.Base64;

public class EncryptLoginPassword {

    /**
     * Returns null instead of throwing whenever any step fails. A missing BEGIN marker leaves the
     * buffer empty, the BigInteger parse then throws, and that also ends in null.
     */
    public static String rsaEncrypt(String pw) {
        String encodePw = null;
        try (BufferedReader br
                    = new BufferedReader(new InputStreamReader(EMApplication.getInstance().getResources().openRawResource(R.raw.key)))) {
            String line = "";
            StringBuffer buffer = new StringBuffer();
            // The key body is every trimmed line between the BEGIN and END markers joined
            // together, then read as a hexadecimal modulus rather than Base64.
            while ((line = br.readLine()) != null) {
                if (line.indexOf("-----BEGIN PUBLIC KEY-----") != -1) {

                    while ((line = br.readLine()) != null) {
                        if (line.indexOf("-----END PUBLIC KEY") != -1)
                            break;
                        buffer.append(line.trim());
                    }
                    break;
                }
            }
            BigInteger modulus = new BigInteger(buffer.toString(), 16);
            BigInteger publicExponent = new BigInteger("010001", 16);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);

            Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // The password is encoded as UTF-8 before OAEP encryption, and the ciphertext bytes
            // are Base64-encoded for transport.
            byte[] cipherData = cipher.doFinal(pw.getBytes("UTF-8"));


            encodePw = Base64.encodeBytes(cipherData);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodePw;
    }


    public static String generateHashedPassword(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        char[] chars = password.toCharArray();
        byte[] salt = getSalt();

        // Uses a fixed 1000 iterations and a 512-bit (64-byte) derived key. The iteration count is
        // written into the result so validatePassword can reproduce it.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, 1000, 512);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = skf.generateSecret(spec).getEncoded();
        return 1000 + ":" + toHex(salt) + ":" + toHex(hash);
    }


    private static String toHex(byte[] array) {
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        // Restores the leading zeros that BigInteger drops. For example, bytes {0x00, 0x0F} give
        // "f" and a padding of 3, so "000" + "f" = "000f".
        int paddingLength = (array.length * 2) - hex.length();
        if (paddingLength > 0)
            return String.format("%0" + paddingLength + "d", 0) + hex;
        else
            return hex;
    }

    private static byte[] getSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return salt;
    }

    public static boolean validatePassword(String originalPassword, String storedPassword) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // Expects at least three colon-separated parts; fewer throws
        // ArrayIndexOutOfBoundsException. The key length comes from the stored hash, so a 64-byte
        // hash asks for 512 bits, as generateHashedPassword did.
        String[] parts = storedPassword.split(":");
        int iterations = Integer.parseInt(parts[0]);
        byte[] salt = fromHex(parts[1]);
        byte[] hash = fromHex(parts[2]);

        PBEKeySpec spec = new PBEKeySpec(originalPassword.toCharArray(), salt, iterations, hash.length * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] testHash = skf.generateSecret(spec).getEncoded();

        // Starts nonzero if the lengths differ, then ORs in the XOR of each byte pair. The loop
        // therefore always walks the shorter length instead of stopping at the first mismatch.
        int diff = hash.length ^ testHash.length;
        for (int i = 0; i < hash.length && i < testHash.length; i++) {
            diff |= hash[i] ^ testHash[i];
        }
        return diff == 0;
    }

    private static byte[] fromHex(String hex) {
        // Reads two hex digits per byte, so an odd-length string has its last digit ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
