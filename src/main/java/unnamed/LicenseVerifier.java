package unnamed;

import android.content.Context;
import android.util.Base64;

import com.android.vending.licensing.LicenseServer;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The licence check: asks the licence server about this app, verifies a positive answer against the app's
 * public key and hands the policy's verdict to the listener.
 */
public class LicenseVerifier {
    private final Context context;
    private final ManagedPolicy policy;
    private final String publicKey;
    private boolean released = false;

    public LicenseVerifier(Context context, ManagedPolicy policy, String publicKey) {
        this.context = context.getApplicationContext();
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /**
     * Starts a check; the listener hears the answer on the main thread.
     */
    public void addListener(final LicenseCallback callback) {
        if (policy.allowAccess()) {
            callback.allow(ManagedPolicy.LICENSED);
            return;
        }
        final long nonce = new SecureRandom().nextLong();
        final String packageName = context.getPackageName();
        LicenseServer.checkLicense(nonce, packageName, (code, signedData, signature) -> {
            if (released)
                return;
            if (code == LicenseServer.LICENSED) {
                boolean valid;
                try {
                    valid = verifySignature(publicKey, signedData, signature)
                            && signedData.startsWith(LicenseServer.LICENSED + "|" + nonce + "|" + packageName + "|");
                } catch (Exception e) {
                    valid = false;
                }
                policy.processServerResponse(valid ? ManagedPolicy.LICENSED : ManagedPolicy.NOT_LICENSED);
            } else if (code == LicenseServer.NOT_LICENSED) {
                policy.processServerResponse(ManagedPolicy.NOT_LICENSED);
            } else {
                policy.processServerResponse(ManagedPolicy.RETRY);
            }
            if (policy.allowAccess())
                callback.allow(ManagedPolicy.LICENSED);
            else
                callback.dontAllow(code == LicenseServer.LICENSED || code == LicenseServer.NOT_LICENSED
                        ? ManagedPolicy.NOT_LICENSED : ManagedPolicy.RETRY);
        });
    }

    /** Answers that arrive after this are dropped. */
    public void release() {
        released = true;
    }

    /**
     * True when the signature (base64, SHA1withRSA) of the data verifies against the base64 X.509 public key.
     * A key that isn't one throws.
     */
    public static boolean verifySignature(String base64PublicKey, String signedData, String signature) throws Exception {
        if (signedData == null || signature == null)
            return false;
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update(signedData.getBytes(StandardCharsets.UTF_8));
        return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
