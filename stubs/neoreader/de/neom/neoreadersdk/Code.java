/*
 * Stand-in of the neoreader SDK's Code (a proprietary code reader that no public registry
 * serves): one decoded code, its text and an optional title.
 */
package de.neom.neoreadersdk;

public class Code {
    private final String text;
    private final String title;

    public Code(String text, String title) {
        this.text = text;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return text;
    }
}
