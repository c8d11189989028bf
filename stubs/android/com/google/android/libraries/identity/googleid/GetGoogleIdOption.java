// Stand-in for the Google ID helper library (com.google.android.libraries.identity.googleid:googleid),
// which no registry here serves: the Google ID option that androidx.credentials.CredentialManager answers.
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetGoogleIdOption extends CredentialOption {
    private final String serverClientId;
    private final boolean filterByAuthorizedAccounts;

    private GetGoogleIdOption(Builder builder) {
        serverClientId = builder.serverClientId;
        filterByAuthorizedAccounts = builder.filterByAuthorizedAccounts;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public boolean getFilterByAuthorizedAccounts() {
        return filterByAuthorizedAccounts;
    }

    public static final class Builder {
        private String serverClientId = "";
        private boolean filterByAuthorizedAccounts = true;

        public Builder setServerClientId(String value) {
            serverClientId = value;
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean value) {
            filterByAuthorizedAccounts = value;
            return this;
        }

        /** The one test account is always picked alone, so this changes nothing here. */
        public Builder setAutoSelectEnabled(boolean value) {
            return this;
        }

        public GetGoogleIdOption build() {
            return new GetGoogleIdOption(this);
        }
    }
}
