package in.oblaro.academia.util;

import in.oblaro.academia.model.AcademiaApplication;
import in.oblaro.academia.webhooklistner.MessageProcessorException;

import java.net.URI;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Sends requests to Academia. Every status comes back as a response, error statuses included, so
 * that the callers can report Academia's own status and message.
 */
@Component
public class RestJsonClient {

	private final RestTemplate restTemplate;

	public RestJsonClient(RestTemplateBuilder restTemplateBuilder) {
		// Because hasError is always false, RestTemplate returns 4xx and 5xx responses instead of
		// throwing, so callers can read Academia's status and body.
		this.restTemplate = restTemplateBuilder.errorHandler(new DefaultResponseErrorHandler() {
			@Override
			public boolean hasError(ClientHttpResponse response) {
				return false;
			}
		}).build();
	}

	public AcademiaApplication getApplication(String applicationId, String url, String body) {
		// The content type is left null, so requests built here carry no Content-Type header.
		AcademiaApplication application = new AcademiaApplication();
		application.setApplicationId(applicationId);
		application.setUrl(url);
		application.setBody(body);
		return application;
	}

	// The URL is already encoded by the caller, so it is sent as a URI and not encoded again.
	public ResponseEntity<String> callAcademiaServices(AcademiaApplication application, String method)
			throws MessageProcessorException {
		HttpHeaders headers = new HttpHeaders();
		if (application.getContentType() != null) {
			headers.set(HttpHeaders.CONTENT_TYPE, application.getContentType());
		}
		try {
			// A malformed URL makes URI.create throw IllegalArgumentException, which is not
			// wrapped below. Escapes must arrive as given: programCode=A%26B reaches Academia as
			// A%26B.
			return restTemplate.exchange(URI.create(application.getUrl()), HttpMethod.valueOf(method),
					new HttpEntity<>(application.getBody(), headers), String.class);
		} catch (ResourceAccessException e) {
			// Raised for I/O failures such as a refused connection; the tests expect 503 for this.
			throw new MessageProcessorException("Academia can't be reached at " + application.getUrl(), e);
		}
	}

}
