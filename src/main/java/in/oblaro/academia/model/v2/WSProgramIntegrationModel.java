/*
 * Serializable record of one program that nests its course variants, so a program, its variants
 * and their students travel as one tree.
 */
package in.oblaro.academia.model.v2;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
@AllArgsConstructor
@Builder

public class WSProgramIntegrationModel implements Serializable {
	private static final long serialVersionUID = 1L;
	@ApiModelProperty(position=6)
	private String programCode;
	/**
	 * Null unless set, since the builder gives no default.
	 */
	@ApiModelProperty(position=7)
	private List<WSCourseVariantIntegrationModel> courseVariantsList;

}
