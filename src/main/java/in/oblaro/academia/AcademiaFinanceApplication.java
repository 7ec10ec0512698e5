package in.oblaro.academia;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the service; the controllers and beans below this package are picked up by component
 * scanning.
 */
@SpringBootApplication
public class AcademiaFinanceApplication {

	public static void main(String[] args) {
		// Passing args lets --name=value on the command line override any property.
		SpringApplication.run(AcademiaFinanceApplication.class, args);
	}

}
