package kd.bos.license.bean;

import kd.bos.encrypt.Encrypters;

/**
 * A row of lic_userbitmapindex: the user, its bitmap index and the ciphertext written with it.
 */
public class UserIndex {
    private Long userId;
    private int index;
    private String ciphertext;

    public UserIndex(Long userId, int index, String ciphertext) {
        this.userId = userId;
        this.index = index;
        this.ciphertext = ciphertext;
    }

    public Long getUserId() {
        return userId;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The row is valid when its ciphertext decodes to "userId_index", as it is written in
     * LicenseUserRelEngine. A missing or different ciphertext makes it invalid.
     */
    public boolean isValidData() {
        if (ciphertext == null || ciphertext.isEmpty()) {
            return false;
        }
        return (userId + "_" + index).equals(Encrypters.decode(ciphertext));
    }
}
