/*
 * Stand-in for the host platform's multi-language text (stubs/: not the real host). It keeps one
 * text, the zh_CN one.
 */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getDefaultItem() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
