package kd.bos.license.bean.gray;

/**
 * Id, number and name of one gray feature scheme (t_lic_grayfeaturescheme).
 */
public class GrayFeatureScheme {
    private Long id;
    private String number;
    private String name;

    public GrayFeatureScheme(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
