/*
 * Holds one invoice through Lombok's generated accessors, bound to JSON keys of the same names;
 * the amount is a BigDecimal, so 1500.50 stays exact.
 */
package in.oblaro.academia.model.v2;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * An invoice as Academia returns it for finance integration.
 */
@Data
public class InvoiceDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String invoiceNumber;
	private String studentCode;
	private Date billingDate;
	private BigDecimal amount;
	private String status;
	private Date creationDate;
	private Date lastUpdatedDate;

}
