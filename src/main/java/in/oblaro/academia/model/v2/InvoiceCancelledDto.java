/*
 * Holds one cancelled invoice through Lombok's generated accessors; unlike InvoiceDto it names the
 * invoice invoiceId and its date cancelDate, and those exact keys are what bind.
 */
package in.oblaro.academia.model.v2;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A cancelled invoice as Academia returns it for finance integration.
 */
@Data
public class InvoiceCancelledDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private String invoiceId;
	private String type;
	private BigDecimal amount;
	private String status;
	private Date cancelDate;
	private String cancellationReason;
	private String studentCode;
	private Date creationDate;
	private Date lastUpdatedDate;

}
