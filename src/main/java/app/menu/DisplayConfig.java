/*
 * Holds immutable display settings: title, subtitle, visibility, clickability, selection, enabled
 * state and a timeout. A config is built either directly or through the nested builder. The
 * builder's setters return the builder for chaining, and build copies its current fields into a
 * new config, so later setter calls do not change configs already built.
 */
package app.menu;

import androidx.annotation.Nullable;

public final class DisplayConfig {

    /**
     * Fields left unset keep Java defaults: null titles, false flags and a timeout of 0. A bare
     * build() therefore gives an invisible, unclickable, unselected and disabled config.
     */
    public static class DisplayConfigBuilder {
        public String title;
        public String subtitle;
        public boolean visible;
        public boolean clickable;
        public boolean selected;
        public boolean enabled;
        public long timeout;

        public DisplayConfigBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DisplayConfigBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public DisplayConfigBuilder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public DisplayConfigBuilder setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public DisplayConfigBuilder setClickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        public DisplayConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public DisplayConfigBuilder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        /**
         * The argument order must match the constructor, where clickable comes before selected.
         */
        public DisplayConfig build() {
            return new DisplayConfig(title, subtitle, visible, clickable, selected, enabled, timeout);
        }
    }

    public final String title;
    public final String subtitle;
    public final boolean visible;
    public final boolean clickable;
    public final boolean selected;
    public final boolean enabled;
    public final long timeout;

    /**
     * Title and subtitle may be null. The timeout is stored as given, with no range check.
     */
    public DisplayConfig(@Nullable String title, @Nullable String subtitle, boolean visible,
                                   boolean clickable, boolean selected, boolean enabled, long timeout) {

        this.title = title;
        this.subtitle = subtitle;
        this.visible = visible;
        this.clickable = clickable;
        this.selected = selected;
        this.enabled = enabled;
        this.timeout = timeout;
    }

    public boolean isVisible() {
        return visible;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isClickable() {
        return clickable;
    }
}
