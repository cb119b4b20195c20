/*
 * Maps one staff record that links a farm to an owner account, and flattens the nested account's
 * id and type into its own getters.
 */
package com.f4t.snapanimal.restmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FarmOwnerResponse {

    @Expose
    @SerializedName("id")
    protected long id;

    @Expose
    @SerializedName("flagOwner")
    protected long flagOwner;

    @Expose
    @SerializedName("account")
    protected AccountOwnerReponse account;

    /**
     * Reads through the nested account object, so the JSON must include an account entry for this
     * and getAccountType to return a value.
     */
    public long getAccountId() {
        return account.getId();
    }

    public String getAccountType() {
        return account.getAccountType();
    }

    class AccountOwnerReponse {
        @Expose
        @SerializedName("id")
        protected long id;

        @Expose
        @SerializedName("accountType")
        protected String accountType;

        public long getId() {
            return id;
        }

        public String getAccountType() {
            return accountType;
        }
    }
}
