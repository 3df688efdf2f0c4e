/*
 * Wraps optional icon and title content: with no content, both getters return null and toString
 * returns "(no content)".
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class DisplayItem {
    private Content content;

    public Drawable getIcon() {
        return content != null ? content.icon : null;
    }

    public CharSequence getTitle() {
        return content != null ? content.title : null;
    }

    @Override
    public String toString() {
        return getTitle() != null? getTitle().toString() : "(no content)";
    }

    /**
     * Fields are protected, so they are filled by subclasses or same-package code.
     */
    public static class Content {
        protected Drawable icon;
        protected CharSequence title;
    }
}
