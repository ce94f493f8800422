/*
 * Pairs a string value with a boolean flag; both are set only by the constructor.
 */
package app.peer;

public class FlaggedValue {

    private String value;

    private boolean flag;

    public FlaggedValue(String value, boolean flag) {
        this.value = value;
        this.flag = flag;
    }

    public String getValue() {
        return value;
    }

    public boolean isFlag() {
        return flag;
    }

}
