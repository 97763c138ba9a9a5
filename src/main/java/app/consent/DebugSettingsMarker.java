package app.consent;

/**
 * Parameter type that keeps DebugSettings' package-private constructor apart; always passed null.
 */
final class DebugSettingsMarker {

    private DebugSettingsMarker() {
    }
}
