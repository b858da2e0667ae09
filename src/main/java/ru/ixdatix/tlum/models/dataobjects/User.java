/*
 * The user profile as parsed by Gson, with three keys renamed, holding a City, an optional Avatar
 * and a Subscription. The copy constructor gives an editable copy with its own Subscription. The
 * Parcelable methods send the whole tree, nested objects included, between components, and
 * writeToParcel and the private Parcel constructor share one field order.
 */
package ru.ixdatix.tlum.models.dataobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class User implements Parcelable {
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    private String email;
    private String phone;
    /**
     * "male", "female" or "".
     */
    private String gender;
    /**
     * "yyyy-MM-dd" or "".
     */
    private String birthday;
    private City city;
    /**
     * May stay null: callers check getAvatar() for null.
     */
    private Avatar avatar;
    /**
     * Never null after the no-argument or copy constructor. The copy constructor reads other's
     * subscription without a check, so a User passed to it must have one.
     */
    private Subscription subscription;
    /**
     * The constructor leaves this false, so JSON without the key reads as not confirmed.
     */
    @SerializedName("is_email_confirmed")
    private boolean isEmailConfirmed;

    /**
     * Every String is "", city and subscription are empty instances. Gson uses this constructor,
     * so keys missing from the JSON keep these values.
     */
    public User() {
        firstName = "";
        lastName = "";
        email = "";
        phone = "";
        gender = "";
        birthday = "";
        city = new City();
        subscription = new Subscription();
    }

    /**
     * The subscription is copied into a new object, because the profile screen edits it in place
     * and restores the original from a copy. The other objects are shared.
     */
    public User(User other) {
        // Strings are immutable, so sharing them is harmless. city and avatar are the same objects
        // as in other, so changing one of them through the copy changes both.
        firstName = other.getFirstName();
        lastName = other.getLastName();
        email = other.getEmail();
        phone = other.getPhone();
        gender = other.getGender();
        birthday = other.getBirthday();
        city = other.getCity();
        avatar = other.getAvatar();
        // A fresh Subscription with the three flags copied one by one, so calling setPush and the
        // like on the copy leaves other unchanged.
        subscription = new Subscription();
        subscription.setPush(other.getSubscription().isPush());
        subscription.setEmail(other.getSubscription().isEmail());
        subscription.setCalendar(other.getSubscription().isCalendar());
        isEmailConfirmed = other.isEmailConfirmed();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    /**
     * There is no setter, so avatar is set only from JSON, by the copy constructor or from a
     * Parcel.
     */
    public Avatar getAvatar() {
        return avatar;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public boolean isEmailConfirmed() {
        return isEmailConfirmed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getFirstName());
        dest.writeString(this.getLastName());
        dest.writeString(this.getEmail());
        dest.writeString(this.getPhone());
        dest.writeString(this.getGender());
        dest.writeString(this.getBirthday());
        // City, Avatar and Subscription each write their class name and their fields; a null
        // avatar becomes a null marker and reads back as null.
        dest.writeParcelable(this.getCity(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(this.getAvatar(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(this.getSubscription(), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeByte((byte) (this.isEmailConfirmed() ? 1 : 0));
    }

    private User(Parcel in) {
        this.setFirstName(in.readString());
        this.setLastName(in.readString());
        this.setEmail(in.readString());
        this.setPhone(in.readString());
        this.setGender(in.readString());
        this.setBirthday(in.readString());
        // Each nested object is read with its own class loader in write order; the setters used
        // here do the same as direct field writes.
        this.setCity(in.readParcelable(City.class.getClassLoader()));
        this.avatar = in.readParcelable(Avatar.class.getClassLoader());
        this.subscription = in.readParcelable(Subscription.class.getClassLoader());
        // Any non-zero byte means confirmed.
        this.isEmailConfirmed = in.readByte() != 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
