package in.oblaro.academia.model.v2;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A cancelled credit note as Academia returns it for finance integration.
 */
@Data
public class CancelledCreditNoteDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date cancelledDate;
	private String type;
	private String reference;
	private BigDecimal reversalAmount;
	private String status;
	private String description;
	/**
	 * Even when Academia's record lacks this field, callers still get it as null, as the endpoint
	 * tests expect.
	 */
	private String paymentReference;
	private Date creationDate;
	private Date lastUpdatedDate;

}
