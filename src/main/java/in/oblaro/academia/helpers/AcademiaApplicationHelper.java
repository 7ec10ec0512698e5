package in.oblaro.academia.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import org.springframework.stereotype.Component;

/**
 * Reads Academia's error bodies.
 */
@Component
public class AcademiaApplicationHelper {

	// Academia answers an error with {"message":"..."}; any other body is returned as its text.
	public String findAcademiaException(String body) {
		try {
			// Gson gives null for a null or empty body, so such a body is returned as it is.
			JsonElement json = new Gson().fromJson(body, JsonElement.class);
			if (json != null && json.isJsonObject() && json.getAsJsonObject().has("message")) {
				return json.getAsJsonObject().get("message").getAsString();
			}
		} catch (JsonParseException e) {
			// Not JSON: the text itself is the message.
		}
		// Also reached for valid JSON that is not an object with a message, such as an array.
		return body;
	}

}
