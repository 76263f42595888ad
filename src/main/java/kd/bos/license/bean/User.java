package kd.bos.license.bean;

/**
 * A user as the licence checks need it: id, name, number, status flags and the fields that can
 * serve as the unique characteristic.
 */
public class User {
    private Long userId;
    private String name;
    private String number;
    /**
     * Person enabled (t_sec_user.fenable).
     */
    private boolean enable;
    /**
     * User forbidden (t_sec_user_u.fisforbidden).
     */
    private boolean forbidden;
    private String phone;
    private String email;
    private String username;

    public User(Long userId, String name, String number, boolean enable, boolean forbidden, String phone, String email, String username) {
        this.userId = userId;
        this.name = name;
        this.number = number;
        this.enable = enable;
        this.forbidden = forbidden;
        this.phone = phone;
        this.email = email;
        this.username = username;
    }

    public Long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    /**
     * Value of the field named "phone", "email" or "username"; null for any other name.
     */
    public String getFieldNumData(String fieldNum) {
        if ("phone".equals(fieldNum)) {
            return phone;
        }
        if ("email".equals(fieldNum)) {
            return email;
        }
        if ("username".equals(fieldNum)) {
            return username;
        }
        return null;
    }
}
