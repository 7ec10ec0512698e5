/*
 * Serializable record of one course variant, linking it to a course code, a program period
 * sequence and a list of students; Lombok supplies accessors, equals and hashCode, an all-args
 * constructor and a builder.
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
public class WSCourseVariantIntegrationModel implements Serializable {
	private static final long serialVersionUID = 1L;
	@ApiModelProperty(position = 8)
	private String courseVariantCode;
	@ApiModelProperty(position = 9)
	private String courseCode;
	@ApiModelProperty(position = 10)
	private Integer programPeriodSequence;
	@ApiModelProperty(position = 11)
	private Boolean isOptional;
	/**
	 * Left null when the builder does not set it.
	 */
	@ApiModelProperty(position = 12)
	private List<WSStudentIntegrationModel> studentList;

}
