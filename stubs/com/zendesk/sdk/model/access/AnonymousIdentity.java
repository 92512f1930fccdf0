// Stand-in for the Zendesk support SDK's AnonymousIdentity (the SDK is not served here): the identity that the
// contact screen hands to its support form, with only the members the app calls.
package com.zendesk.sdk.model.access;

public class AnonymousIdentity {
    private final String email;
    private final String name;

    private AnonymousIdentity(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public static class Builder {
        private String email;
        private String name;

        public Builder withEmailIdentifier(String email) {
            this.email = email;
            return this;
        }

        public Builder withNameIdentifier(String name) {
            this.name = name;
            return this;
        }

        public AnonymousIdentity build() {
            return new AnonymousIdentity(email, name);
        }
    }
}
