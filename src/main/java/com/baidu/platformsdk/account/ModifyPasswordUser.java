/*
 * Holds the account fields needed by the password-change screens. They are copied from a LoginUser
 * by newInstance or rebuilt from a Parcel by CREATOR. From them it derives the user-type checks
 * and a display name in which phone numbers are masked.
 */
package com.baidu.platformsdk.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.baidu.platformsdk.account.coder.LoginUser;
import com.baidu.platformsdk.utils.PhoneNumberUtils;

/**
 * 该user bean类是用来传递参数的对象
 *
 */
public class ModifyPasswordUser implements Parcelable{
    private String accountName;
    private String displayName;
    /**
     * Numeric value of the login user's uid type; the is*User checks read 0, 1 and 2.
     */
    private int userType;
    private String localAccountName;

    /**
     * Private, so instances come only from newInstance or the Parcel creator.
     */
    private ModifyPasswordUser() {
    }

    public static ModifyPasswordUser newInstance(LoginUser loginUser) {
        ModifyPasswordUser modifyPasswordUser = new ModifyPasswordUser();
        modifyPasswordUser.setAccountName(loginUser.getAccountName());
        modifyPasswordUser.setDisplayName(loginUser.getDisplayName());
        // The enum is stored as its int value so that it can be written to a Parcel as a plain
        // int.
        modifyPasswordUser.setUserType(loginUser.getUidType().getValue());
        modifyPasswordUser.setLocalAccountName(loginUser.getLocalAccountName());
        return modifyPasswordUser;
    }

    public void setLocalAccountName(String localAccountName){
        this.localAccountName = localAccountName;
    }

    /**
     * Any value other than 0, 1 or 2 makes all three checks false.
     */
    public boolean isBaiduUser(){
        return userType == 0;
    }

    public boolean is91User(){
        return userType == 2;
    }

    public boolean isDKUser(){
        return userType == 1;
    }

    public void setAccountName(String accountName){
        this.accountName = accountName;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * Picks the first non-empty name in this order: local account name, display name, account
     * name. If all three are empty it returns "". A phone number is masked only after the choice,
     * so a phone-number local name is masked even when a display name exists.
     */
    public String getObfuscatedModifyPasswordUserName(){
        String name = "";
        if(!TextUtils.isEmpty(localAccountName)){
            name = localAccountName;
        } else if (!TextUtils.isEmpty(displayName)) {
            name = displayName;
        } else if (!TextUtils.isEmpty(accountName)){
            name = accountName;
        }
        if (PhoneNumberUtils.isPhoneNumber(name)){
            name = PhoneNumberUtils.maskPhoneNumber(name);
        }
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel, or the fields are
        // restored into the wrong slots.
        dest.writeString(accountName);
        dest.writeString(displayName);
        dest.writeInt(userType);
        dest.writeString(localAccountName);
    }

    public static final Parcelable.Creator<ModifyPasswordUser> CREATOR
            = new Parcelable.Creator<ModifyPasswordUser>() {
        @Override
        public ModifyPasswordUser createFromParcel(Parcel source) {
            ModifyPasswordUser modifyPasswordUser = new ModifyPasswordUser();
            modifyPasswordUser.accountName = source.readString();
            modifyPasswordUser.displayName = source.readString();
            modifyPasswordUser.userType = source.readInt();
            modifyPasswordUser.localAccountName = source.readString();
            return modifyPasswordUser;
        }

        @Override
        public ModifyPasswordUser[] newArray(int size) {
            return new ModifyPasswordUser[size];
        }
    };

}
