/*
 * Produces a SHA256withRSA signature over the given bytes with the private key, printing the stack
 * trace and returning null on any failure.
 */
package app.data;

import java.security.PrivateKey;
import java.security.Signature;

public class RsaSigner {

    public static byte[] sign(PrivateKey privateKey, byte[] plainText) {
        try {
            Signature privateSignature = Signature.getInstance("SHA256withRSA");
            privateSignature.initSign(privateKey);
            privateSignature.update(plainText);
            return privateSignature.sign();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
