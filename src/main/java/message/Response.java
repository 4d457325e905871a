package message;

/**
 * What Converter gives; nothing in the app makes one yet.
 */
public class Response {
}
