// Stand-in for the Spigot API: a firework's effect, put together by its Builder.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {

    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final String description;

    private FireworkEffect(String description) {
        this.description = description;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return description;
    }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private boolean trail;
        private boolean flicker;

        public Builder with(Type type) { this.type = type; return this; }
        public Builder withColor(Iterable<Color> colors) { colors.forEach(this.colors::add); return this; }
        public Builder withFade(Iterable<Color> colors) { colors.forEach(fadeColors::add); return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }

        /**
         * Builds even with no colour, unlike Spigot, whose FireworkEffect refuses an effect
         * without any colour.
         */
        public FireworkEffect build() {
            return new FireworkEffect(type + " colors " + colors + " fade " + fadeColors
                    + " trail " + trail + " flicker " + flicker);
        }
    }
}
