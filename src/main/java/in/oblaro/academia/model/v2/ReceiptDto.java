/*
 * Holds one receipt; the receipts endpoint writes its dates as UTC ISO timestamps, so receiptDate
 * 2026-03-03 goes out as 2026-03-03T00:00:00.000Z.
 */
package in.oblaro.academia.model.v2;

import lombok.Data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A receipt as Academia returns it for finance integration.
 */
@Data
public class ReceiptDto implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date receiptDate;
	private String studentAccountNumber;
	/**
	 * Lower case, so the JSON key is costcenter.
	 */
	private String costcenter;
	private BigDecimal paymentAmount;
	private String paymentReference;
	private String description;
	private String status;
	private Date creationDate;
	private Date lastUpdatedDate;

}
