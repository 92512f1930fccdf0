package unnamed;

/**
 * The answer of a licence check; the reason is one of the ManagedPolicy codes (LICENSED, NOT_LICENSED,
 * RETRY) or an error code.
 */
public interface LicenseCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
