package in.oblaro.academia.model;

import lombok.Data;

import java.io.Serializable;

/**
 * One request to Academia: the caller's application id, the full (already encoded) URL, the body
 * to send, if any, and its content type, if set.
 */
@Data
public class AcademiaApplication implements Serializable {
	private static final long serialVersionUID = 1L;
	private String applicationId;
	private String url;
	private String body;
	/**
	 * Stays null when built through RestJsonClient.getApplication, and no Content-Type header is
	 * then sent.
	 */
	private String contentType;

}
