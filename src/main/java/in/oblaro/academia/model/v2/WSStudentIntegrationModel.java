package in.oblaro.academia.model.v2;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;

/**
 * A student of a course variant; position 13 follows the variant fields at 8 to 12.
 */
@Data
@AllArgsConstructor
@Builder
public class WSStudentIntegrationModel implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * This sets only the order in the generated Swagger model; it does not change the JSON field
	 * order.
	 */
	@ApiModelProperty(position = 13)
	private String studentCode;

}
