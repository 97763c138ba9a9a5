package app.consent;

/**
 * Parameter type that keeps ConsentRequest's package-private constructor apart; always passed null.
 */
final class ConsentRequestMarker {

    private ConsentRequestMarker() {
    }
}
