/*
 * Immutable holder pairing a Status with a Credential and returning them through the
 * CredentialApiResult getters; the constructor stores either value unchecked, so each may be null.
 */
package unnamed;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.Status;

public final class CredentialResult implements CredentialApiResult {
   public final Status status;
   public final Credential credential;

   public CredentialResult(Status status, Credential credential) {
      this.status = status;
      this.credential = credential;
   }

   @Override
   public final Status getStatus() {
      return this.status;
   }

   @Override
   public final Credential getCredential() {
      return this.credential;
   }
}
