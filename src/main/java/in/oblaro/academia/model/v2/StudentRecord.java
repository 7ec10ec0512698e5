package in.oblaro.academia.model.v2;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * A student as Academia returns it for finance integration.
 */
@Data
public class StudentRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Academia also sends academyLocationId; with no field for it here, callers don't get it.
	 */
	private String studentCode;
	private String studentName;
	private String programCode;
	private String batchCode;
	private Date admissionDate;
	private Date lastUpdatedDate;

}
