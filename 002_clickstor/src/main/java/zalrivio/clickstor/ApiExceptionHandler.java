/*
 * Turns exceptions that reach the MVC layer into problem-JSON responses. The catch-all handler
 * logs anything unexpected and routes it through the base class with status 500. The overridden
 * response builder then replaces the body of every 5xx status with a fixed message, so exception
 * text is not sent to the client for server errors.
 */
package zalrivio.clickstor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/** Maps framework exceptions at the API boundary to non-leaking responses. */
@RestControllerAdvice
public class ApiExceptionHandler extends ResponseEntityExceptionHandler {
    @ExceptionHandler(Exception.class)
    public ResponseEntity<Object> handleUnexpected(Exception ex, WebRequest request) {
        logger.error("Unexpected error processing request", ex);
        return handleExceptionInternal(ex, null, HttpHeaders.EMPTY, HttpStatus.INTERNAL_SERVER_ERROR, request);
    }

    @Override
    protected ResponseEntity<Object> createResponseEntity(Object body, HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        // Only 5xx bodies are replaced; 4xx bodies built by the base class keep their own detail.
        if (status.is5xxServerError()) {
            // A 504 reports a timeout, and any other 5xx gets the generic message.
            String detail = (status.equals(HttpStatus.GATEWAY_TIMEOUT))
                    ? "The query timed out." : "The server could not complete the request.";
            body = ProblemDetail.forStatusAndDetail(status, detail);
        }

        // The problem-JSON content type is set for every status, including 4xx bodies passed
        // through unchanged.
        return ResponseEntity.status(status).headers(headers)
                .contentType(MediaType.APPLICATION_PROBLEM_JSON)
                .body(body);
    }
}
