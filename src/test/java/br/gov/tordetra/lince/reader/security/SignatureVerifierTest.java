package br.gov.tordetra.lince.reader.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
    private static final byte[] BODY = "00000001030008corpo assinado".getBytes();

    public static KeyPair keyPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    public static byte[] sign(String algorithm, KeyPair keys, byte[] body) throws Exception {
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(keys.getPrivate());
        signer.update(body);
        return signer.sign();
    }

    public static String publicKey(KeyPair keys) {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void rsaAcceptsGoodSignatureAndRefusesTamperedBody() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        byte[] signature = sign("SHA256withRSA", keys, BODY);
        assertTrue(SignatureVerifier.INSTANCE.verify(BODY, signature, publicKey(keys)));
        byte[] tampered = BODY.clone();
        tampered[tampered.length - 1] ^= 1;
        assertFalse(SignatureVerifier.INSTANCE.verify(tampered, signature, publicKey(keys)));
    }

    @Test
    public void ecdsaAcceptsGoodSignature() throws Exception {
        KeyPair keys = keyPair("EC", 256);
        byte[] signature = sign("SHA256withECDSA", keys, BODY);
        assertTrue(SignatureVerifier.INSTANCE.verify(BODY, signature, publicKey(keys)));
    }
}
