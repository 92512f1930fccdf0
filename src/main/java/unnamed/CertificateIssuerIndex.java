/*
 * Indexes a fixed set of certificates by subject name, so that for a given certificate it can find
 * the one whose subject matches that certificate's issuer and whose public key verifies its
 * signature. The constructor builds the map once. Lookups only read it, and equality and hashing
 * depend on that map alone.
 */
package unnamed;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import okhttp3.internal.tls.TrustRootIndex;

public final class CertificateIssuerIndex implements TrustRootIndex {
    /**
     * Keyed by subject principal. The linked map and sets keep constructor order, so candidates
     * sharing a subject are tried in the order they were passed, and a certificate passed twice is
     * stored once.
     */
    public final Map<X500Principal, Set<X509Certificate>> subjectToCertificates = new LinkedHashMap<>();

    public CertificateIssuerIndex(X509Certificate... certificates) {
        for (X509Certificate certificate : certificates) {
            X500Principal subject = certificate.getSubjectX500Principal();
            Set<X509Certificate> set = subjectToCertificates.get(subject);
            if (set == null) {
                set = new LinkedHashSet<>(1);
                subjectToCertificates.put(subject, set);
            }

            set.add(certificate);
        }
    }

    @Override
    public X509Certificate findByIssuerAndSignature(X509Certificate certificate) {
        // Narrows the search to certificates whose subject equals this certificate's issuer; null
        // here means no indexed certificate has that subject.
        Set<X509Certificate> candidates = subjectToCertificates.get(certificate.getIssuerX500Principal());
        if (candidates == null) {
            return null;
        }
        for (X509Certificate candidate : candidates) {
            PublicKey publicKey = candidate.getPublicKey();

            try {
                // verify throws when the signature does not match this key, so the first candidate
                // in insertion order that verifies is returned, and null follows if none does.
                certificate.verify(publicKey);
                return candidate;
            } catch (Exception e) {
                // not signed by this candidate; try the next one
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            // Map and set equality ignore order, so two indexes holding the same certificates
            // under the same subjects are equal whatever order they were built in.
            return !(other instanceof CertificateIssuerIndex) ? false : ((CertificateIssuerIndex) other).subjectToCertificates.equals(subjectToCertificates);
        }
    }

    @Override
    public int hashCode() {
        return subjectToCertificates.hashCode();
    }
}
