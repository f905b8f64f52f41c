package com.tendcloud.tenddata;

/**
 * Plain stand-in for the TalkingData account (see TalkingDataGA): records what it is given.
 */
public class TDGAAccount {
    public enum AccountType { ANONYMOUS }

    public enum Gender { MALE }

    protected final String mAccountId;

    protected TDGAAccount(String accountId) {
        mAccountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        TalkingDataGA.record("setAccount " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountType(AccountType type) {
        TalkingDataGA.record(mAccountId + " setAccountType " + type);
    }

    public void setGameServer(String gameServer) {
        TalkingDataGA.record(mAccountId + " setGameServer " + gameServer);
    }

    public void setAccountName(String accountName) {
        TalkingDataGA.record(mAccountId + " setAccountName " + accountName);
    }

    public void setAge(int age) {
        TalkingDataGA.record(mAccountId + " setAge " + age);
    }

    public void setGender(Gender gender) {
        TalkingDataGA.record(mAccountId + " setGender " + gender);
    }

    public void setLevel(int level) {
        TalkingDataGA.record(mAccountId + " setLevel " + level);
    }
}
