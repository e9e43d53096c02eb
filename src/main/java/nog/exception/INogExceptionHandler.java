/*
 * Callback that receives exceptions Nog catches during polling, handling and reports.
 */
package nog.exception;

public interface INogExceptionHandler {

    void exception(Throwable e);
}
