package in.oblaro.academia.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Reads settings from the Spring environment: application.properties, overridden by an environment
 * variable or system property of the same name.
 */
@Service
public class ApplicationPropertiesService {

	@Autowired
	private Environment environment;

	public String getPropertiesValueByKey(String key) {
		// Gives null for a key defined nowhere, so callers must handle null rather than expect an
		// exception.
		return environment.getProperty(key);
	}

}
