/*
 * Plain data holder for one account as the account server describes it, filled through setters and
 * read through getters with no checks or conversions. Callers compare the int flags with 1.
 * GameChannelGooglePlay does this with getIsPlayNow() == 1 to mark a guest, and the tests check
 * isSecured, isBoundToFacebook and isBoundToGoogle against 1 the same way.
 */
package com.garvitia.android.model;

/**
 * One account of the account server. The flags are ints: 1 means yes, 0 no.
 */
public class Account {
    private String id;
    private String username;
    /**
     * Kept as given. LoginTest checks that the shared preferences hold no password value, so code
     * that caches an Account there must not persist this field.
     */
    private String password;
    /**
     * GameChannelGooglePlay passes this to the engine as SessionID, and the tests compare it with
     * the token of the cached last account.
     */
    private String token;
    private String name;
    private String email;
    private String country;
    private String phoneNumber;
    private String birthdate;
    private String gender;
    /**
     * Set to 1 after a registration through the form, as AccountScreensTest expects.
     */
    private int isSecured;
    /**
     * Set to 1 for a play-now account; the engine receives it as IsGuest.
     */
    private int isPlayNow;
    private int isBoundToGarvitia;
    private int isBoundToFacebook;
    private int isBoundToGoogle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getIsSecured() {
        return isSecured;
    }

    public void setIsSecured(int isSecured) {
        this.isSecured = isSecured;
    }

    public int getIsPlayNow() {
        return isPlayNow;
    }

    public void setIsPlayNow(int isPlayNow) {
        this.isPlayNow = isPlayNow;
    }

    public int getIsBoundToGarvitia() {
        return isBoundToGarvitia;
    }

    public void setIsBoundToGarvitia(int isBoundToGarvitia) {
        this.isBoundToGarvitia = isBoundToGarvitia;
    }

    public int getIsBoundToFacebook() {
        return isBoundToFacebook;
    }

    public void setIsBoundToFacebook(int isBoundToFacebook) {
        this.isBoundToFacebook = isBoundToFacebook;
    }

    public int getIsBoundToGoogle() {
        return isBoundToGoogle;
    }

    public void setIsBoundToGoogle(int isBoundToGoogle) {
        this.isBoundToGoogle = isBoundToGoogle;
    }
}
