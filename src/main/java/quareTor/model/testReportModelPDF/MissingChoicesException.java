package quareTor.model.testReportModelPDF;

/**
 * Class responsible for managing the situation
 * when the user did not provide all the required choices
 */
public class MissingChoicesException extends Exception {
    /**
     * This exception is checked, so callers have to declare or catch it.
     */
    public MissingChoicesException(String message) {
        super(message);
    }
}
