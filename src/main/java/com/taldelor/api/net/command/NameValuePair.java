/*
 * Holds a key/value pair that cannot be changed after construction. Equality and hash cover both
 * strings, so pairs can serve as map keys or set members.
 */
package com.taldelor.api.net.command;

public final class NameValuePair {

    private String key;
    private String value;

    public NameValuePair(String key, String value) {
        setKey(key);
        setValue(value);
    }

    private void setKey(String key) {
        this.key = key;
    }

    private void setValue(String value) {
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        NameValuePair that = (NameValuePair) o;

        // Null-aware comparison: two null keys match, a null and a non-null key do not, and the
        // value is checked the same way.
        if (key != null ? !key.equals(that.key) : that.key != null)
            return false;
        return !(value != null ? !value.equals(that.value) : that.value != null);
    }

    @Override
    public int hashCode() {
        // Example: key "a" with a null value gives 31 * (31 + 97) + 0 = 3968.
        int result = 31 + (key != null ? key.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
