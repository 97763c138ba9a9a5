package database;

/** One contact's ringtone record: the normalised phone number, the ringtone title and its Uri. */
public class ContactRingtone {

    private final String number;
    private final String title;
    private final String uri;

    public ContactRingtone(String number, String title, String uri) {
        this.number = number;
        this.title = title;
        this.uri = uri;
    }

    public String getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }
}
