/*
 * A Parcelable snapshot of the login-user fields the bind-phone flow needs. newInstance copies it
 * from a LoginUser, and it can be carried in a Bundle or Intent. The stored integer user type
 * drives the is...User checks and gates isBind91PasswordProtectEmail. writeToParcel and CREATOR
 * must keep the same field order.
 */
package com.baidu.platformsdk.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.platformsdk.account.coder.LoginUser;

public class BindPhoneUser implements Parcelable {

    /**
     * Holds LoginUser.getUidType().getValue(), compared against the codes in the is...User
     * methods.
     */
    private int userType;

    private String accountName;
    private String displayName;
    private boolean bind91PasswordProtectEmail;
    private boolean hasPhoneNum;

    /**
     * Copied from LoginUser and carried through the parcel; this class has a setter for it but no
     * getter.
     */
    private String localAccountName;

    /**
     * Private, so instances come only from newInstance or CREATOR.
     */
    private BindPhoneUser() {

    }

    /**
     * The only public way to build one. loginUser and its getUidType() must be non-null, or this
     * throws.
     */
    public static BindPhoneUser newInstance(LoginUser loginUser) {
        BindPhoneUser user = new BindPhoneUser();
        user.setAccountName(loginUser.getAccountName());
        user.setBind91PasswordProtectEmail(loginUser.isBind91PasswordProtectEmail());
        user.setDisplayName(loginUser.getDisplayName());
        user.setHasPhoneNum(loginUser.hasPhoneNum());
        user.setUserType(loginUser.getUidType().getValue());
        user.setLocalAccountName(loginUser.getLocalAccountName());

        return user;
    }

    public void setLocalAccountName(String localAccountName) {
        this.localAccountName = localAccountName;
    }

    /**
     * userType codes: 0 is a Baidu user, 1 is a Bridetra user, 2 is a 91 user. These match the
     * LoginUser user type getValue().
     */
    public boolean is91User() {
        return (2 == userType);
    }

    public boolean isBridetraUser() {
        return (1 == userType);
    }

    public boolean isBaiduUser()
    {
        return (userType == 0);
    }

    private void setUserType(int userType) {
        this.userType = userType;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isBind91PasswordProtectEmail() {
        // Reports the stored flag only for type 2. For example, a type 0 user built from a
        // LoginUser that reported true still gets false.
        if(!is91User()) {
            return false;
        }

        return bind91PasswordProtectEmail;
    }

    public void setBind91PasswordProtectEmail(boolean bind91PasswordProtectEmail) {
        this.bind91PasswordProtectEmail = bind91PasswordProtectEmail;
    }

    public boolean isHasPhoneNum() {
        return hasPhoneNum;
    }

    public void setHasPhoneNum(boolean hasPhoneNum) {
        this.hasPhoneNum = hasPhoneNum;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order is userType, accountName, displayName, the two flags, then localAccountName.
        // createFromParcel reads in exactly this order, so any added field must go into both at
        // the same position.
        dest.writeInt(userType);
        
        dest.writeString(accountName);
        dest.writeString(displayName);
        // Booleans travel as int 1 or 0 and are read back as true only when the value equals 1.
        dest.writeInt(bind91PasswordProtectEmail ? 1 : 0);
        dest.writeInt(hasPhoneNum ? 1 : 0);
        dest.writeString(localAccountName);
    }
    
    public static final Creator<BindPhoneUser> CREATOR = new Creator<BindPhoneUser>() {
        public BindPhoneUser createFromParcel(Parcel source) {
            BindPhoneUser item = new BindPhoneUser();
            
            // Fields are assigned directly rather than through the setters, including the private
            // userType.
            item.userType = source.readInt();
            
            item.accountName = source.readString();
            item.displayName = source.readString();
            item.bind91PasswordProtectEmail = (source.readInt() == 1);
            
            item.hasPhoneNum = (source.readInt() == 1);
            
            item.localAccountName = source.readString();

            return item;
        }
        
        public BindPhoneUser[] newArray(int size) {
            return new BindPhoneUser[size];
        }
    };
}
