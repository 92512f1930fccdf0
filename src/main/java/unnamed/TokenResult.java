/*
 * Immutable auth token value holding a token string, its expiration timestamp and a response code.
 * It has value equality against any AuthTokenBase and a nested builder in which only the timestamp
 * is required.
 */
package unnamed;

public final class TokenResult extends AuthTokenBase {
    public final String token;
    public final long expirationTimestamp;
    public final ResponseCode responseCode;
    
    public TokenResult(String token, long expirationTimestamp, ResponseCode responseCode) {
        this.token = token;
        this.expirationTimestamp = expirationTimestamp;
        this.responseCode = responseCode;
    }
    
    @Override
    public ResponseCode getResponseCode() {
        return this.responseCode;
    }
    
    @Override
    public String getToken() {
        return this.token;
    }
    
    @Override
    public long getTokenExpirationTimestamp() {
        return this.expirationTimestamp;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof AuthTokenBase) {
            AuthTokenBase other = (AuthTokenBase) o;
            if ((token == null ? other.getToken() == null : token.equals(other.getToken()))
                    && expirationTimestamp == other.getTokenExpirationTimestamp()
                    && (responseCode == null ? other.getResponseCode() == null : responseCode.equals(other.getResponseCode()))) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Each field is mixed in with XOR and the multiplier 1000003. The long is folded by XORing
        // its high and low halves, so 0x0000000100000002 contributes 3.
        int hash = ((token == null ? 0 : token.hashCode()) ^ 1000003) * 1000003;
        hash = (hash ^ (int) (expirationTimestamp ^ expirationTimestamp >>> 32)) * 1000003;
        return hash ^ (responseCode != null ? responseCode.hashCode() : 0);
    }
    
    @Override
    public String toString() {
        return "TokenResult{token=" + token + ", tokenExpirationTimestamp=" + expirationTimestamp
                + ", responseCode=" + responseCode + "}";
    }
    
    /**
     * expirationTimestamp is a boxed Long so that an unset value can be detected.
     */
    public static final class TokenResultBuilder extends AuthTokenBuilder {
        public String token;
        public Long expirationTimestamp;
        public ResponseCode responseCode;
        
        @Override
        public AuthTokenBase build() {
            // Token and response code may stay null; a missing timestamp throws "Missing required
            // properties: tokenExpirationTimestamp".
            String missing = "";
            if (this.expirationTimestamp == null) {
                missing = missing + " tokenExpirationTimestamp";
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new TokenResult(this.token, this.expirationTimestamp.longValue(), this.responseCode);
        }
        
        @Override
        public AuthTokenBuilder setResponseCode(ResponseCode responseCode) {
            this.responseCode = responseCode;
            return this;
        }
        
        @Override
        public AuthTokenBuilder setToken(String token) {
            this.token = token;
            return this;
        }
        
        @Override
        public AuthTokenBuilder setTokenExpirationTimestamp(long expirationTimestamp) {
            this.expirationTimestamp = expirationTimestamp;
            return this;
        }
    }
}
