package kd.bos.license.pojo;

import org.roaringbitmap.RoaringBitmap;

/**
 * A stored user bitmap of one licence group: the raw bytes, their sign and, once decoded, the
 * bitmap.
 */
public class LicUserRelBitDTO {
    private Long groupId;
    private byte[] bytes;
    private String sign;
    private RoaringBitmap bit;

    public LicUserRelBitDTO(Long groupId, byte[] bytes, String sign) {
        this.groupId = groupId;
        this.bytes = bytes;
        this.sign = sign;
    }

    public Long getGroupId() {
        return groupId;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getSign() {
        return sign;
    }

    public RoaringBitmap getBit() {
        return bit;
    }

    public void setBit(RoaringBitmap bit) {
        this.bit = bit;
    }
}
