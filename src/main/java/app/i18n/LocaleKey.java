/*
 * Pairs a language code with where its strings come from, bundled assets or downloaded files, so
 * the localization code can tell whether a requested language is already the one loaded.
 */
package app.i18n;

public class LocaleKey {
    private Source source;
    private String code;

    public enum Source {
        LOCAL,
        REMOTE
    }

    public LocaleKey(){

    }
    public LocaleKey(Source source, String code) {
       setSource(source);
       setCode(code);
    }


    public String getCode() {
        return code;
    }

    public Source getSource(){
        return source;
    }

    public void setCode(String code){
        this.code = code;
    }

    public void setSource(Source source){
        this.source = source;
    }

    /**
     * Two keys are equal only when their sources match and this code is non-null and equal to the
     * other's, so two keys with null codes never compare equal.
     */
    public boolean equals(Object anotherEquals) {
        if (anotherEquals == null) return false;
        if (anotherEquals instanceof LocaleKey) {
            LocaleKey other = (LocaleKey) anotherEquals;
            if (other.getSource() == this.getSource() && this.getCode()!= null && this.getCode().equals(other.getCode())) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return getSource().toString() + getCode();
    }
}
