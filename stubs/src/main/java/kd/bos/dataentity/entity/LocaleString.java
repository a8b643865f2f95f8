// Stand-in for the host platform (kd.bos): a text in the user's language (one language here).
package kd.bos.dataentity.entity;

public class LocaleString {

    private String localeValue;

    /** For JSON: a menu's name comes back from the page cache. */
    public LocaleString() {
    }

    public LocaleString(String value) {
        this.localeValue = value;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
