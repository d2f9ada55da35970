package kd.mmc.pdm.common.enums;

/**
 * The bill types that the configuration simulator takes its parameters from.
 */
public enum MatchBillTypeEnum {

    SALE("sale");

    private final String value;

    MatchBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
