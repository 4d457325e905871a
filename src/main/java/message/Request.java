package message;

/**
 * What Converter takes; nothing in the app makes one yet.
 */
public class Request {
}
