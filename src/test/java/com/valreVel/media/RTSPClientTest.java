/*
 * Round-trips freshly generated RTSPClient.SessionKeys through their text form and checks the
 * restored pair with the EdDSA library's Ed25519 engine.
 */
package com.valreVel.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAParameterSpec;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RTSPClientTest {
	/** The pairing keys a route keeps in its settings: stored as text, read back, and usable to sign. */
	@Test
	public void sessionKeysSurviveStorageAndSignForTheirPublicKey() throws Exception {
		RTSPClient.SessionKeys keys = RTSPClient.SessionKeys.generate();
		// parse reads the toString text back; the label and both key arrays must come back
		// identical.
		RTSPClient.SessionKeys stored = RTSPClient.SessionKeys.parse(keys.toString());
		assertEquals(keys.label, stored.label);
		assertArrayEquals(keys.publicKey, stored.publicKey);
		assertArrayEquals(keys.privateKey, stored.privateKey);
		// Ed25519 public keys are 32 bytes long.
		assertEquals(32, stored.publicKey.length);

		EdDSAParameterSpec spec = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519);
		byte[] message = {1, 2, 3, 4};
		EdDSAEngine signer = new EdDSAEngine();
		// Signing with the restored private key and verifying with the restored public key
		// succeeds only if the two still form one pair.
		signer.initSign(new EdDSAPrivateKey(new EdDSAPrivateKeySpec(spec, stored.privateKey)));
		byte[] signature = signer.signOneShot(message);
		EdDSAEngine verifier = new EdDSAEngine();
		verifier.initVerify(new EdDSAPublicKey(new EdDSAPublicKeySpec(stored.publicKey, spec)));
		assertTrue(verifier.verifyOneShot(message, signature));

		// Text not in the stored format gives null rather than an exception.
		assertNull(RTSPClient.SessionKeys.parse("not a key list"));
	}
}
