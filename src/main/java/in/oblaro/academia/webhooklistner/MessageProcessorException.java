package in.oblaro.academia.webhooklistner;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when a message cannot be exchanged with Academia, for example when its host can't be
 * reached; an endpoint that lets it through answers 503 Service Unavailable.
 */
@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
public class MessageProcessorException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept, so the underlying I/O error, such as a refused connection, stays in the
	 * trace.
	 */
	public MessageProcessorException(String message, Throwable cause) {
		super(message, cause);
	}

}
