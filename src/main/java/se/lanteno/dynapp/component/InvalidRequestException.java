package se.lanteno.dynapp.component;

/**
 * Thrown when a component request can not be parsed or lacks what the component needs.
 */
public class InvalidRequestException extends Exception {

    /**
     * detailMessage becomes getMessage() and should say which part failed.
     */
    public InvalidRequestException(String detailMessage) {
        super(detailMessage);
    }

}
