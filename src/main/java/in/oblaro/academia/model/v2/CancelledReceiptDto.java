/*
 * Holds one cancelled receipt; Lombok's @Data generates getters, setters, equals, hashCode and
 * toString, so JSON properties bind by field name, and BigDecimal keeps amounts such as 200.00
 * exact.
 */
package in.oblaro.academia.model.v2;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A cancelled receipt as Academia returns it for finance integration.
 */
@Data
public class CancelledReceiptDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date cancellationDate;
	private String studentAccountNumber;
	private String paymentReference;
	private BigDecimal paymentAmount;
	private String cancellationReason;
	private String status;
	private Date creationDate;
	private Date lastUpdatedDate;

}
