/*
 * Immutable consent request built through ConsentRequestBuilder. The constructor copies the
 * builder's under-age flag, label and debug settings into final fields, so later builder calls do
 * not change a request that is already built.
 */
package app.consent;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

public class ConsentRequest {
    private final boolean tagForUnderAge;
    private final String label;
    private final DebugSettings debugSettings;


    /**
     * setDebugSettings is the only setter offered here. Requests built with it carry
     * tagForUnderAge false and label null, and debugSettings stays null unless it was set, which
     * is why those getters are marked nullable.
     */
    public static final class ConsentRequestBuilder {

        private boolean tagForUnderAge;
        private String label;
        private DebugSettings debugSettings;

        @RecentlyNonNull
        public ConsentRequestBuilder setDebugSettings(DebugSettings debugSettings) {

            this.debugSettings = debugSettings;

            return this;
        }

        static DebugSettings getDebugSettings(ConsentRequestBuilder consentRequestBuilder) {
            return consentRequestBuilder.debugSettings;
        }

        static String getLabel(ConsentRequestBuilder consentRequestBuilder) {
            return consentRequestBuilder.label;
        }

        static boolean isTagForUnderAge(ConsentRequestBuilder consentRequestBuilder) {
            return consentRequestBuilder.tagForUnderAge;
        }

        public ConsentRequestBuilder() {
        }

        @RecentlyNonNull
        public ConsentRequest build() {
            return new ConsentRequest(this, null);
        }
    }

    
    @RecentlyNullable
    public DebugSettings getDebugSettings() {
        return this.debugSettings;
    }

    
    public boolean isTagForUnderAge() {
        return this.tagForUnderAge;
    }

    
    @RecentlyNullable
    public final String getLabel() {
        return this.label;
    }

    /**
     * Reads the builder through its static accessors. The DebugSettings object is shared by
     * reference, not copied, so two requests built from one builder point to the same settings.
     */
    ConsentRequest(
            ConsentRequestBuilder consentRequestBuilder, final ConsentRequestMarker marker) {
        this.tagForUnderAge = ConsentRequestBuilder.isTagForUnderAge(consentRequestBuilder);
        this.label = ConsentRequestBuilder.getLabel(consentRequestBuilder);
        this.debugSettings = ConsentRequestBuilder.getDebugSettings(consentRequestBuilder);
    }
}
